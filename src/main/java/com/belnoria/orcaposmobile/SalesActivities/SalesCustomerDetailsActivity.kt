/*
 * Shows one customer's open orders, the lines of their last invoice and their mini statement
 * (balance history) as three RecyclerViews, each loaded from a database controller held by the
 * shared GlobalVariables singleton over the DBHelper connection. From here the user starts a new
 * order or credit memo, takes a payment, or prints receipts. New documents follow one path:
 * GlobalFunctions creates the document, the catalog list is prepared according to the system
 * setup's sort selection, and then SalesOrderCatalogActivity opens. The activity registers itself
 * in globalVariables.g_SalesCustomerDetailsActivity in onCreate and clears it in finish, and
 * several methods here read it back from there. Whenever the activity resumes, onResume rebuilds
 * the order list and checks lastSelectedDocNo for a missing requested delivery date.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Globals.SortSelection
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AppCalculatorFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.DatePickerDialogFragmet
import com.belnoria.orcaposmobile.SalesActivities.Fragments.PaymentCalculatorFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderFreezerDegreeFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderPaymentFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CustomerLastInvoiceAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CustomerMiniStatementAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CustomerOrdersAdapter
import com.belnoria.orcaposmobile.StarPrinter

import kotlinx.android.synthetic.main.activity_sales_customer_details.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Implements PaymentCalculatorFragment.PaymentOnInputListener so that amounts typed in the
 * calculator reach whichever payment fragment is registered in globalVariables.
 */
class SalesCustomerDetailsActivity : AppCompatActivity(), PaymentCalculatorFragment.PaymentOnInputListener {

    private lateinit var recyclerViewLastInvoiceList: RecyclerView
    private lateinit var recyclerManagerLastInvoiceList: RecyclerView.LayoutManager
    private lateinit var recyclerViewOrderList: RecyclerView
    private lateinit var recyclerManagerOrderList: RecyclerView.LayoutManager
    /**
     * Public and kept after setup because updateMiniStatement animates this same view after a
     * receipt is printed.
     */
    lateinit var recyclerViewMiniStatement: RecyclerView
    private lateinit var recyclerManagerMiniStatementList: RecyclerView.LayoutManager

    /**
     * Replaced by a new adapter every time updateCustomerOrderList runs, so a reference read
     * earlier may point at an adapter that is no longer attached.
     */
    lateinit var orderListAdapter: CustomerOrdersAdapter
    private lateinit var lastInvoiceListAdapter: CustomerLastInvoiceAdapter
    lateinit var miniStatementListAdapter: CustomerMiniStatementAdapter
    private lateinit var systemSetup: SystemSetupModel.SystemSetup

    /**
     * The same lines shown on screen are passed to the printer in printLastInvoice. If
     * fillCustomerLastInvoices throws before assigning this property, reading it throws, and
     * printLastInvoice's catch absorbs that.
     */
    private lateinit var lastInvoiceLineList:ArrayList<SalesLineModel.SalesLine>
    /**
     * Reloaded by updateMiniStatement. printMiniStatementList prints a filtered copy of it rather
     * than the whole list.
     */
    private lateinit var miniStatementList:ArrayList<BalanceHistoryModel.BalanceHistory>

    /**
     * One shared "Please Wait" dialog, created empty in onCreate. The print methods give it a view
     * when they show it, and every dialog branch dismisses it.
     */
    lateinit var alertWait:AlertDialog

    /**
     * Set from the intent in onCreate. It is the key for every customer, order, invoice and
     * balance query in this class.
     */
    var customerNo: String = ""
    var customerName: String = ""

    val globalFunctions = GlobalFunctions()

