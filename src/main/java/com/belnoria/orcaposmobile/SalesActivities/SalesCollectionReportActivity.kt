/*
 * Lists the current sales person's payments between a start date and an end date, either the
 * not-printed ones or the printed ones, shows cash, cheque and total sums, and prints a single
 * receipt or the whole list as a collection report on a Star printer. onCreate sets both dates to
 * today, loads the not-printed list, and wires three wheel pickers. Each picker change sets
 * selectedType or one of the dates, then goes through changeListTypeControl, which queries again
 * and refreshes the totals. The company's documentLock flag picks the lock variant of the
 * not-printed query and turns off the swipe Print and Delete buttons. After a print succeeds in
 * the not-printed view, each printed payment has its balance history deleted and is marked
 * printed, so the reloaded list drops it.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.SalesCollectionReportPaymentAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.WPCollectionReportTypeAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.WPDayPickerAdapter
import com.belnoria.orcaposmobile.SalesActivities.SwipeFolder.SwipeHelper
import com.belnoria.orcaposmobile.StarPrinter
import com.super_rabbit.wheel_picker.OnValueChangeListener
import com.super_rabbit.wheel_picker.WheelPicker

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SalesCollectionReportActivity : AppCompatActivity() {

    /**
     * Shared database and global singletons; every query here passes dbHelper.database and the
     * current user's salesPersonCode.
     */
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    /**
     * Holds "NOT PRINTED" or "PRINTED", upper-cased from the type picker; changeListTypeControl
     * reloads nothing for any other value.
     */
    var selectedType = ""

    /**
     * All three dates are kept as dd/MM/yyyy text and converted with changeDateFormatForSql only
     * when a query runs; todayValue is set once in onCreate, and the "Today" picker rows reuse it
     * rather than reading the clock again.
     */
    private var todayValue = ""
    private var startingDate = ""
    private var endingDate = ""

    // Company Information
    private var company : CompanyModel.Company

    // Alert
    lateinit var alertWait: AlertDialog

    // Global Functions And Global Values
    val extensionFunctions = ExtensionFunctions()
    val globalFunctions = GlobalFunctions()

    // Payment List Recycler View Variables
    private lateinit var recyclerManagerPaymentList: RecyclerView.LayoutManager
    /**
     * Nullable until fillNotPostedPayment assigns it; enablePaymentListSwipe dereferences it with
     * !!, so it must run after that assignment.
     */
    private var recyclerViewPaymentList: RecyclerView? = null
    private lateinit var paymentListAdapter: SalesCollectionReportPaymentAdapter

    /**
     * Runs while the activity object is constructed, before onCreate, so DBHelper's database must
     * already be usable then; company, and with it documentLock, is read only this once.
     */
    init {
        company = globalVariables.companyDatabaseController.readData(dbHelper.database)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_collection_report)

        val toolbar: Toolbar = findViewById(R.id.toolbarSalesCollectionReport)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)

        // Publishes this instance through GlobalVariables while it is open; finish sets the
        // reference back to null.
        globalVariables.g_SalesCollectionReportActivity = this

        val player = MyMediaPlayer()

        // Starts in the not-printed view, which matches the not-printed query that
        // fillNotPostedPayment runs just below.
        selectedType = "NOT PRINTED"

        // Builds today as zero-padded dd/MM/yyyy; Calendar.MONTH counts from 0, hence the +1, so
        // day 5 of month index 2 gives "05/03/" followed by the year.
        val c = Calendar.getInstance()
        val d = c.get(Calendar.DATE)
        val m = c.get(Calendar.MONTH) + 1
        val y = c.get(Calendar.YEAR)
        val strM = if(m < 10) "0$m" else m.toString()
        val strD = if(d < 10) "0$d" else d.toString()
        var defaultDate = "$strD/$strM/$y"

        todayValue = defaultDate
        startingDate = todayValue
        endingDate = todayValue

        // Must run before any picker listener can fire, because it creates the lateinit
        // paymentListAdapter that every later reload and total uses.
        fillNotPostedPayment()

        findViewById<WheelPicker>(R.id.collectionReportPicker).setSelectedTextColor(R.color.colorPrimary);
        findViewById<WheelPicker>(R.id.collectionReportPicker).setUnselectedTextColor(R.color.color_3_dark_blue);
        findViewById<WheelPicker>(R.id.collectionReportPicker).setAdapter(WPCollectionReportTypeAdapter());
        // A change in the list type picker upper-cases the new row text into selectedType, reloads
        // the list for it, then plays the click sound.
        findViewById<WheelPicker>(R.id.collectionReportPicker).setOnValueChangeListener(object :
            OnValueChangeListener {
            override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                selectedType = newVal.uppercase(Locale.getDefault())
                changeListTypeControl()
                player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
            }
        })

        findViewById<WheelPicker>(R.id.collectionReportStartingDatePicker).setSelectedTextColor(R.color.colorPrimary);
        findViewById<WheelPicker>(R.id.collectionReportStartingDatePicker).setUnselectedTextColor(R.color.color_3_dark_blue);
        findViewById<WheelPicker>(R.id.collectionReportStartingDatePicker).setAdapter(WPDayPickerAdapter());
        findViewById<WheelPicker>(R.id.collectionReportStartingDatePicker).setOnValueChangeListener(object :
            OnValueChangeListener {
            @SuppressLint("SimpleDateFormat")
            override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                // "Today", "Yesterday" and "Tomorrow" are turned into dd/MM/yyyy here; any other
                // row text is treated as a formatted calendar date.
                when (newVal) {
                    "Today" -> {
                        changeStartingDate(todayValue)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                    "Yesterday" -> {
                        // Adding -1 to DAY_OF_YEAR lets Calendar roll over month and year, so the
                        // first day of a month yields the last day of the month before.
                        val c = Calendar.getInstance()
                        c.add(Calendar.DAY_OF_YEAR, - 1)
                        val cD = c.get(Calendar.DATE)
                        val cM = c.get(Calendar.MONTH) + 1
                        val cY = c.get(Calendar.YEAR)
                        val strM2 = if(cM < 10) "0$cM" else cM.toString()
                        val strD2 = if(cD < 10) "0$cD" else cD.toString()
                        val cA = "$strD2/$strM2/$cY"

                        changeStartingDate(cA)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                    "Tomorrow" -> {
                        val c = Calendar.getInstance()
                        c.add(Calendar.DAY_OF_YEAR, 1)
                        val cD = c.get(Calendar.DATE)
                        val cM = c.get(Calendar.MONTH) + 1
                        val cY = c.get(Calendar.YEAR)
                        val strM2 = if(cM < 10) "0$cM" else cM.toString()
                        val strD2 = if(cD < 10) "0$cD" else cD.toString()
                        val cA = "$strD2/$strM2/$cY"

                        changeStartingDate(cA)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                    else -> {
                        // Converts picker text such as "Mar 5, " plus a year into "05/03/" plus
                        // that year; month names are parsed in the default locale, and text that
                        // does not fit the pattern makes parse throw a ParseException out of this
                        // listener.
                        val info = SimpleDateFormat("MMM d, yyyy").parse(newVal)
                        val changed = SimpleDateFormat("dd/MM/yyyy").format(info)
                        changeStartingDate(changed)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                }
            }
        })

        findViewById<WheelPicker>(R.id.collectionReportEndingDatePicker).setSelectedTextColor(R.color.colorPrimary);
        findViewById<WheelPicker>(R.id.collectionReportEndingDatePicker).setUnselectedTextColor(R.color.color_3_dark_blue);
        findViewById<WheelPicker>(R.id.collectionReportEndingDatePicker).setAdapter(WPDayPickerAdapter());
        // Same handling as the starting picker, except that the result goes to changeEndingDate.
        findViewById<WheelPicker>(R.id.collectionReportEndingDatePicker).setOnValueChangeListener(object :
            OnValueChangeListener {
            @SuppressLint("SimpleDateFormat")
            override fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String) {
                when (newVal) {
                    "Today" -> {
                        changeEndingDate(todayValue)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                    "Yesterday" -> {
                        val c = Calendar.getInstance()
                        c.add(Calendar.DAY_OF_YEAR, - 1)
                        val cD = c.get(Calendar.DATE)
                        val cM = c.get(Calendar.MONTH) + 1
                        val cY = c.get(Calendar.YEAR)
                        val strM2 = if(cM < 10) "0$cM" else cM.toString()
                        val strD2 = if(cD < 10) "0$cD" else cD.toString()
                        val cA = "$strD2/$strM2/$cY"

                        changeEndingDate(cA)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                    "Tomorrow" -> {
                        val c = Calendar.getInstance()
                        c.add(Calendar.DAY_OF_YEAR, 1)
                        val cD = c.get(Calendar.DATE)
                        val cM = c.get(Calendar.MONTH) + 1
                        val cY = c.get(Calendar.YEAR)
                        val strM2 = if(cM < 10) "0$cM" else cM.toString()
                        val strD2 = if(cD < 10) "0$cD" else cD.toString()
                        val cA = "$strD2/$strM2/$cY"

                        changeEndingDate(cA)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                    else -> {
                        val info = SimpleDateFormat("MMM d, yyyy").parse(newVal)
                        val changed = SimpleDateFormat("dd/MM/yyyy").format(info)
                        changeEndingDate(changed)
                        player.playForDatePicker(this@SalesCollectionReportActivity,R.raw.multimedia_click)
                    }
                }
            }
        })

        // One dialog is created here and reused by both the menu print and the swipe print; each
        // caller replaces its view before showing it.
        alertWait = AlertDialog.Builder(this).create()
    }

    /**
     * Central reload point for both date pickers, the type picker and both print paths; it picks
     * the not-printed or printed query from selectedType, and each branch also refreshes the
     * totals.
     */
    fun changeListTypeControl(){
        when (selectedType) {
            "NOT PRINTED" -> {
                updateNotPostedPayment()
            }
            "PRINTED" -> {
                updatePostedPayment()
            }
        }
    }

    /**
     * Clears the global reference when the activity finishes, so other code no longer sees this
     * instance.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)
        globalVariables.g_SalesCollectionReportActivity = null
    }

    /**
     * A failure in clearMemory is caught and only logged, so destruction always completes.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            val clear = GlobalFunctions()
            clear.clearMemory(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sales_collection_report_menu,menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Print the collection report
            R.id.salesCollectionReportMenuPrint -> {
                // The wait dialog is shown before the confirmation appears; both the YES path and
                // the No path of printCollectionReport dismiss it.
                val alertTextView = TextView(this)
                alertTextView.text = "\nPlease Wait ..."
                alertTextView.gravity = Gravity.CENTER
                alertTextView.setTextColor(Color.BLACK)
                alertWait.setView(alertTextView)
                alertWait.setCancelable(true)
                alertWait.show()
                printCollectionReport()
                true
            }
            android.R.id.home -> {
                // The toolbar up arrow acts like the back button.
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    /**
     * Initial load only: it picks the lock or normal not-printed query from documentLock, builds
     * the adapter and attaches it, then fills the totals and sets up swiping.
     */
    fun fillNotPostedPayment(){

        val payments = if(company.documentLock) globalVariables.paymentDatabaseController.getNotPrintedPaymentsForLock(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.getCurrentUser()?.salesPersonCode) else globalVariables.paymentDatabaseController.getNotPrintedPayments(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.getCurrentUser()?.salesPersonCode)

        // A span count of 1 makes the grid a single-column list.
        recyclerManagerPaymentList = GridLayoutManager(this,1)
        paymentListAdapter = SalesCollectionReportPaymentAdapter(payments)
        val saleReturnNoteListView : RecyclerView = findViewById(R.id.recyclerViewSalesCollectionReport)

        saleReturnNoteListView.apply {
            setHasFixedSize(true)
            layoutManager = recyclerManagerPaymentList
            adapter = paymentListAdapter
        }
        recyclerViewPaymentList = saleReturnNoteListView

        // The totals read paymentListAdapter.payments, so this call must come after the adapter is
        // assigned.
        updateAmountInformation()
        enablePaymentListSwipe()
    }

    /**
     * Replaces the adapter's rows in place with the not-printed payments for the current date
     * range, using the same lock rule as fillNotPostedPayment.
     */
    fun updateNotPostedPayment(){
        if(company.documentLock){
            paymentListAdapter.updateList(globalVariables.paymentDatabaseController.getNotPrintedPaymentsForLock(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.getCurrentUser()?.salesPersonCode))
            updateAmountInformation()
        }else{
            paymentListAdapter.updateList(globalVariables.paymentDatabaseController.getNotPrintedPayments(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.getCurrentUser()?.salesPersonCode))
            updateAmountInformation()
        }

    }

    /**
     * The printed list has a single query, with no documentLock variant.
     */
    fun updatePostedPayment(){
        paymentListAdapter.updateList(globalVariables.paymentDatabaseController.getPrintedPayments(dbHelper.database,extensionFunctions.changeDateFormatForSql(startingDate),extensionFunctions.changeDateFormatForSql(endingDate),dbHelper.getCurrentUser()?.salesPersonCode))
        updateAmountInformation()
    }

    /**
     * Each date change reloads immediately for whichever list type is selected.
     */
    fun changeStartingDate(date : String){
        startingDate = date
        changeListTypeControl()
    }
    fun changeEndingDate(date : String){
        endingDate = date
        changeListTypeControl()
    }

    /**
     * Swipe actions exist only when documentLock is false; in that case nothing is built and the
     * list is not animated.
     */
    fun enablePaymentListSwipe(){
        if(!company.documentLock) {
            // The helper is built with this RecyclerView and not kept in any field; each swiped
            // row gets a Print button and a Delete button.
            val recyclerViewSwipeHelper = object : SwipeHelper(this, recyclerViewPaymentList) {
                override fun instantiateUnderlayButton(
                    viewHolder: RecyclerView.ViewHolder,
                    underlayButtons: MutableList<UnderlayButton>
                ) {
                    underlayButtons.add(UnderlayButton(
                        "Print",
                        0,
                        Color.parseColor("#c8c7cd"), object : UnderlayButtonClickListener {
                            override fun onClick(pos: Int) {
                                // Shows the shared wait dialog before the confirmation from
                                // printPaymentReceipt; the YES path and the No path both dismiss
                                // it.
                                val alertTextView = TextView(applicationContext)
                                alertTextView.text = "\nPlease Wait ..."
                                alertTextView.gravity = Gravity.CENTER
                                alertTextView.setTextColor(Color.BLACK)
                                alertWait.setView(alertTextView)
                                alertWait.setCancelable(true)
                                alertWait.show()

                                // pos indexes the adapter's current payments list; a null entry
                                // skips the print, and the wait dialog then stays open.
                                val data = paymentListAdapter.payments[pos]
                                if (data != null) {
                                    printPaymentReceipt(data)
                                }
                            }
                        }
                    ))
                    underlayButtons.add(UnderlayButton(
                        "Delete",
                        0,
                        Color.parseColor("#FF3C30"), object : UnderlayButtonClickListener {
                            override fun onClick(pos: Int) {
                                // Removes the row through the adapter; no database call is made in
                                // this method.
                                paymentListAdapter.removeAt(pos)
                            }
                        }
                    ))
                }
            }

            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            recyclerViewPaymentList!!.startAnimation(animation)
        }
    }

    /**
     * Asks for confirmation before printing one payment. YES builds today's date and passes it to
     * the printer along with the payment's amount, customer, type and cheque fields. No closes
     * both dialogs and redraws the list.
     */
    fun printPaymentReceipt(payment : PaymentModel.Payment){
        val alert = globalFunctions.getAlertDialog("Do you want to print Mini Statement ?","Confirmation",this)
        alert.setPositiveButton("YES"){ di, _ ->
            try {
                di.dismiss()

                val c = Calendar.getInstance()
                // Adding 0 days leaves the calendar at the current moment; the date is formatted
                // with the English locale.
                c.add(Calendar.DATE, 0)
                val d1 = c.time
                val dateType = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(d1)

                val starPrinter =
                    StarPrinter(
                        dbHelper.database,
                        globalVariables
                    )
                val printerLogo = globalFunctions.getPrinterLogo(this@SalesCollectionReportActivity)

                // The connection strings and numeric arguments are passed on as they stand; only a
                // true return value leads to database updates.
                val status = starPrinter.printPaymentReceipt(
                    this@SalesCollectionReportActivity,
                    "BT:Star Micronics",
                    "mini;l10000",
                    0,
                    payment.documentAmount,
                    dateType,
                    payment.customerNo,
                    payment.paymentType,
                    dbHelper.getCurrentUser(),
                    printerLogo,
                    375,
                    payment.chequeNo,
                    payment.dueDate,
                    payment.documentDate
                )

                // In the not-printed view, a successful print deletes the payment's balance
                // history and marks it printed, so the reload removes it from the list. In the
                // printed view, the list is only reloaded.
                if (status) {
                    if(selectedType == "NOT PRINTED"){
                        globalVariables.balanceHistoryDatabaseController.deleteData(dbHelper.database,payment.paymentNo!!)
                        globalVariables.paymentDatabaseController.updatePrintStatus(payment.paymentNo!!,dbHelper.database)
                    }
                    changeListTypeControl()
                }
                // If anything above throws, the catch block dismisses it and tells the user.
                alertWait.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
                alertWait.dismiss()
                Toast.makeText(this@SalesCollectionReportActivity, "Printing failed", Toast.LENGTH_LONG).show()
            }
        }
        // Cancelling also closes the wait dialog that the swipe opened, and redraws every row of
        // the list.
        alert.setNeutralButton("No"){ dialog, _ ->
            alertWait.dismiss()
            dialog.dismiss()

            paymentListAdapter.notifyDataSetChanged()
        }
        // Not cancelable, so the user must press YES or No, and each one dismisses alertWait.
        alert.setCancelable(false)
        alert.show()
    }

    /**
     * Prints every payment currently held by the adapter, with the selected date range, as one
     * report after confirmation; the dates passed are the dd/MM/yyyy strings and not the SQL form.
     */
    fun printCollectionReport(){
        val alert = globalFunctions.getAlertDialog("Do you want to print collection report ?","Confirmation",this)
        alert.setPositiveButton("YES"){ di, _ ->
            try {
                di.dismiss()

                val c = Calendar.getInstance()
                c.add(Calendar.DATE, 0)
                val d1 = c.time
                val dateType = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(d1)

                val starPrinter =
                    StarPrinter(
                        dbHelper.database,
                        globalVariables
                    )
                val printerLogo = globalFunctions.getPrinterLogo(this@SalesCollectionReportActivity)

                val status = starPrinter.printCollectionReportReceipt(
                    this@SalesCollectionReportActivity,
                    "BT:Star Micronics",
                    "mini;l10000",
                    0,
                    dateType,
                    startingDate,
                    endingDate,
                    paymentListAdapter.payments,
                    dbHelper.getCurrentUser(),
                    printerLogo,
                    375
                )

                // On success in the not-printed view, every listed payment has its balance history
                // deleted and is marked printed; in the printed view, the list is only reloaded.
                if (status) {
                    if(selectedType == "NOT PRINTED"){
                        // The list is reloaded only once, after the last payment is updated, so
                        // the loop walks the list as it stood at print time. With 3 payments,
                        // count reaches 3 on the third pass and the reload runs then. An empty
                        // list never enters the loop, so no reload happens.
                        var count = 0

                        for(payment in paymentListAdapter.payments){

                            count++

                            globalVariables.balanceHistoryDatabaseController.deleteData(dbHelper.database,payment!!.paymentNo!!)
                            globalVariables.paymentDatabaseController.updatePrintStatus(payment.paymentNo!!,dbHelper.database)

                            if(count == paymentListAdapter.payments.size){
                                changeListTypeControl()
                            }

                        }

                    }else{
                        changeListTypeControl()
                    }
                }
                alertWait.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
                alertWait.dismiss()
                Toast.makeText(this@SalesCollectionReportActivity, "Printing failed", Toast.LENGTH_LONG).show()
                // Reloads after a failure as well, so any payments already marked before the
                // exception no longer show as not printed.
                changeListTypeControl()
            }
        }
        alert.setNeutralButton("No"){ dialog, _ ->
            alertWait.dismiss()
            dialog.dismiss()
        }
        alert.setCancelable(false)
        alert.show()

    }

    /**
     * Sums documentAmount for CASH and for CHEQUE payments; other payment types count toward
     * neither sum nor the total. For example, cash 10.0 and 2.5 plus cheque 20.0 give 12.5, 20.0
     * and 32.5 before strPrice formats them. A null entry or a null amount throws at the !!.
     */
    fun updateAmountInformation(){

        val cash = paymentListAdapter.payments.filter { it!!.paymentType == "CASH" }.sumByDouble { it?.documentAmount!! }
        val cheque = paymentListAdapter.payments.filter { it!!.paymentType == "CHEQUE" }.sumByDouble { it?.documentAmount!! }

        val cashTextView : TextView = findViewById(R.id.textViewSalesCollectionReportCash)
        val chequeTextView : TextView = findViewById(R.id.textViewSalesCollectionReportCheque)
        val totalTextView : TextView = findViewById(R.id.textViewSalesCollectionReportTotal)

        // Each amount is shown with a pound sign in front of the strPrice text.
        cashTextView.text = "£${extensionFunctions.strPrice(cash)}"
        chequeTextView.text = "£${extensionFunctions.strPrice(cheque)}"
        totalTextView.text = "£${extensionFunctions.strPrice(cash + cheque)}"

        // One animation object is started on all three text views, so they slide in together.
        val animation: Animation =
            AnimationUtils.loadAnimation(this, R.anim.slide_in_left)

        cashTextView.startAnimation(animation)
        chequeTextView.startAnimation(animation)
        totalTextView.startAnimation(animation)
    }
}
