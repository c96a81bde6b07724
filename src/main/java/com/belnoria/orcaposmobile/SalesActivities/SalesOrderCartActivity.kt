/*
 * Runs the sales cart screen: the current salesperson's unsent orders, posted documents within a
 * date range, and payments, with filtering, printing, sending, deletion and CSV export. Three
 * fields steer every refresh: invoiceLayout picks unsent or posted records, selectPayment picks
 * payments over sales headers, and selectedType from the type wheel picks the kind, which
 * changeListTypeControl maps to a loader. Sending first checks the company's status on the
 * management service. An export ends in startFlyAnimation, which schedules a quick reload of
 * customers and balance history through buffer tables. CSV export is a chain: header file, line
 * file, then a share intent.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.JSONController.ManagamentApiClient
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.UserModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderFreezerDegreeFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.SalesOrderCartOrdersAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.SalesOrderCartPaymentsAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.WPDayPickerAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.WPOrderTypeAdapter
import com.belnoria.orcaposmobile.StarPrinter
import com.super_rabbit.wheel_picker.OnValueChangeListener
import com.super_rabbit.wheel_picker.WheelPicker
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself in globalVariables.g_SalesOrderCartActivity in onCreate and clears that
 * reference in finish, so the instance is reachable through the shared variables only while the
 * screen is open. The same activity object is passed as the context to printers, dialogs and swipe
 * helpers.
 */
class SalesOrderCartActivity : AppCompatActivity() {


    /**
     * Holds whichever sales header list was built last: fillOrderList fills it with unsent orders
     * and fillInvoices with posted ones, so updateList, manageSelections, printing, posting and
     * CSV export all act on the list currently on screen. Being lateinit, any access before the
     * first fill throws, which is why onCreate calls fillOrderList before the checkbox, wheels or
     * onResume can reach it.
     */
    lateinit var orderListAdapter: SalesOrderCartOrdersAdapter
    /**
     * Stays null until fillPaymentList first runs and is never set back to null here, so later
     * fillPaymentList calls only swap its data through updateList; the badge count and the payment
     * swipe helper are therefore set up once, on that first build.
     */
    var paymentListAdapter: SalesOrderCartPaymentsAdapter? = null


    /**
     * Replaced by a new single-column GridLayoutManager each time any of the three lists is
     * rebuilt, because one layout manager instance can belong to only one RecyclerView at a time.
     */
    lateinit var recyclerManagerOrderList: RecyclerView.LayoutManager
    /**
     * The unsent list, the posted list and the payment list share one screen area; the fill
     * methods switch their visibility so only the list for the current mode shows.
     */
    private var recyclerViewOrderList: RecyclerView? = null
    private var recyclerViewPostedOrderList: RecyclerView? = null
    private var recyclerViewPaymentList: RecyclerView? = null
    /**
     * Menu items stay null until onCreateOptionsMenu runs; invoiceLayoutControl checks for null
     * because onCreate reaches it, through fillOrderList, before the menu exists.
     */
    private var calendarMenuItem:MenuItem? = null
    private var deleteAllInvoiceMenuItem:MenuItem? = null
    private var sendCSVMenuItem:MenuItem? = null
    private var orcerBloomMenuItem:MenuItem? = null
    /**
     * Badge added to the first bottom-navigation item by addBadgeView; its text is the size of the
     * last list rebuilt with a count. Several methods dereference it with !!, so addBadgeView has
     * to run before any fill method.
     */
    var notificationBadge: View? = null

    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    /**
     * True only while the payment list is shown. Only fillPaymentList sets it true, and
     * fillOrderList and fillInvoices set it false; the select-all checkbox, printing, posting and
     * the date wheels branch on it.
     */
    private var selectPayment = false
    /**
     * Whether the posted view is active; assigned only inside invoiceLayoutControl, true from
     * fillInvoices and false from fillOrderList.
     */
    var invoiceLayout = false
    /**
     * On screens narrower than 600dp, records whether the date-range strip is expanded;
     * openDatePickerLayout toggles it and invoiceLayoutControl(false) resets it.
     */
    var openDatePicker = false

    /**
     * Upper-case label from the type wheel. changeListTypeControl acts only on INVOICES in
     * hot-sales setups, ORDERS in other setups, CREDITS and PAYMENTS; any other value, including
     * the empty start when hotSales is null, leaves the list as it is.
     */
    var selectedType = ""
    /**
     * These three hold dates as dd/MM/yyyy text and go through changeDateFormatForSql before every
     * query. todayValue is fixed in onCreate, and the range starts and ends on that day until a
     * date wheel moves.
     */
    private var todayValue = ""
    private var startingDate = ""
    private var endingDate = ""

    val extensionFunctions = ExtensionFunctions()
    val globalFunctions = GlobalFunctions()
    /**
     * Read once while the activity object is built, from the shared database connection. hotSales
     * is later unwrapped with !!, so a null value throws inside the calling method's try block and
     * that method stops early.
     */
    private var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
    /**
     * Snapshot of the company row taken at construction; documentLock, quickUpdate and the payment
     * loader choice use it, while postSelectedOrder, postSelectedOrderFunction and sendOrderCsv
     * read a fresh copy into a local of the same name.
     */
    var company = globalVariables.companyDatabaseController.readData(dbHelper.database)
    var progressDialog: ProgressDialog? = null

    /**
     * One wait dialog reused by every print path: the print menu and printOrderReceiptFunction
     * show it, and the confirmation buttons or the print result dismiss it. It is created in
     * onCreate, so it exists before any print can start.
     */
    lateinit var alertWait:android.app.AlertDialog
    /**
     * Position in orderListAdapter.orders whose header printOrderReceiptFunction reloads and
     * prints; it has to be a valid index into the list on screen.
     */
    var currentPrintOrderIndex:Int = 0

    /**
     * Plays the click sound on wheel changes and the alert sound when the management service
     * reports the company busy.
     */
    val player: MyMediaPlayer = MyMediaPlayer()

    /**
     * A Handler built this way binds to the looper of the thread that creates the activity, the
     * main thread, so updateData's runnable runs there and may show dialogs and toasts.
     * runnabledata is replaced on every updateData call.
     */
    var handlerdata = Handler()
    var runnabledata:Runnable = Runnable { }
    /**
     * Number of downloads a quick update waits for: customers and balance history. Each finished
     * download adds one to updatedTableCount, and completeDownloadData runs when the count reaches
     * this value.
     */
    val tableCount = 2

    /**
     * Both Retrofit services are created while the activity object is built, and the !! throws if
     * either client is null. The management service supplies the company list used before posting;
     * the other supplies customer and balance-history lists.
     */
    var managamentApiInterface = ManagamentApiClient.client!!.create(ManagamentApiInterface::class.java)
    var apiInterface = ApiClient.client!!.create(ApiInterface::class.java)
    /**
     * Shared by the two quick-update callbacks and completeDownloadData. updateData resets both
     * before starting the downloads; any failed request or failed buffer insert clears
     * continueSuccess, and each finished request adds one to updatedTableCount.
     */
    var continueSuccess = true
    var updatedTableCount: Int = 0