    /**
     * The payment fragment is checked first, so the update fragment only gets the input when no
     * payment fragment is registered. If neither is registered, the input is dropped.
     */
    override fun paymentSendInput(input: String) {
        super.paymentSendInput(input)

        if (globalVariables.salesOrderPaymentFragment != null) {
            globalVariables.salesOrderPaymentFragment?.changeAmount(input)
        } else if (globalVariables.salesOrderPaymentUpdateFragment != null) {
            globalVariables.salesOrderPaymentUpdateFragment?.changeAmount(input)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_customer_details)
        setSupportActionBar(findViewById(R.id.toolbarCustomerDetailsActivity))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        try {
            // Both extras must be present. A missing one throws on assignment to these non-null
            // properties, and the catch at the end skips the rest of setup.
            customerNo = intent.getStringExtra("customerNo")
            customerName = intent.getStringExtra("customerName")

            var currentFocus = currentFocus
            // Registered before the lists are filled. printRefundReceipt and cashOnDeliveryControl
            // use this global reference as their Context.
            globalVariables.g_SalesCustomerDetailsActivity = this
            textViewCustomerDetailsCustomerName.text = customerName

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

            // Must be loaded before any button handler runs, because newOrder, newCreditMemo,
            // newPayment and the print buttons all animate the clicked view with it.
            clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)

            // fillCustomerOrders creates recyclerManagerOrderList, which updateCustomerOrderList
            // reuses in onResume, so this call has to succeed before the first resume.
            fillCustomerOrders()
            fillCustomerLastInvoices()
            fillCustomerMiniStatements()


            // Kept as a field so that the button label below and controlRequestedDeliveryDate in
            // onResume can both read it. If an earlier step throws, it stays uninitialized and
            // that check fails inside its own catch.
            systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

            editTextLastInvoiceSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // An empty query hides the cancel icon, and any other text shows it. The filter
                // runs on every change, including the clear done by the cancel icon.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.isEmpty()) imageViewLastInvoiceSearchCancel.visibility = View.INVISIBLE
                    else imageViewLastInvoiceSearchCancel.visibility = View.VISIBLE

                    // The isInitialized check matters because fillCustomerLastInvoices can throw
                    // (for example at docNo!!) before the adapter is assigned.
                    if (this@SalesCustomerDetailsActivity::lastInvoiceListAdapter.isInitialized) lastInvoiceListAdapter.myFilter.filter(s)
                }
            })

            // Clearing the text fires onTextChanged with an empty sequence, which hides this icon
            // and resets the filter to the full list.
            imageViewLastInvoiceSearchCancel.setOnClickListener {
                editTextLastInvoiceSearch.text.clear()
            }

            // A tap anywhere on the root layout takes focus away from the search box and hides the
            // soft keyboard.
            constraintLayoutCustomerDetailsActivity.setOnClickListener {

                closeKeyboard()
            }

            // hotSales decides whether the button reads as an invoice or an order. A null value
            // throws at !! and lands in the catch.
            if (systemSetup.hotSales!!) {
                textViewNewOrderCustomerDetails.text = "New Invoice"
            } else {
                textViewNewOrderCustomerDetails.text = "New Order"
            }

            alertWait = AlertDialog.Builder(this).create()

            // Only the smallest screen width is tested, so a 600dp or wider screen fills the extra
            // customer fields in either orientation, while a narrower one (for example 411dp)
            // skips them.
            var resources:Resources = resources
            var config: Configuration = resources!!.configuration
            if(config.smallestScreenWidthDp >=600) {
                fillCustomerDetailsTexts()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * GlobalFunctions.clearMemory runs after super.onDestroy, and its failures are only logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            GlobalFunctions().clearMemory(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sales_customer_details, menu)
        return true
    }

    /**
     * Home goes through onBackPressed, which ends in finish and so also clears the global activity
     * reference.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            // The calculator is shown as a dialog fragment tagged "AppCalculatorFragment". Nothing
            // is returned to this activity from this menu path.
            R.id.salesCustomerDetailsMenuCalculator -> {
                val appCalculatorFragment = AppCalculatorFragment()
                appCalculatorFragment.show(supportFragmentManager, "AppCalculatorFragment")
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Called only for wide screens. The !! means an unknown customerNo throws here, and onCreate's
     * catch takes it. Balance and uncleared funds go through strPrice for display.
     */
    fun fillCustomerDetailsTexts(){

        var customer = globalVariables.customerDatabaseController
                .getCustomer(dbHelper.database,customerNo)!!

        textViewCustomerDetailsTabletLayoutCustomerNo.text = customer.customerNo
        textViewCustomerDetailsTabletLayoutCustomerPostCode.text = customer.postCode
        textViewCustomerDetailsTabletLayoutCustomerAddress.text = customer.address
        textViewCustomerDetailsTabletLayoutCustomerCity.text = customer.city
        textViewCustomerDetailsTabletLayoutCustomerBalance.text = extensionFunctions.strPrice(customer.balance)
        textViewCustomerDetailsTabletLayoutCustomerUncleared.text = extensionFunctions.strPrice(customer.unClearedFunds)
    }


    /**
     * Clears the global reference so that code reading g_SalesCustomerDetailsActivity stops
     * reaching this instance. The transition is set after super.finish so that it applies to the
     * closing animation.
     */
    override fun finish() {
        super.finish()
        globalVariables.g_SalesCustomerDetailsActivity = null
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * Runs after onCreate and again when returning from the catalog, so documents created there
     * show up in the order list. The delivery-date check then runs for lastSelectedDocNo.
     */
    override fun onResume() {
        super.onResume()
        try {
            updateCustomerOrderList()
            controlRequestedDeliveryDate(lastSelectedDocNo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * These properties are initialized in declaration order when the activity is constructed,
     * before onCreate, so dbHelper and globalVariables exist before company reads from them.
     */
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    var lastSelectedDocNo = ""
    lateinit var clickAnim: Animation
    val extensionFunctions = ExtensionFunctions()

    /**
     * Read once at construction. Changes to the company settings made while this activity is alive
     * are not seen by newOrder until it is recreated.
     */
    var company = globalVariables.companyDatabaseController.readData(dbHelper.database)


    /**
     * Chooses between an alert and starting an order. When customerSalesControl is on, a
     * sales-blocked customer is refused first. In both branches a credit limit of 0.0 skips the
     * limit test, and otherwise a balance above the limit is refused. For example, limit 500 with
     * balance 650 shows the alert, while balance 400 or balance 500 continues. Continuing opens
     * the freezer-degree dialog when that is enabled, or else starts the order at degree 0.0. A
     * customer not found in the database does nothing.
     */
    fun newOrder(view:View) {
        try {
            view.startAnimation(clickAnim)

            val customer = globalVariables.customerDatabaseController
                    .getCustomer(dbHelper.database, customerNo)

            if (customer != null) {
                if (company.customerSalesControl) {
                    // This is the only place salesBlocked is consulted. With customerSalesControl
                    // off, a blocked customer goes straight to the credit-limit test.
                    if (customer.salesBlocked) {
                        openAlert("Sales Blocked Error", "Overdue Balance exceed!")
                    } else {
                        if (customer.creditLimit == 0.0) {
                            if (company.enableFreezerDegree) {
                                openFreezerDegreeFragment()
                            } else {
                                openNewOrder(0.0)
                            }
                        } else {
                            // The test is strictly greater-than, so a balance exactly equal to the
                            // limit is still allowed.
                            if (customer.balance > customer.creditLimit) {
                                openAlert("Credit Limit Error", "Credit limit exceed!")
                            } else {
                                if (company.enableFreezerDegree) {
                                    openFreezerDegreeFragment()
                                } else {
                                    openNewOrder(0.0)
                                }
                            }
                        }
                    }
                } else {
                    if (customer.creditLimit == 0.0) {
                        if (company.enableFreezerDegree) {
                            openFreezerDegreeFragment()
                        } else {
                            openNewOrder(0.0)
                        }
                    } else {
                        if (customer.balance > customer.creditLimit) {
                            openAlert("Credit Limit Error", "Credit limit exceed!")
                        } else {

                            if (company.enableFreezerDegree) {
                                openFreezerDegreeFragment()
                            } else {
                                openNewOrder(0.0)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * GlobalFunctions.newOrder returns an empty docNo when it does not create a document, and that
     * case only shows a toast. The starting degree is stored on the new header before the catalog
     * list is prepared.
     */
    fun openNewOrder(startingDegree:Double){
        var docNo = globalFunctions.newOrder(customerNo)

        if (docNo != "") {
            globalVariables.salesHeaderDatabaseController.updateStartingDegree(docNo,startingDegree,dbHelper.database)

            // Fetched fresh here rather than taken from the field, so the current sort selection
            // and direction are used.
            var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

            // LASTSALES builds the catalog list from the customer's last prices, ORDERLINES builds
            // it from the document's own lines, and any other value skips preparation. If either
            // preparation call returns false, the catalog is not opened and no message is shown.
            if (systemSetup.sortSelection == SortSelection.LASTSALES.name) {
                if (globalFunctions.updateCustomerLastPricesOrderList(customerNo, systemSetup.sortByAscending!!)) {
                    globalFunctions.resetSelectedUnit()

                    // All three branches pass the same extras, and the catalog runs in
                    // "OrderCatalog" mode for the new document.
                    var intent = Intent(this, SalesOrderCatalogActivity::class.java)
                    intent.putExtra("docNo", docNo)
                    intent.putExtra("customerNo", customerNo)
                    intent.putExtra("usingType", "OrderCatalog")
                    startActivity(intent)
                }
            } else if (systemSetup.sortSelection == SortSelection.ORDERLINES.name) {
                if (globalFunctions.orderLineSortingOrderList(docNo, systemSetup.sortByAscending!!)) {
                    globalFunctions.resetSelectedUnit()

                    var intent = Intent(this, SalesOrderCatalogActivity::class.java)
                    intent.putExtra("docNo", docNo)
                    intent.putExtra("customerNo", customerNo)
                    intent.putExtra("usingType", "OrderCatalog")
                    startActivity(intent)
                }
            } else {
                globalFunctions.resetSelectedUnit()

                val intent = Intent(this, SalesOrderCatalogActivity::class.java)
                intent.putExtra("docNo", docNo)
                intent.putExtra("customerNo", customerNo)
                intent.putExtra("usingType", "OrderCatalog")
                startActivity(intent)
            }
        } else {
            Toast.makeText(this, "Bu order zaten var!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * docNo is left empty because the document does not exist yet when the starting degree is
     * asked for.
     */
    private fun openFreezerDegreeFragment() {
        val salesOrderFreezerDegreeFragment = SalesOrderFreezerDegreeFragment()
        val b = Bundle()
        b.putString("param", "Starting Degree")
        b.putString("docNo", "")
        salesOrderFreezerDegreeFragment.arguments = b
        salesOrderFreezerDegreeFragment.show(supportFragmentManager, "SalesOrderFreezerDegreeFragment")
    }

    /**
     * Shows the message through AlertMessageFragment and plays the alert sound. A failure in
     * either step is only logged.
     */
    fun openAlert(label:String,message:String){
        try {
            var fragment = AlertMessageFragment()
            var bundle = Bundle()
            bundle.putString("label",label)
            bundle.putString("message", message)
            fragment.arguments = bundle
            fragment.show(supportFragmentManager,"AlertMessageFragment")

            MyMediaPlayer().play(this, R.raw.multimedia_alert_prompt)
        } catch (e:Exception){
            e.printStackTrace()
        }
    }



    /**
     * Follows the same creation and sort-preparation path as openNewOrder, but runs no blocked or
     * credit-limit checks and stores no starting degree. The catalog still opens with usingType
     * "OrderCatalog".
     */
    fun newCreditMemo(view: View) {

        try {
            view.startAnimation(clickAnim)

            var docNo = globalFunctions.newCreditMemo(customerNo)

            if (docNo != "") {
                var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

                if (systemSetup.sortSelection == SortSelection.LASTSALES.name) {
                    if (globalFunctions.updateCustomerLastPricesOrderList(customerNo, systemSetup.sortByAscending!!)) {
                        globalFunctions.resetSelectedUnit()
                        var intent = Intent(this, SalesOrderCatalogActivity::class.java)
                        intent.putExtra("docNo", docNo)
                        intent.putExtra("customerNo", customerNo)
                        intent.putExtra("usingType", "OrderCatalog")
                        startActivity(intent)
                    }
                } else if (systemSetup.sortSelection == SortSelection.ORDERLINES.name) {
                    if (globalFunctions.orderLineSortingOrderList(docNo, systemSetup.sortByAscending!!)) {
                        globalFunctions.resetSelectedUnit()
                        val intent = Intent(this, SalesOrderCatalogActivity::class.java)
                        intent.putExtra("docNo", docNo)
                        intent.putExtra("customerNo", customerNo)
                        intent.putExtra("usingType", "OrderCatalog")
                        startActivity(intent)
                    }
                } else {

                    globalFunctions.resetSelectedUnit()

                    val intent = Intent(this, SalesOrderCatalogActivity::class.java)
                    intent.putExtra("docNo", docNo)
                    intent.putExtra("customerNo", customerNo)
                    intent.putExtra("usingType", "OrderCatalog")
                    startActivity(intent)
                }
            } else {
                Toast.makeText(this, "Bu order zaten var!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the customer number is passed. Amounts typed in the calculator reach the payment
     * fragment through paymentSendInput.
     */
    fun newPayment(view:View){
        try {
            view.startAnimation(clickAnim)
            var fragment = SalesOrderPaymentFragment()
            var bundle = Bundle()
            bundle.putString("customerNo",customerNo)
            fragment.arguments = bundle
            fragment.show(supportFragmentManager,"SalesOrderPaymentFragment")
        } catch (e:Exception){
            e.printStackTrace()
        }
    }


    /**
     * Called from onResume. It swaps in a fresh adapter built from the current orders, filtered by
     * the logged-in user's sales person code, and reattaches the layout manager created in
     * fillCustomerOrders. It neither re-adds the swipe helper nor replays the slide-in animation.
     */
    fun updateCustomerOrderList() {
        try {
            orderListAdapter = CustomerOrdersAdapter(globalVariables.salesHeaderDatabaseController
                    .getCustomerOrders(dbHelper.database, customerNo,dbHelper.currentUser?.salesPersonCode))

            recyclerViewOrderList = recyclerViewSalesCustomerOrderList
            recyclerViewOrderList.setHasFixedSize(true)
            recyclerViewOrderList.layoutManager = recyclerManagerOrderList
            recyclerViewOrderList.adapter = orderListAdapter

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun fillCustomerOrders() {

        try {

            // The order list is limited to the current user's salesPersonCode, which is passed on
            // even when currentUser is null.
            orderListAdapter = CustomerOrdersAdapter(globalVariables.salesHeaderDatabaseController
                    .getCustomerOrders(dbHelper.database, customerNo,dbHelper.currentUser?.salesPersonCode))

            // A one-column GridLayoutManager lays the rows out as a single vertical list.
            recyclerManagerOrderList = GridLayoutManager(this, 1)

            recyclerViewOrderList = recyclerViewSalesCustomerOrderList
            recyclerViewOrderList.setHasFixedSize(true)
            recyclerViewOrderList.layoutManager = recyclerManagerOrderList
            recyclerViewOrderList.adapter = orderListAdapter

            // The swipe helper is attached once, here. Later adapter swaps keep the same
            // RecyclerView, so the helper stays attached.
            CustomerOrdersSwipeHelper(this,this,recyclerViewOrderList)

            var animation = AnimationUtils.loadAnimation(this,R.anim.slide_in_right)
            recyclerViewOrderList.startAnimation(animation)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds the doc number of the customer's last invoice, then loads its lines. A null docNo
     * throws at !! before the adapter exists, which is why the search watcher checks
     * isInitialized.
     */
    fun fillCustomerLastInvoices() {
        try {

            var docNo = globalVariables.salesHeaderDatabaseController.getCustomerLastInvoiceDocNo(dbHelper.database,customerNo)

            lastInvoiceLineList = globalVariables.salesLineDatabaseController.getLastInvoiceLines(dbHelper.database, docNo!!)

            recyclerManagerLastInvoiceList = GridLayoutManager(this, 1)
            lastInvoiceListAdapter = CustomerLastInvoiceAdapter(lastInvoiceLineList)

            recyclerViewLastInvoiceList = recyclerViewSalesCustomerLastInvoiceList
            recyclerViewLastInvoiceList.setHasFixedSize(true)
            recyclerViewLastInvoiceList.layoutManager = recyclerManagerLastInvoiceList
            recyclerViewLastInvoiceList.adapter = lastInvoiceListAdapter

            var animation2 = AnimationUtils.loadAnimation(this,R.anim.slide_in_right)

            recyclerViewLastInvoiceList.startAnimation(animation2)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The adapter created here is updated in place by updateMiniStatement, so this must run before
     * any receipt is printed.
     */
    fun fillCustomerMiniStatements() {
        try {
            miniStatementList = globalVariables.balanceHistoryDatabaseController
                    .getCustomerBalances(dbHelper.database,customerNo)

            recyclerManagerMiniStatementList = GridLayoutManager(this, 1)
            miniStatementListAdapter = CustomerMiniStatementAdapter(miniStatementList)

            recyclerViewMiniStatement = recyclerViewSalesCustomerMiniStatementList
            recyclerViewMiniStatement.setHasFixedSize(true)
            recyclerViewMiniStatement.layoutManager = recyclerManagerMiniStatementList
            recyclerViewMiniStatement.adapter = miniStatementListAdapter

            // The swipe helper gets this activity, and receipt printing from a swiped row comes
            // back through printPaymentReceipt or printRefundReceipt.
            MiniStatementSwipeHelper(this,this,recyclerViewMiniStatement)

            var animation = AnimationUtils.loadAnimation(this,R.anim.slide_in_right)

            recyclerViewMiniStatement.startAnimation(animation)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * With no focused view there is no window token to use, so nothing happens.
     */
    fun closeKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


    /**
     * Asks first. Both balance history and payments are marked as printed only when the printer
     * reports success, and paymentNo must be non-null. The mini statement is then reloaded so its
     * rows carry the printed state the swipe buttons check.
     */
    fun printPaymentReceipt(payment: PaymentModel.Payment) {

        // The receipt is printed only after the user answers YES. The "No" button and the catch
        // both dismiss alertWait along with the dialog.
        var alert = globalFunctions.getAlertDialog("Do you want to print Payment Receipt ?",
                "Confirmation", this)

        alert.setPositiveButton("YES") { di, i ->
            try {
                di.dismiss()

                // Adding 0 days leaves the calendar at the current moment, so dateNow is today
                // formatted as dd/MM/yyyy with English locale rules.
                val c = Calendar.getInstance()
                c.add(Calendar.DATE, 0)
                val CurrentDate = c.time
                val CurrentDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                val dateNow = CurrentDateFormat.format(CurrentDate)

                val starPrinterOperation = StarPrinter(dbHelper.database, globalVariables)

                // The receipt carries today's date together with the payment's own document date,
                // due date, cheque number and type.
                if (starPrinterOperation.printPaymentReceipt(
                                this,
                                "BT:Star Micronics",
                                "mini;l10000",
                                0,
                                payment.documentAmount,
                                dateNow,
                                customerNo,
                                payment.paymentType,
                                dbHelper.currentUser,
                                globalFunctions.getPrinterLogo(this),
                                375,
                                payment.chequeNo,
                                payment.dueDate,
                                payment.documentDate))
                {
                    // Both the balance history row and the payment are marked by the same
                    // paymentNo, so the two tables agree on printed state.
                    globalVariables.balanceHistoryDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.database)
                    globalVariables.paymentDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.database)
                    updateMiniStatement()
                }
                alertWait.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
                alertWait.dismiss()
                // Any exception, including a null paymentNo, is shown to the user as a printing
                // failure.
                Toast.makeText(this@SalesCustomerDetailsActivity, "Printing failed", Toast.LENGTH_LONG).show()
            }
        }

        alert.setNeutralButton("No") { di, i ->
            alertWait.dismiss()
            di.dismiss()
        }
        alert.setCancelable(false)
        alert.show()
    }


    /**
     * Unlike printPaymentReceipt, this prints at once without asking. It uses the global activity
     * reference as Context, so the activity must still be registered, and a failure is only
     * logged.
     */
    fun printRefundReceipt(payment: PaymentModel.Payment) {
        try {
            val c = Calendar.getInstance()
            c.add(Calendar.DATE, 0)
            val CurrentDate = c.time
            val CurrentDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
            val dateNow = CurrentDateFormat.format(CurrentDate)

            val starPrinterOperation = StarPrinter(dbHelper.database, globalVariables)

            if (starPrinterOperation.printPaymentReceipt(
                            globalVariables.g_SalesCustomerDetailsActivity!!,
                            "BT:Star Micronics",
                            "mini;l10000",
                            0,
                            payment.documentAmount,
                            dateNow,
                            customerNo,
                            payment.paymentType,
                            dbHelper.currentUser,
                            globalFunctions.getPrinterLogo(globalVariables.g_SalesCustomerDetailsActivity!!),
                            375,
                            payment.chequeNo,
                            payment.dueDate,
                            payment.documentDate))
            {
                globalVariables.balanceHistoryDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.database)
                globalVariables.paymentDatabaseController.updatePrintPaymentReceipt(payment.paymentNo!!,dbHelper.database)
                updateMiniStatement()
            }



        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates the existing adapter rather than replacing it, so the swipe helper attached in
     * fillCustomerMiniStatements keeps working on the refreshed rows.
     */
    fun updateMiniStatement(){
        try {
            miniStatementList = globalVariables.balanceHistoryDatabaseController
                    .getCustomerBalances(dbHelper.database, customerNo)

            miniStatementListAdapter.updateList(miniStatementList)
            var animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)

            recyclerViewMiniStatement.startAnimation(animation)

        } catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Does nothing when the last invoice has no lines. The wait dialog is shown first, and each
     * answer or failure dismisses it.
     */
    fun printLastInvoice(view:View){

        try {

            if (lastInvoiceLineList.isNotEmpty()) {
                // The wait text is built with the globally registered activity as its context.
                val text = TextView(globalVariables.g_SalesCustomerDetailsActivity)
                text.text = "\nPlease Wait ..."
                text.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                text.setTextColor(Color.BLACK)
                alertWait.setView(text)
                alertWait.setCancelable(true)
                alertWait.show()

                var alert = globalFunctions.getAlertDialog("Do you want to print Last Invoice ?",
                        "Confirmation", this)

                alert.setPositiveButton("YES") { di, i ->
                    try {
                        di.dismiss()

                        // The invoice header is read at print time, while the lines come from
                        // lastInvoiceLineList as loaded when the screen was set up.
                        var lastInvoice = globalVariables.salesHeaderDatabaseController
                                .getCustomerLastInvoice(dbHelper.database,customerNo)


                        val c = Calendar.getInstance()
                        c.add(Calendar.DATE, 0)
                        val CurrentDate = c.time
                        val CurrentDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        val dateNow = CurrentDateFormat.format(CurrentDate)

                        var starPrinterOperation = StarPrinter(dbHelper.database,
                                globalVariables)
                        // Both the success and failure branches only dismiss the wait dialog. No
                        // printed flag is stored for the last invoice.
                        if (starPrinterOperation.printLastInvoiceReceipt(view.context,
                                        "BT:Star Micronics",
                                        "mini;l10000",
                                        0,
                                        lastInvoice,
                                        lastInvoiceLineList,
                                        dateNow,
                                        globalFunctions.getPrinterLogo(view.context),
                                        375)) {

                            alertWait.dismiss()

                        } else{

                            alertWait.dismiss()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        alertWait.dismiss()
                    }
                }

                alert.setNeutralButton("No") { di, i ->
                    alertWait.dismiss()
                    di.dismiss()
                }
                alert.setCancelable(false)
                alert.show()
            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when the statement is empty. Otherwise it asks for confirmation while the wait
     * dialog is showing.
     */
    fun printMiniStatementList(view:View){
        try {
            if (miniStatementList.isNotEmpty()) {
                val text = TextView(globalVariables.g_SalesCustomerDetailsActivity)
                text.text = "\nPlease Wait ..."
                text.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                text.setTextColor(Color.BLACK)
                alertWait.setView(text)
                alertWait.setCancelable(true)
                alertWait.show()

                var alert = globalFunctions.getAlertDialog("Do you want to print Mini Statement ?",
                        "Confirmation", this)

                alert.setPositiveButton("YES") { di, i ->
                    try {
                        di.dismiss()

                        val c = Calendar.getInstance()
                        c.add(Calendar.DATE, 0)
                        val CurrentDate = c.time
                        val CurrentDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        val dateNow = CurrentDateFormat.format(CurrentDate)

                        var starPrinterOperation = StarPrinter(dbHelper.database,
                                globalVariables)
                        if (starPrinterOperation.printMiniStatementReceipt(view.context,
                                        "BT:Star Micronics",
                                        "mini;l10000",
                                        0,
                                        miniStatementList.filter{
                                            // Only rows whose paymentType equals the empty string
                                            // are printed. For example, 5 rows with 2 payments
                                            // send 3 rows. The ArrayList cast relies on the
                                            // standard library's filter building an ArrayList, and
                                            // a null row throws at !!.
                                            it!!.paymentType == ""
                                        } as ArrayList<BalanceHistoryModel.BalanceHistory>,
                                        dateNow,
                                        customerNo,
                                        globalFunctions.getPrinterLogo(this),
                                        375)) {

                            alertWait.dismiss()

                        } else{
                            alertWait.dismiss()
                        }
                    } catch (e: Exception) {
                        alertWait.dismiss()
                        e.printStackTrace()
                    }
                }

                alert.setNeutralButton("No") { di, i ->
                    alertWait.dismiss()
                    di.dismiss()
                }
                alert.setCancelable(false)
                alert.show()
            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Opens CustomerDetailsFragment for this customerNo, whatever the screen size.
     */
    fun openCustomerDetails(view:View){
        try {
            var fragment = CustomerDetailsFragment()
            var bundle = Bundle()
            bundle.putString("customerNo",customerNo)
            fragment.arguments = bundle
            fragment.show(supportFragmentManager,"CustomerDetailsFragment")
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * A date picker is shown only when hot sales is off, the document is not a "Credit Memo", no
     * requested delivery date has been entered yet, and the order amount is above zero. An amount
     * of 0.0 skips it. A docNo with no order throws at !!, and the catch logs it.
     */
    fun controlRequestedDeliveryDate(docNo:String){
        try {
            if (!systemSetup.hotSales!!) {
                var order = globalVariables.salesHeaderDatabaseController
                        .getOrder(dbHelper.database, docNo)!!

                if (order.documentType != "Credit Memo") {
                    var orderAmount = globalVariables.salesLineDatabaseController
                            .getOrderAmount(dbHelper.database, docNo)

                    if (!order.inputRequestDeliveryDate  && orderAmount > 0) {
                        var fragmet = DatePickerDialogFragmet()
                        var bundle = Bundle()
                        bundle.putString("docNo", docNo)
                        bundle.putString("activityType", "CustomerDetails")
                        fragmet.arguments = bundle
                        // "CustomerDetails" tells the picker which screen opened it.
                        fragmet.show(supportFragmentManager, "DatePickerDialogFragmet")
                    }
                }
            }
        } catch (er:Exception){
            er.printStackTrace()
        }
    }

    /**
     * Reads the global activity reference outside any try, so the activity must be registered when
     * this is called. Both YES and No close the question and the wait dialog.
     */
    fun cashOnDeliveryControl(docNo: String){
        var alert = globalFunctions.getAlertDialog("Is this order a CASH ON DELIVERY order ?",
                "CASH ON DELIVERY", globalVariables.g_SalesCustomerDetailsActivity!!)

        alert.setPositiveButton("YES") { di, i ->
            try {
                di.dismiss()
                alertWait.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        alert.setNeutralButton("No") { di, i ->
            alertWait.dismiss()
            di.dismiss()
        }
        alert.setCancelable(false)
        alert.show()
    }


}