    /**
     * Wires the toolbar, lists, select-all checkbox, bottom navigation, swipe helpers and the
     * three wheels. Everything sits in one try block, so an exception stops the remaining wiring
     * while the screen still opens. onResume follows and runs changeListTypeControl once more.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order_cart)

        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarSalesOrderCartActivity)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

            recyclerViewOrderList = findViewById<RecyclerView>(R.id.recyclerViewSalesOrderCartLines)
            recyclerViewPostedOrderList = findViewById<RecyclerView>(R.id.recyclerViewSalesOrderCartPostedOrderLines)
            recyclerViewPaymentList = findViewById<RecyclerView>(R.id.recyclerViewSalesOrderCartPaymentLines)
            // Makes this instance reachable through the shared variables until finish clears it.
            globalVariables.g_SalesOrderCartActivity = this

            // Hot-sales setups start on INVOICES and others on ORDERS; with hotSales null the type
            // stays empty, which changeListTypeControl ignores.
            if (systemSetup.hotSales != null) {
                selectedType = if (systemSetup.hotSales!!) "INVOICES" else "ORDERS"
            }
            // Must come before fillOrderList: that method writes the order count into
            // notificationBadge with !!, and a missing badge would throw inside it and skip the
            // rest of its setup.
            addBadgeView()
            fillOrderList()
            // Select-all goes to the adapter of the list on screen, the sales header adapter
            // unless payments are shown. paymentListAdapter is called with ?. because it stays
            // null until payments have been opened once.
            findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).setOnClickListener {
                if (!selectPayment) {
                    orderListAdapter.manageSelections(findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).isChecked)
                } else
                    paymentListAdapter?.manageSelections(findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).isChecked)
            }

            // The Orders tab switches to unsent orders and the Invoices tab to the posted view for
            // the current date range; returning true marks the tab as selected, and any other item
            // returns false and is not selected.
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.bottomNavigationOrdersMenuId -> {
                        fillOrderList()
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.bottomNavigationInvoicesMenuId -> {
                        fillInvoices()
                        return@OnNavigationItemSelectedListener true
                    }

                }
                false
            })

            // Each swipe helper is created once, here, for its RecyclerView; the lists later swap
            // adapters but keep the same view. The payment list gets its helper when it is first
            // built.
            enableOrderListSwipe()
            enablePostedOrderListSwippe()

            // Builds today's date by hand with zero padding, so day 5 of the third month gives
            // "05/03/" followed by the year, the same dd/MM/yyyy form the date wheels produce.
            val currentDate: Calendar = Calendar.getInstance()
            val day = currentDate.get(Calendar.DAY_OF_MONTH)
            val month = currentDate.get(Calendar.MONTH) + 1 // Note: zero based!
            val year = currentDate.get(Calendar.YEAR)
            val monthStr = if (month < 10) "0$month" else month.toString()
            val dayStr = if (day < 10) "0$day" else day.toString()
            todayValue = "$dayStr/$monthStr/$year"
            startingDate = "$dayStr/$monthStr/$year"
            endingDate = "$dayStr/$monthStr/$year"
            alertWait = android.app.AlertDialog.Builder(this).create()

            findViewById<WheelPicker>(R.id.week_day_picker).setSelectedTextColor(R.color.colorPrimary)
            findViewById<WheelPicker>(R.id.week_day_picker).setUnselectedTextColor(R.color.color_3_dark_blue)
            // The type wheel's adapter receives the starting type chosen above.
            findViewById<WheelPicker>(R.id.week_day_picker).setAdapter(WPOrderTypeAdapter(selectedType))
            findViewById<WheelPicker>(R.id.week_day_picker).setOnValueChangeListener(object : OnValueChangeListener {
                override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                    // Upper-casing with Locale.ROOT keeps the result independent of the device
                    // language; under a Turkish locale the i in Invoices would become a dotted
                    // capital and no longer match "INVOICES" in changeListTypeControl.
                    selectedType = newVal.toUpperCase(Locale.ROOT)
                    changeListTypeControl()
                    player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                }
            })

            findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).setSelectedTextColor(R.color.colorPrimary)
            findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).setUnselectedTextColor(R.color.color_3_dark_blue)
            findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).setAdapter(WPDayPickerAdapter())
            findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).setOnValueChangeListener(object : OnValueChangeListener {
                override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                    // Maps the wheel label to a dd/MM/yyyy start date, then reloads through
                    // updateInvoiceListChangeDate. Tomorrow, Today and Yesterday are named cases;
                    // any other label is parsed with the pattern MMM d, yyyy in the default locale
                    // and rewritten, so "Mar 5, " plus the year becomes "05/03/" plus the year.
                    when (newVal) {
                        "Tomorrow" -> {
                            // Calendar arithmetic carries over month and year ends, so on the last
                            // day of a month the result is day 01 of the next month, and on the
                            // last day of the year it moves into the next year.
                            val todayInstance = Calendar.getInstance()
                            todayInstance.add(Calendar.DAY_OF_YEAR, 1) // Yarını eklemek için bir gün ekleyin
                            val dayNew = todayInstance.get(Calendar.DAY_OF_MONTH)
                            val monthNew = todayInstance.get(Calendar.MONTH) + 1 // Note: zero based!
                            val yearNew = todayInstance.get(Calendar.YEAR)
                            val monthStrNew = if (monthNew < 10) "0$monthNew" else monthNew.toString()
                            val dayStrNew = if (dayNew < 10) "0$dayNew" else dayNew.toString()
                            startingDate = "$dayStrNew/$monthStrNew/$yearNew"
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                        "Today" -> {
                            // Reuses the value computed in onCreate rather than reading the clock
                            // again.
                            startingDate = todayValue
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                        "Yesterday" -> {
                            // Stepping back also crosses month and year boundaries: day 1 of a
                            // month gives the last day of the previous month.
                            val todayInstance = Calendar.getInstance()
                            todayInstance.add(Calendar.DAY_OF_YEAR, -1) //  günü eklemek için bir gün çıkarın
                            val dayNew = todayInstance.get(Calendar.DAY_OF_MONTH)
                            val monthNew = todayInstance.get(Calendar.MONTH) + 1 // Note: zero based!
                            val yearNew = todayInstance.get(Calendar.YEAR)
                            val monthStrNew = if (monthNew < 10) "0$monthNew" else monthNew.toString()
                            val dayStrNew = if (dayNew < 10) "0$dayNew" else dayNew.toString()
                            startingDate = "$dayStrNew/$monthStrNew/$yearNew"
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                        else -> {
                            val date = SimpleDateFormat("MMM d, yyyy").parse(newVal)
                            // The output matches the dd/MM/yyyy form todayValue uses, so
                            // changeDateFormatForSql receives one format whatever label was
                            // picked.
                            val formattedDate = SimpleDateFormat("dd/MM/yyyy").format(date)
                            startingDate = formattedDate
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                    }
                }
            })

            findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).setSelectedTextColor(R.color.colorPrimary)
            findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).setUnselectedTextColor(R.color.color_3_dark_blue)
            findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).setAdapter(WPDayPickerAdapter())
            // Mirror of the start wheel that writes endingDate; the two ends are set
            // independently, and each change reloads with the current pair.
            findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).setOnValueChangeListener(object : OnValueChangeListener {
                override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                    when (newVal) {
                        "Tomorrow" -> {
                            val todayInstance = Calendar.getInstance()
                            todayInstance.add(Calendar.DAY_OF_YEAR, 1) // Yarını eklemek için bir gün ekleyin
                            val dayNew = todayInstance.get(Calendar.DAY_OF_MONTH)
                            val monthNew = todayInstance.get(Calendar.MONTH) + 1 // Note: zero based!
                            val yearNew = todayInstance.get(Calendar.YEAR)
                            val monthStrNew = if (monthNew < 10) "0$monthNew" else monthNew.toString()
                            val dayStrNew = if (dayNew < 10) "0$dayNew" else dayNew.toString()
                            endingDate = "$dayStrNew/$monthStrNew/$yearNew"
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                        "Today" -> {
                            endingDate = todayValue
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                        "Yesterday" -> {
                            val todayInstance = Calendar.getInstance()
                            todayInstance.add(Calendar.DAY_OF_YEAR, -1) //  günü eklemek için bir gün çıkarın
                            val dayNew = todayInstance.get(Calendar.DAY_OF_MONTH)
                            val monthNew = todayInstance.get(Calendar.MONTH) + 1 // Note: zero based!
                            val yearNew = todayInstance.get(Calendar.YEAR)
                            val monthStrNew = if (monthNew < 10) "0$monthNew" else monthNew.toString()
                            val dayStrNew = if (dayNew < 10) "0$dayNew" else dayNew.toString()
                            endingDate = "$dayStrNew/$monthStrNew/$yearNew"
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                        else -> {
                            val date = SimpleDateFormat("MMM d, yyyy").parse(newVal)
                            val formattedDate = SimpleDateFormat("dd/MM/yyyy").format(date)
                            endingDate = formattedDate
                            updateInvoiceListChangeDate()
                            player.playForClick(this@SalesOrderCartActivity,R.raw.multimedia_click)
                        }
                    }
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Switches the screen between the unsent view (open false) and the posted view (open true)
     * through colors, the send icon, the date controls and menu items, and records the mode in
     * invoiceLayout. On screens at least 600dp wide the date wheels show inline whenever the
     * posted view is open; on narrower screens they stay collapsed until the calendar menu item
     * opens them, and leaving the posted view collapses them and clears openDatePicker.
     */
    fun invoiceLayoutControl(open:Boolean) {
        try {
            val con = resources.configuration
            invoiceLayout = open
            if (open) {
                findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartOrderLayout).setBackgroundColor(Color.parseColor("#FAD8D8"))
                findViewById<ImageView>(R.id.imageViewSalesOrderCartPostOrder).setImageResource(R.drawable.pic_resend)
                findViewById<BottomNavigationView>(R.id.bottomNavigationView).setBackgroundColor(Color.parseColor("#FCECEC"))
                if (con.smallestScreenWidthDp >= 600) {
                    findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).visibility = View.VISIBLE
                    findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartStartingDate).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartStartingDate).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartEndingDate).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartEndingDate).visibility = View.VISIBLE
                }
            } else {
                findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartOrderLayout).setBackgroundColor(
                    Color.WHITE
                )
                if (con.smallestScreenWidthDp >= 600) {
                    findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).visibility = View.INVISIBLE
                    findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartStartingDate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartStartingDate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartEndingDate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartEndingDate).visibility = View.INVISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).minHeight = 0
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).maxHeight = 0
                    openDatePicker = false
                }
                findViewById<ImageView>(R.id.imageViewSalesOrderCartPostOrder).setImageResource(R.drawable.pic_send)
                findViewById<BottomNavigationView>(R.id.bottomNavigationView).setBackgroundColor(Color.WHITE)
            }

            // Both items are created together in onCreateOptionsMenu, so one null check covers
            // them. Delete-all appears only in the posted view, and the calendar item only on
            // screens under 600dp, where the wheels are not shown inline.
            if (calendarMenuItem != null) {
                deleteAllInvoiceMenuItem!!.isVisible = open
                if (con.smallestScreenWidthDp < 600) {
                    calendarMenuItem!!.isVisible = open
                }
            }

            if(sendCSVMenuItem != null){
                val drawableSendCsv = sendCSVMenuItem!!.icon
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other views that load the same drawable. Red marks the posted view and white the
                // unsent one.
                drawableSendCsv.mutate()
                if(open)drawableSendCsv.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                else drawableSendCsv.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY)
            }



        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Toggles the date-range controls from the calendar menu item. Wide screens change the wheels'
     * and dividers' visibility; narrow screens resize the strip's container between 0 and 100dp.
     * openDatePicker decides which way the next call goes.
     */
    fun openDatePickerLayout() {
        try {
            val con = resources.configuration
            if (!openDatePicker) {
                if (con.smallestScreenWidthDp >= 600) {
                    findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).visibility = View.VISIBLE
                    findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartStartingDate).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartStartingDate).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartEndingDate).visibility = View.VISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartEndingDate).visibility = View.VISIBLE
                } else {
                    // Setting both minHeight and maxHeight pins the container to exactly 100dp in
                    // pixels; setting both to 0 collapses it.
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).minHeight = dpToPx(100)
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).maxHeight = dpToPx(100)
                }

                openDatePicker = true

            } else {
                if (con.smallestScreenWidthDp >= 600) {
                    findViewById<WheelPicker>(R.id.salesOrderCartStartingDatePicker).visibility = View.INVISIBLE
                    findViewById<WheelPicker>(R.id.salesOrderCartEndingDatePicker).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartStartingDate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartStartingDate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider2SalesOrderCartEndingDate).visibility = View.INVISIBLE
                    findViewById<View>(R.id.divider1SalesOrderCartEndingDate).visibility = View.INVISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).minHeight = 0
                    findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).maxHeight = 0
                }
                openDatePicker = false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }



    /**
     * Multiplies by the display density and rounds to the nearest pixel: 100dp at density 2.0
     * gives 200, and at 2.625 gives 262.5, rounded to 263.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * findViewById<ConstraintLayout>(R.id.constraintLayoutSalesOrderCartInvoiceLayoutDatePicker).resources.displayMetrics.density).roundToInt()
    }

    /**
     * Inflates the badge layout and attaches it to the first item of the bottom navigation. It
     * takes child 0 of the navigation view as its menu view and child 0 of that as the item view;
     * if the view tree differs, the cast throws, the exception is printed and notificationBadge
     * stays null. The badge text starts empty until a fill method writes a count.
     */
    private fun addBadgeView() {
        try {
            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            val bottomNavigationMenuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
            val v = bottomNavigationMenuView.getChildAt(0)
            val itemView = v as BottomNavigationItemView
            notificationBadge = LayoutInflater.from(this)
                .inflate(R.layout.view_notification_badge, bottomNavigationMenuView, false)
            notificationBadge!!.findViewById<TextView>(R.id.textViewBadge).text = ""
            itemView.addView(notificationBadge)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * The exit transition is set after super.finish so it applies to this screen's close, and
     * clearing the shared reference keeps a finishing activity out of the shared variables.
     */
    override fun finish() {
        super.finish()
        try {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            globalVariables.g_SalesOrderCartActivity = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            val close = GlobalFunctions()
            // Hands this activity to GlobalFunctions.clearMemory after the base teardown; any
            // exception is only printed.
            close.clearMemory(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Closes any progress dialog left open by posting, export or a quick update, since the
        // base call has already started finishing the screen.
        if (progressDialog != null)
            progressDialog!!.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground, including the first one after onCreate, reloads the list
        // for the current type and mode.
        changeListTypeControl()
    }

    /**
     * Enters the unsent view: shows the order list, leaves payment mode, restores the unsent
     * styling, builds a new adapter from getOrders for the current salesperson and shows the count
     * in the badge. If the wheel holds a type other than the default for this setup,
     * changeListTypeControl then re-applies it; with hotSales true and CREDITS chosen, the orders
     * just loaded are replaced by getCredits results.
     */
    fun fillOrderList() {
        try {
            recyclerViewOrderList!!.visibility = View.VISIBLE
            recyclerViewPaymentList!!.visibility = View.INVISIBLE
            selectPayment = false
            invoiceLayoutControl(false)

            val orders = globalVariables.salesHeaderDatabaseController.getOrders(dbHelper.database,dbHelper.currentUser?.salesPersonCode)
            recyclerManagerOrderList = GridLayoutManager(this, 1)
            orderListAdapter = SalesOrderCartOrdersAdapter(orders)
            recyclerViewOrderList!!.setHasFixedSize(true)
            recyclerViewOrderList!!.layoutManager = recyclerManagerOrderList
            recyclerViewOrderList!!.adapter = orderListAdapter
            // The badge counts what getOrders returned, before any type filter is re-applied
            // below.
            notificationBadge!!.findViewById<TextView>(R.id.textViewBadge).text = orders.size.toString()

            recyclerViewPostedOrderList?.visibility = View.INVISIBLE
            recyclerViewOrderList?.visibility = View.VISIBLE

            // selectPayment was cleared above, so the follow-up call loads credits in place
            // instead of coming back here; with PAYMENTS chosen it moves on to fillPaymentList.
            if (systemSetup.hotSales!!) {
                if (selectedType != "INVOICES") {
                    changeListTypeControl()
                }
            } else {
                if (selectedType != "ORDERS") {
                    changeListTypeControl()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows payments and enters payment mode, hiding the list of the current view. In the posted
     * view it loads posted payments between startingDate and endingDate; otherwise it loads unsent
     * payments, with readDataForLock when company.documentLock is set and readData otherwise. The
     * first call builds the adapter, badge and swipe helper; later calls only replace the
     * adapter's data and leave the badge untouched.
     */
    fun fillPaymentList() {
        try {
            recyclerViewPaymentList!!.visibility = View.VISIBLE
            selectPayment = true
            if (invoiceLayout) {//posted
                recyclerViewPostedOrderList!!.visibility = View.INVISIBLE
                if (paymentListAdapter != null) {
                    val payments = globalVariables.paymentDatabaseController.getPostedPayment(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.currentUser?.salesPersonCode)
                    paymentListAdapter!!.updateList(payments)
                } else {
                    val payments = globalVariables.paymentDatabaseController.getPostedPayment(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.currentUser?.salesPersonCode)
                    recyclerManagerOrderList = GridLayoutManager(this, 1)
                    paymentListAdapter = SalesOrderCartPaymentsAdapter(payments)
                    recyclerViewPaymentList!!.setHasFixedSize(true)
                    recyclerViewPaymentList!!.layoutManager = recyclerManagerOrderList
                    recyclerViewPaymentList!!.adapter = paymentListAdapter
                    notificationBadge!!.findViewById<TextView>(R.id.textViewBadge).text = payments.size.toString()

                    // Reached only while paymentListAdapter is null, which happens once per
                    // activity instance, so the helper is attached a single time.
                    enablePaymentListSwipe()
                }
            } else {
                recyclerViewOrderList!!.visibility = View.INVISIBLE
                if (paymentListAdapter != null) {
                    val payments = if (company.documentLock) globalVariables.paymentDatabaseController.readDataForLock(dbHelper.database,dbHelper.currentUser?.salesPersonCode) else globalVariables.paymentDatabaseController.readData(dbHelper.database,dbHelper.currentUser?.salesPersonCode)
                    paymentListAdapter!!.updateList(payments)
                } else {
                    val payments = if (company.documentLock) globalVariables.paymentDatabaseController.readDataForLock(dbHelper.database,dbHelper.currentUser?.salesPersonCode) else globalVariables.paymentDatabaseController.readData(dbHelper.database,dbHelper.currentUser?.salesPersonCode)
                    recyclerManagerOrderList = GridLayoutManager(this, 1)
                    paymentListAdapter = SalesOrderCartPaymentsAdapter(payments)
                    recyclerViewPaymentList!!.setHasFixedSize(true)
                    recyclerViewPaymentList!!.layoutManager = recyclerManagerOrderList
                    recyclerViewPaymentList!!.adapter = paymentListAdapter
                    notificationBadge!!.findViewById<TextView>(R.id.textViewBadge).text = payments.size.toString()
                    enablePaymentListSwipe()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Creates OrderListSwipeHelper for the unsent list, passing this activity as both arguments
     * and keeping no reference to it, then slides the list in.
     */
    fun enableOrderListSwipe() {
        try {
            OrderListSwipeHelper(
                this@SalesOrderCartActivity,
                this,
                recyclerViewOrderList
            )
            val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            recyclerViewOrderList!!.startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    //dondurucu pramatrelerini daxil etmek ucun
    internal fun openFreezerDegreeFragment(line: SalesHeaderModel.SalesHeader?) {
        // Opens the freezer degree dialog with param "Ending Degree" and the header's document
        // number as docNo; line has to be non-null, as the !! below requires.
        val beginningFreezerDegreeFragment = SalesOrderFreezerDegreeFragment()
        val args = Bundle()
        args.putString("param", "Ending Degree")
        args.putString("docNo", line!!.documentNo)
        beginningFreezerDegreeFragment.arguments = args
        beginningFreezerDegreeFragment.show(this@SalesOrderCartActivity.supportFragmentManager, "SalesOrderFreezerDegreeFragment")
    }


    /**
     * Shows the wait dialog, reloads the header at currentPrintOrderIndex from the database by its
     * document number and passes it to printOrderReceipt, so the receipt uses the stored row
     * rather than the adapter's copy. If no header is found nothing prints; alertWait is
     * cancelable, so it can still be closed by the user.
     */
    fun printOrderReceiptFunction() {
        val tw = TextView(applicationContext)
        tw.text = "\nPlease Wait ..."
        tw.setGravity(Gravity.CENTER)
        tw.setTextColor(Color.BLACK)
        alertWait.setView(tw);
        alertWait.setCancelable(true)
        alertWait.show()
        var currentOrderHeader = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,orderListAdapter.orders[currentPrintOrderIndex]!!.documentNo)
        if(currentOrderHeader != null) {
            printOrderReceipt(currentOrderHeader)
        }
    }
    //print
    fun printOrderReceipt(line: SalesHeaderModel.SalesHeader?) {
        try {
            // Re-reads the system setup at print time, so changes to hotSales or
            // linePriceOnOrderReceipt since the screen opened take effect. After YES, the two
            // flags pick one of four StarPrinter methods: hot-sales receipt or order receipt, each
            // with or without line prices. A true result refreshes the list through
            // changeListTypeControl; alertWait is dismissed after every branch and in the catch,
            // which also shows a Printing failed toast.
            val systemSetupControl = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

            // The question names Invoice in hot-sales setups and Order otherwise.
            val alertDialog = globalFunctions.getAlertDialog("Do you want to print " + (if (systemSetupControl.hotSales!!) "Invoice" else "Order") + " Receipt?", "Confirmation", this)
            alertDialog.setPositiveButton("YES") { dialog, _ ->
                try {
                    dialog.dismiss()
                    val c = Calendar.getInstance()
                    c.add(Calendar.DATE, 0)
                    val date = c.time
                    // Adding zero days leaves today's date; it is formatted as dd/MM/yyyy with an
                    // English locale, which fixes the digit set whatever the device language.
                    val timeString = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date).toString()
                    // Lines are loaded by the header's document number; a null header or document
                    // number throws and ends in the catch below.
                    val lines = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database,line!!.documentNo!!)
                    val star = StarPrinter(dbHelper.database,globalVariables)
                    if (systemSetupControl.hotSales!!) {
                        if (systemSetupControl.linePriceOnOrderReceipt!!) {
                            if (star.printHotSalesReceipt(this,"BT:Star Micronics","mini;l10000", 0, line, lines, timeString,globalFunctions.getPrinterLogo(this),375)) {
                                changeListTypeControl()
                            }
                            alertWait.dismiss()
                        } else {
                            if (star.printHotSalesReceiptInvisiblePrice(this,"BT:Star Micronics","mini;l10000", 0, line, lines, timeString,globalFunctions.getPrinterLogo(this),375)) {
                                changeListTypeControl()
                            }
                            alertWait.dismiss()
                        }
                    } else {
                        if (systemSetupControl.linePriceOnOrderReceipt!!) {
                            if (star.printOrderReceipt(this,"BT:Star Micronics","mini;l10000", 0, line, lines, timeString,globalFunctions.getPrinterLogo(this),375)) {
                                changeListTypeControl()
                            }
                            alertWait.dismiss()
                        } else {
                            if (star.printOrderReceiptInvisiblePrice(this,"BT:Star Micronics","mini;l10000", 0, line, lines, timeString,globalFunctions.getPrinterLogo(this),375)) {
                                changeListTypeControl()
                            }
                            alertWait.dismiss()
                        }
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                    alertWait.dismiss()
                    Toast.makeText(this@SalesOrderCartActivity, "Printing failed", Toast.LENGTH_LONG).show()
                }
            }
            // Declining also dismisses the wait dialog; the confirmation is not cancelable, so the
            // user has to answer it.
            alertDialog.setNeutralButton("No") { dialog: DialogInterface, which: Int ->
                alertWait.dismiss()
                dialog.dismiss()
            }
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Same as enableOrderListSwipe, for the posted list with PostedOrderListSwipeHelper.
     */
    fun enablePostedOrderListSwippe() {
        try {
            PostedOrderListSwipeHelper(
                this@SalesOrderCartActivity,
                this,
                recyclerViewPostedOrderList
            )
            val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            recyclerViewPostedOrderList!!.startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Payments get swipe handling only when documentLock is off in the company snapshot taken at
     * construction; with a lock the list is shown without a helper and without the slide-in.
     */
    fun enablePaymentListSwipe() {
        try {
            if (!company.documentLock) {
                PaymentListSwipeHelper(
                    this@SalesOrderCartActivity,
                    this,
                    recyclerViewPaymentList
                )
                val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
                recyclerViewPaymentList!!.startAnimation(animation)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Asks before printing a mini statement for one payment, passing its amount, customer, payment
     * type, cheque number, due and document dates and the current user. This method does not show
     * alertWait itself; a true print result dismisses it and refreshes the list, and an exception
     * dismisses it and shows a toast.
     */
    fun printPaymentReceipt(payment:PaymentModel.Payment) {
        try {

            val alertDialog = globalFunctions.getAlertDialog("Do you want to print Mini Statement ?", "Confirmation", this)
            alertDialog.setPositiveButton("YES") { dialog, _ ->
                try {
                    dialog.dismiss()
                    val c = Calendar.getInstance()
                    c.add(Calendar.DATE, 0)
                    val date = c.time
                    val timeString = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date).toString()
                    val star = StarPrinter(dbHelper.database,globalVariables)
                    if (star.printPaymentReceipt(this,"BT:Star Micronics","mini;l10000", 0, payment.documentAmount, timeString,payment.customerNo,payment.paymentType,dbHelper.currentUser,globalFunctions.getPrinterLogo(this), 375,payment.chequeNo,payment.dueDate,payment.documentDate)) {
                        alertWait.dismiss()
                        changeListTypeControl()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    alertWait.dismiss()
                    Toast.makeText(this@SalesOrderCartActivity, "Printing failed", Toast.LENGTH_LONG).show()
                }
            }
            alertDialog.setNeutralButton("No") { dialog: DialogInterface, which: Int ->
                alertWait.dismiss()
                dialog.dismiss()
            }
            alertDialog.setCancelable(false)
            alertDialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Enters the posted view: shows the posted list, leaves payment mode, applies the posted
     * styling and points orderListAdapter at posted orders between startingDate and endingDate.
     * The badge keeps its earlier number. As in fillOrderList, a non-default type on the wheel is
     * re-applied afterwards, so CREDITS swaps in getPostedCredits for the same range.
     */
    fun fillInvoices() {
        try {
            recyclerViewPostedOrderList!!.visibility = View.VISIBLE
            recyclerViewPaymentList!!.visibility = View.INVISIBLE
            selectPayment = false
            invoiceLayoutControl(true)
            val orders = globalVariables.salesHeaderDatabaseController.getPostedOrders(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.currentUser?.salesPersonCode)
            recyclerManagerOrderList = GridLayoutManager(this, 1)
            orderListAdapter = SalesOrderCartOrdersAdapter(orders)
            recyclerViewPostedOrderList!!.setHasFixedSize(true)
            recyclerViewPostedOrderList!!.layoutManager = recyclerManagerOrderList
            recyclerViewPostedOrderList!!.adapter = orderListAdapter

            recyclerViewPostedOrderList?.visibility = View.VISIBLE
            recyclerViewOrderList?.visibility = View.INVISIBLE

            if (systemSetup.hotSales!!) {
                if (selectedType != "INVOICES") {
                    changeListTypeControl()
                }
            } else {
                if (selectedType != "ORDERS") {
                    changeListTypeControl()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Called after either date wheel changes. For sales headers it only replaces the adapter's
     * data and leaves the badge alone; with payments on screen it runs fillPaymentList, which
     * applies the new dates only in the posted view.
     */
    fun updateInvoiceListChangeDate() {
        try {
            if (!selectPayment) {
                // Loads posted credits when CREDITS is selected, otherwise posted orders. Dates go through
                // changeDateFormatForSql from the dd/MM/yyyy form kept in startingDate and
                // endingDate.
                val orders = if (selectedType == "CREDITS") globalVariables.salesHeaderDatabaseController.getPostedCredits(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.currentUser?.salesPersonCode)
                    else globalVariables.salesHeaderDatabaseController.getPostedOrders(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.currentUser?.salesPersonCode)
                orderListAdapter.updateList(orders)
            } else {
                fillPaymentList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Sends a refresh to the loader for the chosen type. The sales-order label is INVOICES in
     * hot-sales setups and ORDERS otherwise, so in a hot-sales setup an ORDERS value matches
     * nothing and the list stays as it is. Each loader then chooses unsent or posted data from
     * invoiceLayout.
     */
    fun changeListTypeControl() {
        try {
            if (systemSetup.hotSales!!) {
                when (selectedType) {
                    "INVOICES" -> updateListForOrder()
                    "CREDITS" -> updateListForCredit()
                    "PAYMENTS" -> updateListForCreditPayment()
                }
            } else {
                when (selectedType) {
                    "ORDERS" -> updateListForOrder()
                    "CREDITS" -> updateListForCredit()
                    "PAYMENTS" -> updateListForCreditPayment()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reloads sales orders for the current view. With headers on screen it replaces the adapter's
     * data: posted orders in the date range, or unsent orders with a badge update. With payments
     * on screen it rebuilds through fillInvoices or fillOrderList, which leave payment mode and
     * call back into changeListTypeControl only for a non-default type, so this branch does not
     * loop.
     */
    fun updateListForOrder() {
        try {
            if (invoiceLayout) {
                if (!selectPayment) {
                    val orders = globalVariables.salesHeaderDatabaseController.getPostedOrders(
                        dbHelper.database,
                        extensionFunctions.changeDateFormatForSql(startingDate),
                        extensionFunctions.changeDateFormatForSql(endingDate),
                        dbHelper.currentUser?.salesPersonCode
                    )
                    orderListAdapter.updateList(orders)
                } else {
                    fillInvoices()
                }
            } else {
                if (!selectPayment) {
                    val orders = globalVariables.salesHeaderDatabaseController.getOrders(
                        dbHelper.database,
                        dbHelper.currentUser?.salesPersonCode
                    )
                    orderListAdapter.updateList(orders)
                    notificationBadge!!.findViewById<TextView>(R.id.textViewBadge).text =
                        orders.size.toString()
                } else {
                    fillOrderList()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Credit counterpart of updateListForOrder. Coming from payments it goes through fillInvoices
     * or fillOrderList, which clear selectPayment and, since CREDITS differs from the default
     * type, call back here once to load credits: in the unsent view the orders load first and
     * getCredits then replaces them.
     */
    fun updateListForCredit() {
        try {
            if (invoiceLayout) {
                if (!selectPayment) {
                    val orders =
                        globalVariables.salesHeaderDatabaseController.getPostedCredits(
                            dbHelper.database,
                            extensionFunctions.changeDateFormatForSql(startingDate),
                            extensionFunctions.changeDateFormatForSql(endingDate),
                            dbHelper.currentUser?.salesPersonCode
                        )
                    orderListAdapter.updateList(orders)
                } else {
                    fillInvoices()
                }
            } else {
                if (!selectPayment) {
                    val orders =
                        globalVariables.salesHeaderDatabaseController.getCredits(dbHelper.database,dbHelper.currentUser?.salesPersonCode)
                    orderListAdapter.updateList(orders)
                    notificationBadge!!.findViewById<TextView>(R.id.textViewBadge).text =
                        orders.size.toString()
                } else {
                    fillOrderList()
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun updateListForCreditPayment() {
        // PAYMENTS needs no view-specific choice here, since fillPaymentList reads invoiceLayout
        // itself.
        fillPaymentList()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Calendar and delete-all start hidden to match the unsent view, and invoiceLayoutControl
        // shows them when the posted view opens. The CSV icon gets its own mutated drawable tinted
        // white with SRC_ATOP; invoiceLayoutControl later re-tints it with MULTIPLY.
        menuInflater.inflate(R.menu.sales_order_cart_menu, menu)
        calendarMenuItem = menu!!.findItem(R.id.salesOrderCartMenuDatePicker)
        calendarMenuItem!!.isVisible = false
        deleteAllInvoiceMenuItem = menu.findItem(R.id.salesOrderCartMenuDeleteAllInvoice)
        deleteAllInvoiceMenuItem!!.isVisible = false
        sendCSVMenuItem = menu.findItem(R.id.salesOrderCartMenuSendOrderCsv)

        val drawable = sendCSVMenuItem!!.icon
        drawable.mutate()
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home acts like the back key. Delete-all removes every posted order after Yes and
        // refreshes the list. Print works on the list on screen, payments or headers, only when it
        // is non-empty: it shows the wait dialog and then the matching confirmation. The CSV item
        // starts the export of checked orders.
        return when(item.itemId){
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.salesOrderCartMenuDatePicker ->{
                openDatePickerLayout()
                true
            }
            R.id.salesOrderCartMenuDeleteAllInvoice ->{
                val alertDialog = globalFunctions.getAlertDialog(
                    "Are you sure ?",
                    "Delete All Posted Order",
                    this
                )
                alertDialog.setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
                alertDialog.setPositiveButton("Yes") { dialog, _ ->
                    try {
                        globalVariables.salesHeaderDatabaseController.deleteAllPostedOrders(dbHelper.database)
                        changeListTypeControl()
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                    dialog.dismiss()
                }
                alertDialog.show()
                true
            }

            R.id.salesOrderCartMenuPrint ->{
                if(selectPayment){
                    // selectPayment becomes true only in fillPaymentList, which then creates this
                    // adapter.
                    if(paymentListAdapter!!.payments.size > 0  ) {
                        val tw = TextView(applicationContext)
                        tw.text = "\nPlease Wait ..."
                         tw.setGravity(Gravity.CENTER)
                         tw.setTextColor(Color.BLACK)
                        alertWait.setView(tw);
                        alertWait.setCancelable(true)
                       alertWait.show()
                        printCollectionReport()
                    }
                }else {

                    // Both branches show the same wait dialog before the confirmation, whose
                    // buttons close it.
                    if (orderListAdapter.orders.size > 0  ) {
                        val tw = TextView(applicationContext)
                        tw.text = "\nPlease Wait ..."
                        tw.setGravity(Gravity.CENTER)
                        tw.setTextColor(Color.BLACK)
                        alertWait.setView(tw);
                        alertWait.setCancelable(true)
                        alertWait.show()
                        printOrderCart()
                    }
                }

                true
            }

            R.id.salesOrderCartMenuSendOrderCsv ->{
                exportSelectedOrdersCsv()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }


    /**
     * Prints every order in the current adapter, checked or not, through printOrderToSendReceipt
     * after YES; alertWait is dismissed whatever the result, and an exception also shows a toast.
     */
    fun printOrderCart() {
        try {
            val alertDialog = globalFunctions.getAlertDialog("Do you want to print the cart report?"+ "\n" + "Order(s)", "Confirmation", this)
            alertDialog.setPositiveButton("YES") { dialog, _ ->
                try {
                    dialog.dismiss()
                    val c = Calendar.getInstance()
                    c.add(Calendar.DATE, 0)
                    val date = c.time
                    val timeString = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date).toString()
                    val star = StarPrinter(dbHelper.database,globalVariables)
                    if (star.printOrderToSendReceipt(this,"BT:Star Micronics","mini;l10000", 0, orderListAdapter.orders,timeString,globalFunctions.getPrinterLogo(this),375)) {
                        alertWait.dismiss()
                    }else{
                        alertWait.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    alertWait.dismiss()
                    Toast.makeText(this@SalesOrderCartActivity, "Printing failed", Toast.LENGTH_LONG).show()
                }
            }
            alertDialog.setNeutralButton("No") { dialog: DialogInterface, which: Int ->
                alertWait.dismiss()
                dialog.dismiss()
            }
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Prints all payments in the payment adapter, with the current user, through
     * printCollectionReportReceiptOrderCartAllPayment; alertWait is dismissed after the call
     * whatever it returns.
     */
    fun printCollectionReport() {
        try {
            val alertDialog = globalFunctions.getAlertDialog("Do you want to print the cart report?"+ "\n" + "Payment(s)", "Confirmation", this)
            alertDialog.setPositiveButton("YES") { dialog, _ ->
                try {
                    dialog.dismiss()
                    val c = Calendar.getInstance()
                    c.add(Calendar.DATE, 0)
                    val date = c.time
                    val timeString = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date).toString()
                    val star = StarPrinter(dbHelper.database,globalVariables)
                    if (star.printCollectionReportReceiptOrderCartAllPayment(this,"BT:Star Micronics","mini;l10000", 0, timeString,paymentListAdapter!!.payments,dbHelper.currentUser,globalFunctions.getPrinterLogo(this),375)) {
                        alertWait.dismiss()
                    }
                    alertWait.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                    alertWait.dismiss()
                    Toast.makeText(this@SalesOrderCartActivity, "Printing failed", Toast.LENGTH_LONG).show()
                }
            }
            alertDialog.setNeutralButton("No") { dialog: DialogInterface, which: Int ->
                alertWait.dismiss()
                dialog.dismiss()
            }
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }




    /**
     * Starts posting the checked records. With a network, it asks the management service for the
     * company list and looks for the entry whose holdingName equals the local company's. A busy
     * entry plays an alert and shows a busy message. Otherwise, without creditNoteControl it posts
     * at once; with it, every checked credit memo needs a comment first. No matching entry does
     * nothing, and a failed call or unsuccessful response shows a toast.
     */
    fun postSelectedOrder(view: View) {
        try {
            val isNetworkAvailable = globalFunctions.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))
            if (isNetworkAvailable) {

                val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
                managamentApiInterface.getCompanyList().enqueue(object : Callback<CompanyModel> {
                    override fun onFailure(call: Call<CompanyModel>?, t: Throwable?) {
                        Toast.makeText(this@SalesOrderCartActivity, t!!.message, Toast.LENGTH_SHORT).show()
                    }
                    override fun onResponse(call: Call<CompanyModel>?, response: Response<CompanyModel>?) {
                        if (response!!.isSuccessful) {
                            val itemList = response.body()?.getCompanyList?.toList()
                            itemList?.let {
                                val find = it.find { it.holdingName == company.holdingName }
                                find?.let {
                                    if (!find.busy) {
                                        if (!find.creditNoteControl) {
                                            postSelectedOrderFunction()
                                        } else {
                                            // For example, checked credit memos A and B with empty
                                            // comments give "A,B,", and the error lists them with
                                            // that trailing comma; any non-empty result blocks the
                                            // post.
                                            val selectedOrders = orderListAdapter.orders.filter { it!!.checked }
                                            val controlOrderDocNo: String = creditMemoCommentControl(selectedOrders)
                                            if (controlOrderDocNo != "") {
                                                openErrorFragment("Please enter comment for credit memo (" + controlOrderDocNo + ") !")
                                            } else {
                                                postSelectedOrderFunction()
                                            }
                                        }
                                    } else {
                                        player.play(this@SalesOrderCartActivity,R.raw.multimedia_alert_prompt)
                                        val dialog = AlertMessageFragment()
                                        val args = Bundle()
                                        args.putString("label", "Server is busy!")
                                        args.putString("message", "Please try again later.")
                                        dialog.arguments = args
                                        dialog.show(this@SalesOrderCartActivity.supportFragmentManager, "AlertMessageFragment")
                                    }
                                }
                            } ?: run {
                                // A successful response without a company list ends here.
                                Toast.makeText(this@SalesOrderCartActivity, response.message(), Toast.LENGTH_SHORT).show()
                            }

                        } else {
                            Toast.makeText(this@SalesOrderCartActivity, response.message(), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else {
                // Without a network nothing is sent; only this warning appears.
                val dialog = AlertMessageFragment()
                val args = Bundle()
                args.putString("label", "WARNING!")
                args.putString("message", "Network connection does not exist.")
                dialog.arguments = args
                dialog.show(this@SalesOrderCartActivity.supportFragmentManager, "AlertMessageFragment")
            }




        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Posts the checked sales headers through postedOrderCloudControl, or, in payment mode, the
     * checked payments through the payment adapter, but only when the company row has sendPayment;
     * otherwise it shows the license warning. The company row is read fresh for this check.
     */
    fun postSelectedOrderFunction() {
        try {
            val company = globalVariables.companyDatabaseController.readData(dbHelper.database)

            if (!selectPayment) {
                globalFunctions.postedOrderCloudControl(orderListAdapter.orders.filter { it!!.checked })
            } else {
                if (company.sendPayment) {
                    paymentListAdapter!!.postSelectedPayments()
                } else {
                    val dialog = AlertMessageFragment()
                    val args = Bundle()
                    args.putString("label", "WARNING!")
                    args.putString("message", "You need to buy Send Payment License to use this feature.")
                    dialog.arguments = args
                    dialog.show(this@SalesOrderCartActivity.supportFragmentManager, "AlertMessageFragment")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the document numbers of credit memos whose comment is exactly empty, each followed
     * by a comma, or an empty string when none match. A null comment is not equal to "" and so
     * passes, and null entries fail the first ?. test and are skipped.
     */
    private fun creditMemoCommentControl(selectedSalesHeaderList: List<SalesHeaderModel.SalesHeader?>): String {
        var errorSalesHeadList = ""
        for (salesHeaderControl in selectedSalesHeaderList) {
            if (salesHeaderControl?.documentType == "Credit Memo" && salesHeaderControl!!.comment == "") {
                errorSalesHeadList += salesHeaderControl.documentNo + ","
            }
        }
        return errorSalesHeadList
    }

    fun openErrorFragment(message:String) {
        try {
            // Shows the alert fragment with the ERROR! label; used for the credit-memo check and
            // failed quick updates.
            val dialog = AlertMessageFragment()
            val args = Bundle()
            args.putString("label", "ERROR!")
            args.putString("message", message)
            dialog.arguments = args
            dialog.show(this@SalesOrderCartActivity.supportFragmentManager,"AlertMessageFragment")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Creates a new progress dialog in the shared progressDialog field, replacing the reference to
     * any earlier one; closeProgressDialog, closeQuickUpdateProgressDialog and onBackPressed
     * dismiss whichever dialog the field holds last. Touches outside do not close it.
     */
    fun openProgressDialog() {
        try {
            progressDialog = ProgressDialog(this, R.style.MyProgressDialogStyle)
            progressDialog!!.setMessage("Please Wait ...")
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun closeProgressDialog() {
        if (progressDialog != null)
            progressDialog!!.dismiss()
    }

    /**
     * Closes the progress dialog, plays the launch animation with the send icon and sound, clears
     * all order selections and the select-all box, then schedules the quick data update.
     * sendOrderCsv calls it once the exported headers are flagged.
     */
    fun startFlyAnimation() {
        try {
            closeProgressDialog()
            findViewById<ImageView>(R.id.imageViewSalesOrderCartFly).setImageResource(R.drawable.pic_send)
            val myAnim = AnimationUtils.loadAnimation(this, R.anim.test)
            findViewById<ImageView>(R.id.imageViewSalesOrderCartPostOrder).startAnimation(myAnim)
            MyMediaPlayer().play(this, R.raw.rocket_fly)
            val myAnim2 = AnimationUtils.loadAnimation(this, R.anim.flyin)
            findViewById<ImageView>(R.id.imageViewSalesOrderCartFly).startAnimation(myAnim2)
            orderListAdapter.manageSelections(false)
            findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).isChecked = false
            updateQuickUpdate()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same sequence as startFlyAnimation with the resend icon instead; it also clears selections
     * and schedules the quick update.
     */
    fun startErrorFlyAnimation() {
        try {
            closeProgressDialog()
            findViewById<ImageView>(R.id.imageViewSalesOrderCartFly).setImageResource(R.drawable.pic_resend)
            val myAnim = AnimationUtils.loadAnimation(this, R.anim.test)
            findViewById<ImageView>(R.id.imageViewSalesOrderCartPostOrder).startAnimation(myAnim)
            MyMediaPlayer().play(this, R.raw.rocket_fly)
            val myAnim2 = AnimationUtils.loadAnimation(this, R.anim.flyin)
            findViewById<ImageView>(R.id.imageViewSalesOrderCartFly).startAnimation(myAnim2)
            orderListAdapter.manageSelections(false)
            findViewById<CheckBox>(R.id.checkBoxSalesOrderCartSelectLine).isChecked = false
            updateQuickUpdate()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun openQuickUpdateProgressDialog() {
        try {
            // Uses the same progressDialog field as openProgressDialog, so only the most recent of
            // the two dialogs is referenced.
            progressDialog = ProgressDialog(this, R.style.MyProgressDialogStyle)
            progressDialog!!.setMessage("Data Updating.Please Wait ...")
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun closeQuickUpdateProgressDialog() {
        if (progressDialog != null)
            progressDialog!!.dismiss()
    }



    fun updateQuickUpdate(){
        // A CountDownTimer of one second with one-second ticks acts as a one-second delay: onTick
        // does nothing, and onFinish starts updateData when the company snapshot allows quick
        // updates.
        object : CountDownTimer(1000, 1000) {
            override fun onTick(l: Long) {

            }
            override fun onFinish() {
                if (company.quickUpdate) {
                    updateData()
                }
            }
        }.start()
    }

    fun updateData(){
        try {
            // The work is posted to the handler and runs on the main thread. With a network it
            // resets continueSuccess and updatedTableCount before starting both downloads; the
            // reset must come first because either callback may end the run. Without a network it
            // only shows a toast.
            runnabledata = Runnable {
                if (globalFunctions.isNetworkAvailable(getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    continueSuccess = true
                    openQuickUpdateProgressDialog()
                    updatedTableCount = 0
                    updateCustomer()
                    updateBalanceHistory()
                } else {
                    Toast.makeText(this, "Network connection does not exist.", Toast.LENGTH_LONG).show()
                }
            }
            handlerdata.post(runnabledata)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the customer buffer table, then downloads this user's customers into it. Each outcome
     * (failure, error response, missing list, empty list or insert) adds exactly one to
     * updatedTableCount, and whichever of the two downloads brings it to tableCount calls
     * completeDownloadData. Failures and failed inserts clear continueSuccess; an empty or missing
     * list counts as success.
     */
    private fun updateCustomer(){
        globalVariables.bufferCustomerDatabaseController.deleteAllData(dbHelper.database)
        // The current user and its code must be set; the !! throws before any request is sent.
        val currentUserModel: UserModel.User = dbHelper.currentUser!!
        val userCode:String = currentUserModel.code!!
        apiInterface.getCustomerList(userCode).enqueue(object : Callback<CustomerModel> {
            override fun onFailure(call: Call<CustomerModel>?, t: Throwable?) {
                continueSuccess = false
                updatedTableCount++
                if(updatedTableCount == tableCount){
                    completeDownloadData()

                }

            }
            override fun onResponse(call: Call<CustomerModel>?, response: Response<CustomerModel>?) {
                if (response!!.isSuccessful) {
                    val itemList = response.body()?.getCustomerList?.toList()
                    itemList?.let {
                        if(itemList.isNotEmpty()){
                            if (!globalVariables.bufferCustomerDatabaseController.insertData(it,dbHelper.database)) continueSuccess = false
                            updatedTableCount++
                            if(updatedTableCount == tableCount){
                                completeDownloadData()
                            }
                        }else{
                            updatedTableCount++
                            if(updatedTableCount == tableCount){
                                completeDownloadData()
                            }
                        }

                    } ?: run {
                        updatedTableCount++
                        if(updatedTableCount == tableCount){
                            completeDownloadData()

                        }

                    }
                } else {
                    continueSuccess = false
                    updatedTableCount++
                    if(updatedTableCount == tableCount){
                        completeDownloadData()

                    }
                }
            }
        })
    }

    /**
     * Same pattern as updateCustomer, for balance history. Example: customers finish first and
     * count 1, balance history fails and counts 2, so completeDownloadData sees continueSuccess
     * false and reports Update Failed without touching the live tables.
     */
    private fun updateBalanceHistory(){
        globalVariables.bufferBalanceHistoryDatabaseController.deleteAllData(dbHelper.database)
        val currentUserModel: UserModel.User = dbHelper.currentUser!!
        val userCode:String = currentUserModel.code!!
        apiInterface.getBalanceHistoryList(userCode).enqueue(object : Callback<BalanceHistoryModel> {
            override fun onFailure(call: Call<BalanceHistoryModel>?, t: Throwable?) {
                continueSuccess = false
                updatedTableCount++
                if(updatedTableCount == tableCount){
                    completeDownloadData()

                }

            }
            override fun onResponse(call: Call<BalanceHistoryModel>?, response: Response<BalanceHistoryModel>?) {
                if (response!!.isSuccessful) {
                    val itemList = response.body()?.getBalanceHistoryList?.toList()
                    itemList?.let {
                        if(itemList.isNotEmpty()){
                            if (!globalVariables.bufferBalanceHistoryDatabaseController.insertData(it,dbHelper.database)) continueSuccess = false
                            updatedTableCount++
                            if(updatedTableCount == tableCount){
                                completeDownloadData()
                            }
                        }else{
                            updatedTableCount++
                            if(updatedTableCount == tableCount){
                                completeDownloadData()
                            }
                        }

                    } ?: run {
                        updatedTableCount++
                        if(updatedTableCount == tableCount){
                            completeDownloadData()

                        }
                    }
                } else {
                    continueSuccess = false
                    updatedTableCount++
                    if(updatedTableCount == tableCount){
                        completeDownloadData()

                    }
                }
            }
        })
    }

    /**
     * Copies the buffer tables into the live customer and balance-history tables only when both
     * downloads succeeded. successfulUpdateMessage(1) never equals tableCount, so the dialog
     * closes at the call with 2, which reports failure if either insert failed. Example: the
     * customer insert fails, continueSuccess turns false, the call with 1 does nothing, balance
     * history is still inserted, and the call with 2 closes the dialog and shows Update Failed.
     */
    private fun completeDownloadData(){
        if(continueSuccess){
            val bufferCustomerList = globalVariables.bufferCustomerDatabaseController.readData(dbHelper.database).toList()
            val v1 = globalVariables.customerDatabaseController.insertData(bufferCustomerList,dbHelper.database)
            if(v1){
                successfulUpdateMessage(1)
            }else{
                continueSuccess = false
                successfulUpdateMessage(1)
            }

            // filterNotNull drops null rows from the balance-history buffer; the customer buffer
            // is passed on as read.
            val bufferBalanceHistoryList = globalVariables.bufferBalanceHistoryDatabaseController.readData(dbHelper.database).filterNotNull()
            val v2 = globalVariables.balanceHistoryDatabaseController.insertData(bufferBalanceHistoryList,dbHelper.database)
            if(v2){
                successfulUpdateMessage(2)
            }else{
                continueSuccess = false
                successfulUpdateMessage(2)
            }


        }else{
            closeQuickUpdateProgressDialog()
            openErrorFragment("Update Failed !")
        }
    }


    private fun successfulUpdateMessage(counter: Int) {
        // Acts only when counter equals tableCount: it closes the quick-update dialog and shows an
        // error unless continueSuccess held; success shows nothing further.
        if(counter == tableCount){
            closeQuickUpdateProgressDialog()
            if(continueSuccess){
            }else{
                openErrorFragment("Update Failed !")
            }

        }
    }

    /**
     * Writes the checked headers to Orders/headers.csv under the app's internal files directory,
     * gathering each header's lines on the way. The finally block closes the file and calls
     * writeLineInCSV, which in turn calls sendOrderCsv, so the chain goes on even if writing
     * headers threw. FileOutputStream truncates the file left by any earlier export.
     */
    private fun writeHeaderInCSV(headerList :List<SalesHeaderModel.SalesHeader?>){
        val stream: FileOutputStream
        val lineList = ArrayList<SalesLineModel.SalesLine?>()
        val root = baseContext.filesDir
        val dir = File(root, "Orders")
        // mkdir creates only this last folder inside filesDir.
        if (!dir.exists()) {
            dir.mkdir()
        }
        val headerFile = File(dir, "headers.csv")

        stream = FileOutputStream(headerFile)
        val lineFile = File(dir, "lines.csv")

        //writing
        val sb = StringBuilder()
        try {
            // Values are appended as they are between commas; a null value becomes the text null,
            // and the Comment column is written empty on every row.
            sb.append("DocumentNo,DocumentType,SellToCustomerNo,Comment,BridgeNo,LastInvoice,OrderDate,ReadyToSync,RequestDeliveryDate,SalesPersonCode")
            sb.append('\n')
            for (list in headerList) {
                sb.append(list!!.documentNo)
                sb.append(',')
                sb.append(list.documentType)
                sb.append(',')
                sb.append(list.sellToCustomerNo)
                sb.append(',')
                sb.append("")
                sb.append(',')
                sb.append(list.bridgeNo)
                sb.append(',')
                sb.append(list.lastInvoice)
                sb.append(',')
                sb.append(list.orderDate)
                sb.append(',')
                sb.append(list.readyToSync)
                sb.append(',')
                sb.append(list.requestDeliveryDate)
                sb.append(',')
                sb.append(list.salesPersonCode)
                sb.append('\n')
                // documentNo!! requires every checked header to have a number; lines are gathered
                // in header order, so lines.csv follows the same order.
                lineList.addAll(globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, list.documentNo!!))
            }


            stream.write(sb.toString().toByteArray())
            println("Write CSV successfully!")
        } catch (e: Exception) {
            println("Writing CSV error!")
            e.printStackTrace()
        } finally {
            try {
                stream.flush()
                stream.close()
                writeLineInCSV(lineList, lineFile, headerList)

            } catch (e: IOException) {
                println("Flushing/closing error!")
                e.printStackTrace()
            }

        }

    }
    /**
     * Writes the gathered lines to lines.csv beside headers.csv, one row per line in the order
     * collected, with the same plain comma joining. Its finally block closes the file and hands
     * the header list to sendOrderCsv.
     */
    private fun writeLineInCSV(lineList:ArrayList<SalesLineModel.SalesLine?>,lineFile:File,orderList :List<SalesHeaderModel.SalesHeader?>){
        val stream: FileOutputStream
         stream = FileOutputStream(lineFile)
        //writing
        val sb = StringBuilder()
        try {
            sb.append("DocumentNo,ItemNo,ItemName,ItemUnit,ItemUnitPrice,LastInvoice,LineAmount,LineNo,OrderDate,Quantity,ReturnReasonCode,CurrentStock,SalesPersonCode,TimeStamp")
            sb.append('\n')
            for (list in lineList) {
                sb.append(list!!.documentNo)
                sb.append(',')
                sb.append(list.itemNo)
                sb.append(',')
                sb.append(list.itemName)
                sb.append(',')
                sb.append(list.itemUnit)
                sb.append(',')
                sb.append(list.itemUnitPrice)
                sb.append(',')
                sb.append(list.lastInvoice)
                sb.append(',')
                sb.append(list.lineAmount)
                sb.append(',')
                sb.append(list.lineNo)
                sb.append(',')
                sb.append(list.orderDate)
                sb.append(',')
                sb.append(list.quantity)
                sb.append(',')
                sb.append(list.returnReasonCode)
                sb.append(',')
                sb.append(list.currentStock)
                sb.append(',')
                sb.append(list.salesPersonCode)
                sb.append(',')
                sb.append(list.timeStamp)
                sb.append('\n')
            }


            stream.write(sb.toString().toByteArray())
            println("Write CSV successfully!")
        } catch (e: Exception) {
            println("Writing CSV error!")
            e.printStackTrace()
        } finally {
            try {
                stream.flush()
                stream.close()
                sendOrderCsv(this,orderList)
            } catch (e: IOException) {
                println("Flushing/closing error!")
                e.printStackTrace()
            }

        }

    }



    /**
     * Exports only checked orders: an empty list does nothing, and a list with none checked, such
     * as three orders and zero checks, shows a toast. After Yes it opens the progress dialog and
     * starts the CSV chain; sendOrderCsv closes that dialog on both its share path and its retry
     * path.
     */
    fun exportSelectedOrdersCsv(){
        try {
            if(orderListAdapter.orders.isNotEmpty()){
                val selectedControl = orderListAdapter.orders.count { it!!.checked }
                if(selectedControl == 0) {
                    Toast.makeText(this, "Please select order !", Toast.LENGTH_SHORT).show()
                } else {
                    val alertDialog = globalFunctions.getAlertDialog("Do you want export csv selected orders?", "Confirmation", this)
                    alertDialog.setNegativeButton("No") { dialog, _ ->
                        dialog.dismiss()
                    }
                    alertDialog.setPositiveButton("Yes") { dialog, _ ->
                        try {
                            openProgressDialog()
                            val selectedSalesHeaders = orderListAdapter.orders.filter { it!!.checked }
                            writeHeaderInCSV(selectedSalesHeaders)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            closeProgressDialog()
                        }
                        dialog.dismiss()
                    }
                    alertDialog.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Copies both CSV files from internal storage to the root of external storage when it is
     * writable, then shares them. When it is not writable, it requests WRITE_EXTERNAL_STORAGE with
     * request code 1001 if that permission is not granted, and in either case asks the user to try
     * again. checkPermission becomes 1 only on the writable path.
     */
    fun sendOrderCsv(ctx:Context,headerList :List<SalesHeaderModel.SalesHeader?>){
        try {
            val company = globalVariables.companyDatabaseController.readData(dbHelper.database)

            var checkPermission = 0
            var headerFilePath: File? = null
            var lineFilePath: File? = null

            try {
                val sd = Environment.getExternalStorageDirectory()
                val data = Environment.getDataDirectory()
                if (sd.canWrite()) {
                    //create a file on sd card
                    checkPermission = 1
                    try {
                        // java.io.File collapses the repeated slashes, so this resolves to
                        // data/<package>/files/Orders/headers.csv under
                        // Environment.getDataDirectory(); the external copy is named headers.csv.
                        val headerCurrentFile = "//data//" + ctx.packageName.toString() + "//files////Orders//headers.csv"
                        val headerCurrentDB = File(data, headerCurrentFile)
                        val headerBackupDB = File(sd, "headers.csv")
                        // The external path is recorded before copying, so it is set even when the
                        // internal file is missing and no copy happens.
                        headerFilePath = headerBackupDB
                        if (headerCurrentDB.exists()) {
                            val src = FileInputStream(headerCurrentDB).channel
                            val dst = FileOutputStream(headerBackupDB).channel
                            // transferFrom copies the whole file, src.size() bytes from position
                            // 0, channel to channel.
                            dst.transferFrom(src, 0, src.size())
                            src.close()
                            dst.close()
                        }
                        val lineCurrentFile = "//data//" + ctx.packageName.toString() + "//files////Orders//lines.csv"
                        val lineCurrentDB = File(data, lineCurrentFile)
                        val lineBackupDB = File(sd, "lines.csv")
                        lineFilePath = lineBackupDB
                        if (lineCurrentDB.exists()) {
                            val src = FileInputStream(lineCurrentDB).channel
                            val dst = FileOutputStream(lineBackupDB).channel
                            dst.transferFrom(src, 0, src.size())
                            src.close()
                            dst.close()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    //check runtime permission
                    if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }



            if(checkPermission == 1) {
                val releaseAndroidVersion: String = Build.VERSION.RELEASE//android Version
                val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT,company.companyName + "-" + dbHelper.currentUser!!.code + " orders ")
                intent.putExtra(Intent.EXTRA_TEXT,"Company: "+company.companyName + " \n" + "User Code :" +  dbHelper.currentUser!!.code + " \n" + "App Version : " + systemSetup.appVersion + "\n" + "Device Android Version : " + releaseAndroidVersion)

                val uris = ArrayList<Uri>()
                // Content URIs come from the FileProvider whose authority is the package name plus
                // .provider; getUriForFile throws IllegalArgumentException for a path outside the
                // provider's configured roots, which the outer catch prints.
                val headerUri: Uri = FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName.toString() + ".provider", headerFilePath!!)
                val lineUri: Uri = FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName.toString() + ".provider", lineFilePath!!)
                uris.add(headerUri)
                uris.add(lineUri)
                intent.putExtra(Intent.EXTRA_STREAM, uris)
                try {
                    // Flags each exported header as posted; the counter counts down so the
                    // refresh, dialog close, animation and chooser run once, after the last
                    // header. Example: three headers give counter 2, 1 and 0, and only the third
                    // pass opens the chooser.
                    var counter = headerList.size
                    for (header in headerList) {
                        counter -= 1
                        globalVariables.salesHeaderDatabaseController.updatePostedStatus(header!!.documentNo!!,true,dbHelper.database)
                        if (counter == 0) {
                            changeListTypeControl()
                            closeProgressDialog()
                            startFlyAnimation()
                            // createChooser lets the user pick the sending app; it opens only
                            // after every header is flagged and the list refreshed.
                            ctx.startActivity(Intent.createChooser(intent, "Export order"))
                        }
                    }
                } catch (e: ActivityNotFoundException) {
                }
            }else{
                // Reached when external storage was not writable; the files stay in internal
                // storage and the headers keep their status.
                closeProgressDialog()
                Toast.makeText(this, "Please try sending again!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
