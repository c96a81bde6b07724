/*
 * Drives the sales-order catalog grid: a RecyclerView adapter whose rows, built from one of two
 * layouts, are refreshed from the database on every bind, and whose click listeners turn taps into
 * sales-line changes on order docNo. The add methods read the item, order, customer and company,
 * and refuse alcohol items for unlicensed customers when the company enforces control. They then
 * insert, update or delete a line and notify the open line card through the shared globals.
 * insertPosition and cardCatalogLine hold the row and line last handed to
 * SalesOrderLineCardActivity, and later refreshes redraw that row. allCatalogModel is the bound
 * list, replaced by updateList, setFilter and setData.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.ItemModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

// Adapter for the sales catalog: each row shows item, stock, price, last sales and discount data.
class CatalogListAdapter(
    private var allCatalogModel: List<CatalogLineModel.CatalogLine>,
    private val metrics: DisplayMetrics,
    val docNo: String,
    val context: SalesOrderCatalogActivity,
    val customerNo: String
) :
    RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(), Filterable {

    /**
     * Shared object through which the adapter reaches every database controller and the screens
     * that are currently open, such as the line card details (g_SalesOrderLineCardOrderDetails)
     * and the order lines screen. onCreateViewHolder also stores this adapter on it.
     */
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    /**
     * Its database is passed to every lookup and write below. Its currentUser is read with !! when
     * a new line is built, so a null user throws at that point and the enclosing catch handles it.
     */
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    var extensionFunctions: ExtensionFunctions = ExtensionFunctions()
    /**
     * Plays the click sound after a last-sales add in addItemWithLastSales.
     */
    val player: MyMediaPlayer = MyMediaPlayer()

    //System Setup
    private val systemSetup =
        globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

    /**
     * setData fills the last-sales panel only when smallestScreenWidthDp is 600 or more; narrower
     * screens leave that panel as the layout defines it.
     */
    val config: Configuration = context.resources.configuration

    /**
     * The catalog line prepared for the line card, assigned just before SalesOrderLineCardActivity
     * is started. For a free item it is a new CatalogLine object, and for a normal item it is the
     * row's own object.
     */
    var cardCatalogLine: CatalogLineModel.CatalogLine? = null

    /**
     * Row redrawn by notifyItemChanged after adds, deletes and updateClosedCardProduct.
     * changeLinecardProduct sets it to the line's index in allCatalogModel, and openProductCard
     * sets it to the line's index in context.data, but only when that index is 0 or more.
     */
    var insertPosition: Int = 0

    /**
     * When true, the next bind of the row at insertPosition shakes its quantity text and sets the
     * flag back to false, so the shake plays once per set.
     */
    var addItemStatus: Boolean = false

    private var itemMargin: Int = 0

    private var itemWidth: Int = 0

    /**
     * Returned by getFilter. It is built in init from the constructor's list; updateList,
     * setFilter and setData replace allCatalogModel without passing the new list to it.
     */
    var myFilter: CatalogLineFilterHelper

    init {
        // Runs before the later init blocks and property initialisers, because Kotlin executes
        // them in declaration order; allCatalogModel is already set from the constructor here.
        myFilter = CatalogLineFilterHelper(allCatalogModel, this, context)
    }

    /**
     * The holder receives the maximum row height and width, taken from the parent's measured size
     * at creation time, so rows created before the parent is measured get 0 for both.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogLineViewHolder {

        // Runs for every new holder, so the shared reference always points at the adapter that
        // created the latest row.
        globalVariables.g_CatalogListAdapter = this

        val inflater = LayoutInflater.from(parent.context)

        // Only tablets with a grid size other than 9 use the eight-items row; tablets with 9 and
        // all phones use the regular row.
        val view: View = if (context.tabletLayout) {
            if (systemSetup.catalogGridSize == 9) {
                inflater.inflate(
                    R.layout.sales_catalog_line_row, parent, false
                )
            } else {
                inflater.inflate(
                    R.layout.sales_catalog_line_row_for_eight_items, parent, false
                )
            }
        } else {
            inflater.inflate(
                R.layout.sales_catalog_line_row, parent, false
            )
        }

        // A 9 grid divides the parent into thirds (3 by 3), and the eight-item grid into quarters
        // of height and halves of width (4 by 2). For example, a parent 900 wide and 1200 high
        // gives height 400 and width 300 with 9, and height 300 and width 450 otherwise.
        return if (context.tabletLayout) {
            if (systemSetup.catalogGridSize == 9) {
                CatalogLineViewHolder(
                    view, parent.measuredHeight / 3,
                    parent.measuredWidth / 3
                )
            } else {
                CatalogLineViewHolder(
                    view, parent.measuredHeight / 4,
                    parent.measuredWidth / 2
                )
            }
        } else {
            // Phones pass width 0, which setData treats as no width limit; height is a quarter of
            // the parent.
            CatalogLineViewHolder(view, parent.measuredHeight / 4, 0)

        }

    }

    /**
     * setData re-reads the line's quantity, units, last sale, stock, discount and best price from
     * the database on each bind, so the row shows the order's current state.
     */
    override fun onBindViewHolder(holder: CatalogLineViewHolder, position: Int) {
        holder.setData(allCatalogModel[position], position)
    }

    override fun getItemCount(): Int = allCatalogModel.size


    // Adds, updates or removes the sales order line that belongs to the given catalog line.
    fun addItemSalesLine(
        catalogLine: CatalogLineModel.CatalogLine?,
        context: Context,
        reasonCode: String
    ): Boolean {
        // Returned from the finally block, so an exception caught below still returns whatever
        // value was reached, which is false unless a line was written first.
        var isSuccess = false

        try {
            var alertDialog: AlertDialog.Builder
            val customer: CustomerModel.Customer
            val salesOrder: SalesHeaderModel.SalesHeader
            val item: ItemModel.Item
            val companyModel: CompanyModel.Company
            val itemList: ArrayList<SalesLineModel.SalesLine>
            var itemLine: SalesLineModel.SalesLine?
            var item1: SalesLineModel.SalesLine
            var salesLine: SalesLineModel.SalesLine
            val todayDate: Date
            val dateFormat: SimpleDateFormat
            var formattedDate: String
            var receipts: String
            var count: Int

            // The !! on catalogLine and itemNo here, and on getOrder and getCustomer below, throw
            // on null; the outer catch logs the message and false is returned.
            item = globalVariables.itemDatabaseController
                .getItem(catalogLine!!.itemNo!!, dbHelper.database)

            salesOrder = globalVariables.salesHeaderDatabaseController
                .getOrder(dbHelper.database, docNo)!!

            customer = globalVariables.customerDatabaseController
                .getCustomer(
                    dbHelper.database,
                    salesOrder.sellToCustomerNo
                )!!

            companyModel = globalVariables.companyDatabaseController
                .readData(dbHelper.database)

            // An item is refused only when all three hold: it is an alcohol item, the customer has
            // no alcohol licence, and the company has alcohol sales control on. The row is redrawn
            // so setData shows the quantity still stored on the order.
            if (!customer.alcoholSalesLicense && item.alcoholItem && companyModel.alcoholSalesControl) {
                Toast.makeText(
                    context,
                    "This customer does not have an alcohol sales license !",
                    Toast.LENGTH_SHORT
                )
                    .show()
                notifyItemChanged(insertPosition)
            } else {
                // Lines are matched on document, item, unit and free flag, so the same item in
                // another unit, or as a free line, counts as a different line.
                itemLine = globalVariables.salesLineDatabaseController.getLine(
                    dbHelper.database,
                    docNo,
                    catalogLine!!.itemNo!!,
                    catalogLine.selectedUnit!!,
                    catalogLine.freeItem
                )

                // A returned line whose itemNo is null means no line matches this item, unit and
                // free flag; the else branch further down handles an existing match.
                if (itemLine!!.itemNo == null) {
                    // All lines of this item on the order in any unit or free flag. With none, the
                    // line is added at once; otherwise the user is asked first.
                    itemList = globalVariables.salesLineDatabaseController.getItemLines(
                        dbHelper.database,
                        docNo,
                        catalogLine.itemNo!!
                    )
                    if (itemList.size == 0) {
                        // The order date is the current time plus one day, formatted dd/MM/yyyy
                        // HH:mm:ss with English formats, so 09:30 today is stored as tomorrow's
                        // date followed by 09:30 and the seconds.
                        val calendar = Calendar.getInstance()
                        calendar.add(Calendar.DATE, 1)

                        todayDate = calendar.time
                        dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        var currentTime = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)

                        formattedDate = dateFormat.format(todayDate)
                        val orderDate = "$formattedDate ${currentTime.format(todayDate)}"

                        salesLine = SalesLineModel.SalesLine()
                        salesLine.itemNo = catalogLine.itemNo
                        salesLine.documentNo = docNo
                        salesLine.itemUnit = catalogLine.selectedUnit

                        // The minimum-quantity price is looked up only when the looked-up line's
                        // discount is 0.0. A non-zero result overwrites the catalog line's own
                        // unit price and flags the open line card, which then runs
                        // changeUnitPriceUpdateFunction after the add.
                        if (itemLine!!.lineDiscount == 0.0) {
                            val price = globalFunctions.getMinQtyPriceControl(dbHelper.database,
                                catalogLine.itemNo!!,
                                catalogLine.selectedUnit!!,
                                customerNo,catalogLine.quantity)
                            if (price != 0.00){
                                catalogLine.unitPrice = price
                                globalVariables.g_SalesOrderLineCardOrderDetails
                                    ?.unitPriceChangeItemAdd = true
                            }
                        }

                        salesLine.itemUnitPrice = catalogLine.unitPrice
                        salesLine.salesPersonCode =
                            dbHelper.currentUser!!.salesPersonCode
                        salesLine.timeStamp = ""
                        salesLine.returnReasonCode = reasonCode
                        salesLine.quantity = catalogLine.quantity
                        salesLine.orderDate = orderDate
                        // New line numbers step by 1000 from what getLastLineNo returns, so 3000
                        // gives 4000.
                        salesLine.lineNo = globalVariables.salesLineDatabaseController
                            .getLastLineNo(dbHelper.database, docNo).plus(1000)
                        // The line amount is unit price times quantity, and VAT is added as a
                        // percentage of it: price 2.50, quantity 4 and VAT 20 give 10.00 and
                        // 12.00.
                        salesLine.lineAmount = catalogLine.unitPrice * catalogLine.quantity
                        salesLine.lineAmountInclVat =
                            salesLine.lineAmount!!.plus(salesLine.lineAmount!! * item.vat / 100)
                        salesLine.currentStock = item.stockQty
                        salesLine.lastInvoice = false
                        salesLine.itemName = item.description

                        // The price without discount is the reference for the discount below. A
                        // null result throws on !! and is caught by the outer catch.
                        val nonDiscountPrice = globalFunctions.GetNonDiscountPrice(
                            dbHelper.database,
                            salesLine.itemNo,
                            salesLine.itemUnit, customerNo
                        )!!

                        salesLine.nonDiscountPrice = nonDiscountPrice

                        salesLine.freeItem = catalogLine.freeItem

                        // A discount is stored only when the selling price is below the
                        // non-discount price. For example, 5.00 against 4.50 at quantity 4 gives
                        // 2.00 and takes the catalog line's percent; equal or higher prices store
                        // 0 for both.
                        if (salesLine.itemUnitPrice!! < salesLine.nonDiscountPrice) {
                            salesLine.lineDiscount =
                                salesLine.quantity!!.times(salesLine.nonDiscountPrice - salesLine.itemUnitPrice!!)
                            salesLine.discountPercentValue = catalogLine.lineDiscountPercent
                        } else {
                            salesLine.lineDiscount = 0.0
                            salesLine.discountPercentValue = 0.0
                        }

                        // The row is redrawn only after the write, so setData reads back the new
                        // quantity from the database.
                        globalVariables.salesLineDatabaseController.addItemInOrder(
                            salesLine,
                            dbHelper.database
                        )

                        notifyItemChanged(insertPosition)
                        // updateAddItem runs first; changeUnitPriceUpdateFunction follows only
                        // when the minimum-quantity price replaced the catalog price above.
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                            if (globalVariables.g_SalesOrderLineCardOrderDetails!!.unitPriceChangeItemAdd){
                                globalVariables
                                    .g_SalesOrderLineCardOrderDetails!!
                                    .changeUnitPriceUpdateFunction()
                            }
                        }

                        isSuccess = true
                    } else {
                        // Builds a summary of the existing lines joined by ' - '. Each entry is
                        // the quantity cut to a whole number, the upper-cased unit, and (FREE) for
                        // free lines: 2.5 box plus 1 free each reads "2 BOX - 1 EACH(FREE)".
                        count = 0
                        receipts = ""
                        var itemUnit: String

                        for (i in itemList.indices) {
                            val sl = itemList[i]
                            count++
                            if (count > 1) {
                                receipts = receipts.plus(" - ")
                            }

                            val freeItemText = if (sl.freeItem) "(FREE)" else ""

                            itemUnit = sl.itemUnit!!.uppercase(Locale.getDefault())

                            val quantityFormatted = sl.quantity!!.toInt().toString()
                            receipts = receipts.plus("$quantityFormatted $itemUnit$freeItemText")
                        }

                        // show() does not wait for an answer, so the extra line is written later,
                        // inside the Yes handler, after this method has returned.
                        alertDialog = globalFunctions
                            .getAlertDialog(
                                "Do you want to continue?",
                                "The item is already added \n $receipts", context
                            )
                        // No only closes the dialog; nothing is written and the row keeps its
                        // stored quantity.
                        alertDialog.setNeutralButton("No") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        // Yes repeats the new-line steps above for the confirmed extra line: date,
                        // minimum-quantity price, amounts, non-discount price and discount. An
                        // exception shows a toast, and the dialog closes either way.
                        alertDialog.setPositiveButton("Yes") { dialogInterface, i ->
                            try {
                                val calendar1 = Calendar.getInstance()
                                calendar1.add(Calendar.DATE, 1)

                                val todayDate1 = calendar1.time
                                val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

                                val currentTime = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)

                                formattedDate = df.format(todayDate1)
                                val orderDate1 = "$formattedDate ${currentTime.format(todayDate1)}"

                                item1 = SalesLineModel.SalesLine()
                                item1.itemNo = catalogLine.itemNo
                                item1.documentNo = docNo
                                item1.itemUnit = catalogLine.selectedUnit

                                if (itemLine!!.lineDiscount == 0.0) {
                                    val price = globalFunctions.getMinQtyPriceControl(dbHelper.database,
                                        catalogLine.itemNo!!,
                                        catalogLine.selectedUnit!!,
                                        customerNo,catalogLine.quantity)
                                    if (price != 0.00){
                                        catalogLine.unitPrice = price
                                        globalVariables.g_SalesOrderLineCardOrderDetails
                                            ?.unitPriceChangeItemAdd = true
                                    }
                                }

                                item1.itemUnitPrice = catalogLine.unitPrice
                                item1.salesPersonCode =
                                    dbHelper.currentUser!!.salesPersonCode
                                item1.timeStamp = ""
                                item1.returnReasonCode = reasonCode
                                item1.quantity = catalogLine.quantity
                                item1.orderDate = orderDate1
                                // The line number is read when Yes is pressed, so a line added
                                // while the dialog was open is already counted.
                                item1.lineNo = globalVariables.salesLineDatabaseController
                                    .getLastLineNo(dbHelper.database, docNo).plus(1000)
                                item1.lineAmount = catalogLine.unitPrice * catalogLine.quantity
                                item1.lineAmountInclVat =
                                    item1.lineAmount!!.plus(item1.lineAmount!! * item.vat / 100)
                                item1.currentStock = item.stockQty
                                item1.lastInvoice = false
                                item1.itemName = item.description

                                val nonDiscountPrice1 = globalFunctions.GetNonDiscountPrice(
                                    dbHelper.database,
                                    item1.itemNo,
                                    item1.itemUnit,
                                    customerNo
                                )!!

                                item1.nonDiscountPrice = nonDiscountPrice1

                                item1.freeItem = catalogLine.freeItem

                                if (item1.itemUnitPrice!! < item1.nonDiscountPrice) {
                                    item1.lineDiscount =
                                        item1.quantity!!.times(item1.nonDiscountPrice - item1.itemUnitPrice!!)
                                    item1.discountPercentValue = catalogLine.lineDiscountPercent
                                } else {
                                    item1.lineDiscount = 0.0
                                    item1.discountPercentValue = 0.0
                                }

                                globalVariables.salesLineDatabaseController.addItemInOrder(
                                    item1,
                                    dbHelper.database
                                )

                                notifyItemChanged(insertPosition)
                                if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                                    globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                                    if (globalVariables.g_SalesOrderLineCardOrderDetails!!.unitPriceChangeItemAdd){
                                        globalVariables
                                            .g_SalesOrderLineCardOrderDetails!!
                                            .changeUnitPriceUpdateFunction()
                                    }
                                }

                                isSuccess = true
                            } catch (e: Exception) {
                                e.stackTrace
                                Toast.makeText(
                                    context,
                                    "Post process unsuccessful.",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }

                            dialogInterface.dismiss()
                        }

                        alertDialog.show()
                    }
                } else {
                    // A matching line with a catalog quantity of exactly 0.0 is deleted and the
                    // open card gets updateDeleteItem. Any other quantity, including a negative
                    // one, updates the line.
                    if (catalogLine?.quantity == 0.0) {
                        globalVariables.salesLineDatabaseController.deleteSelectedLine(
                            itemLine,
                            dbHelper.database
                        )

                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateDeleteItem()
                        }

                        isSuccess = true
                    } else {
                        // Same minimum-quantity price rule as for a new line. It is checked
                        // against the existing line's discount, so a line that already has a
                        // discount keeps the catalog price.
                        if (itemLine!!.lineDiscount == 0.0) {
                            val price = globalFunctions.getMinQtyPriceControl(dbHelper.database,
                                catalogLine!!.itemNo!!,
                                catalogLine.selectedUnit!!,
                                customerNo,catalogLine.quantity)
                            if (price != 0.00){
                                catalogLine.unitPrice = price
                                globalVariables.g_SalesOrderLineCardOrderDetails
                                    ?.unitPriceChangeItemAdd = true
                            }
                        }

                        // The existing line takes the catalog price and quantity. Its stored
                        // non-discount price is reused, not looked up again, for the discount
                        // below.
                        itemLine!!.itemUnitPrice = catalogLine!!.unitPrice
                        itemLine!!.quantity = catalogLine.quantity
                        itemLine!!.lineAmount =
                            itemLine!!.itemUnitPrice!!.times(itemLine!!.quantity!!)
                        itemLine!!.lineAmountInclVat =
                            itemLine!!.lineAmount!!.plus(itemLine!!.lineAmount!! * item.vat / 100)
                        // Recomputed from the non-discount price stored on the line, and never
                        // below zero.
                        itemLine!!.lineDiscount = itemLine!!.quantity!!
                            .times(maxOf(0.0, itemLine!!.nonDiscountPrice - itemLine!!.itemUnitPrice!!))
                        // The percent is copied from the catalog line even when the recomputed
                        // discount is 0.
                        itemLine!!.discountPercentValue = catalogLine.lineDiscountPercent

                        // Writes price, quantity, amounts and discount back to the stored line.
                        globalVariables.salesLineDatabaseController.updateLineQuantity(
                            itemLine,
                            dbHelper.database
                        )

                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                            if (globalVariables.g_SalesOrderLineCardOrderDetails!!.unitPriceChangeItemAdd){
                                globalVariables
                                    .g_SalesOrderLineCardOrderDetails!!
                                    .changeUnitPriceUpdateFunction()
                            }
                        }

                        isSuccess = true
                    }

                    // Redraws the row for both the delete and the update case.
                    notifyItemChanged(insertPosition)
                }
            }
        } catch (e: Exception) {
            Log.d("Error", e.message)
        } finally {
            return isSuccess
        }
    }

    // Adds the catalog line to the sales order as a new line, or updates or deletes the matching existing line.
    fun addItemSalesLineWithLastSales(catalogLine: CatalogLineModel.CatalogLine?,context: Context,reasonCode : String): Boolean {

        try {
            // Same add, update and delete steps as addItemSalesLine, without a minimum-quantity
            // price lookup and without asking when other lines of the item exist. Each path
            // returns its own result, and any exception returns false.
            var item = globalVariables.itemDatabaseController.getItem(catalogLine!!.itemNo!!, dbHelper.database)

            val customer = globalVariables.customerDatabaseController.getCustomer(
                dbHelper.database,
                globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)!!.sellToCustomerNo)
            val company = globalVariables.companyDatabaseController.readData(dbHelper.database)

            // The same three-part alcohol rule as addItemSalesLine. Here the method returns false,
            // which makes addItemWithLastSales restore the previous quantity.
            if(!customer!!.alcoholSalesLicense && item.alcoholItem && company.alcoholSalesControl) {
                Toast.makeText(context,"This customer does not have an alcohol sales license !",Toast.LENGTH_SHORT).show()
                notifyItemChanged(insertPosition)
                return false
            }


            // The line is looked up in the catalog line's selectedUnit. addItemWithLastSales sets
            // that to the last-sale unit before calling.
            var salesLine =globalVariables.salesLineDatabaseController.getLine(dbHelper.database,docNo,catalogLine.itemNo!!,catalogLine.selectedUnit!!,catalogLine.freeItem)!!

            if(salesLine.itemNo!=null){

                // Both deleting and updating fall through to the row refresh and the true return
                // at the end of the method.
                if(catalogLine.quantity == 0.0){
                    globalVariables.salesLineDatabaseController.deleteSelectedLine(salesLine,dbHelper.database)
                    if(globalVariables.g_SalesOrderLineCardOrderDetails!=null)
                        globalVariables.g_SalesOrderLineCardOrderDetails!!.updateDeleteItem()
                }
                else{
                    // The catalog price replaces the stored price before the amounts are
                    // recomputed.
                    salesLine.itemUnitPrice = catalogLine.unitPrice
                    salesLine.quantity = catalogLine.quantity
                    salesLine.lineAmount = salesLine.itemUnitPrice!! * salesLine.quantity!!
                    salesLine.lineAmountInclVat = salesLine.lineAmount!! + (salesLine.lineAmount!! * item.vat/100)

                    // For example, quantity 3 with a non-discount price of 10 and a unit price of
                    // 8 gives a line discount of 6. A unit price above the non-discount price
                    // gives zero.
                    salesLine.lineDiscount = salesLine.quantity!! * maxOf(0.0, salesLine.nonDiscountPrice-salesLine.itemUnitPrice!!)
                    salesLine.discountPercentValue = catalogLine.lineDiscountPercent

                    // Only updateAddItem is called after an update; changeUnitPriceUpdateFunction
                    // is not.
                    globalVariables.salesLineDatabaseController.updateLineQuantity(salesLine,dbHelper.database)
                    if(globalVariables.g_SalesOrderLineCardOrderDetails!=null) {
                        globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()

                    }
                }
            } else {

                // Lines of this item on the order in any unit or free flag. Either branch below
                // adds a new line; they differ only in the line card calls and the error handling.
                var checkInSalesOrder = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database,docNo,catalogLine.itemNo!!)


                if(checkInSalesOrder.size == 0){

                    // Same one-day-ahead order date as in addItemSalesLine; Calendar.DAY_OF_MONTH
                    // and Calendar.DATE are the same field.
                    val c = Calendar.getInstance()
                    c.add(Calendar.DAY_OF_MONTH, 1)
                    val currentDate = c.time

                    val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                    val tf = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                    val formattedDate = df.format(currentDate) + " " + tf.format(currentDate)

                    var salesItem = SalesLineModel.SalesLine()

                    salesItem.itemNo = catalogLine.itemNo
                    salesItem.documentNo = docNo
                    salesItem.itemUnit = catalogLine.selectedUnit
                    salesItem.itemUnitPrice = catalogLine.unitPrice
                    salesItem.salesPersonCode = dbHelper.currentUser!!.salesPersonCode
                    salesItem.timeStamp = ""
                    salesItem.returnReasonCode = reasonCode
                    salesItem.quantity = catalogLine.quantity
                    salesItem.orderDate = formattedDate
                    salesItem.lineNo = globalVariables.salesLineDatabaseController.getLastLineNo(dbHelper.database, docNo) + 1000.0
                    salesItem.lineAmount = catalogLine.unitPrice *  catalogLine.quantity
                    salesItem.lineAmountInclVat = salesItem.lineAmount!! + (salesItem.lineAmount!! * item.vat/100)
                    salesItem.currentStock = item.stockQty
                    salesItem.lastInvoice = false
                    salesItem.itemName = item.description
                    salesItem.nonDiscountPrice = globalFunctions.GetNonDiscountPrice(dbHelper.database, salesItem.itemNo, salesItem.itemUnit, customerNo)!!
                    salesItem.freeItem = catalogLine.freeItem

                    // For example, non-discount 3.00, price 2.40 and quantity 5 give a discount of
                    // 3.00; otherwise the discount and percent are 0.
                    if(salesItem.itemUnitPrice!! < salesItem.nonDiscountPrice) {
                        salesItem.lineDiscount = salesItem.quantity!! * (salesItem.nonDiscountPrice-salesItem.itemUnitPrice!!)
                        salesItem.discountPercentValue = catalogLine.lineDiscountPercent
                    }
                    else {
                        salesItem.lineDiscount = 0.0
                        salesItem.discountPercentValue = 0.0

                    }


                    globalVariables.salesLineDatabaseController.addItemInOrder(salesItem,dbHelper.database)

                    // The row is redrawn right after the write so setData shows the new quantity.
                    notifyItemChanged(insertPosition)

                    // This branch calls only updateAddItem; changeUnitPriceUpdateFunction runs
                    // only in the branch where other lines of the item already exist.
                    if(globalVariables.g_SalesOrderLineCardOrderDetails!=null) {
                        globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                    }
                    return true
                }else{
                    // Adds a further line for an item that is already on the order in another unit
                    // or free flag. A failure here shows a toast and returns false instead of
                    // reaching the outer catch.
                    try {

                        val c = Calendar.getInstance()
                        c.add(Calendar.DAY_OF_MONTH, 1)
                        val currentDate = c.time

                        val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        val tf = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                        val formattedDate = df.format(currentDate) + " " + tf.format(currentDate)

                        var salesItem = SalesLineModel.SalesLine()

                        salesItem.itemNo = catalogLine.itemNo
                        salesItem.documentNo = docNo
                        salesItem.itemUnit = catalogLine.selectedUnit
                        salesItem.itemUnitPrice = catalogLine.unitPrice
                        salesItem.salesPersonCode = dbHelper.currentUser!!.salesPersonCode
                        salesItem.timeStamp = ""
                        salesItem.returnReasonCode = reasonCode
                        salesItem.quantity = catalogLine.quantity
                        salesItem.orderDate = formattedDate
                        salesItem.lineNo = globalVariables.salesLineDatabaseController.getLastLineNo(dbHelper.database, docNo) + 1000.0
                        salesItem.lineAmount = catalogLine.unitPrice *  catalogLine.quantity
                        salesItem.lineAmountInclVat = salesItem.lineAmount!! + (salesItem.lineAmount!! * item.vat/100)
                        salesItem.currentStock = item.stockQty
                        salesItem.lastInvoice = false
                        salesItem.itemName = item.description
                        salesItem.nonDiscountPrice = globalFunctions.GetNonDiscountPrice(dbHelper.database, salesItem.itemNo, salesItem.itemUnit, customerNo)!!
                        salesItem.freeItem = catalogLine.freeItem

                        if(salesItem.itemUnitPrice!! < salesItem.nonDiscountPrice) {
                            salesItem.lineDiscount = salesItem.quantity!! * (salesItem.nonDiscountPrice-salesItem.itemUnitPrice!!)
                            salesItem.discountPercentValue = catalogLine.lineDiscountPercent
                        }
                        else {
                            salesItem.lineDiscount = 0.0
                            salesItem.discountPercentValue = 0.0

                        }


                        globalVariables.salesLineDatabaseController.addItemInOrder(salesItem,dbHelper.database)

                        notifyItemChanged(insertPosition)

                        // After updateAddItem, changeUnitPriceUpdateFunction runs if the card's
                        // unitPriceChangeItemAdd flag is set; this method itself never sets that
                        // flag.
                        if(globalVariables.g_SalesOrderLineCardOrderDetails!=null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                            if(globalVariables.g_SalesOrderLineCardOrderDetails!!.unitPriceChangeItemAdd)
                                globalVariables.g_SalesOrderLineCardOrderDetails!!.changeUnitPriceUpdateFunction()
                        }
                        return true

                    }catch (e: Exception){
                        e.stackTrace
                        Toast.makeText(context,"Post process unsuccessful.",Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
            }

        }catch (e: Exception){
            // Any failure before the add, such as a null order or customer, returns false so the
            // caller restores its quantity.
            Log.d("Error",e.message.toString())
            return false
        }

        // Reached only after an update or a delete of an existing line; new-line paths have
        // already returned.
        try {
            notifyItemChanged(insertPosition)
        }catch (e: Exception){
            Log.d("Error",e.message.toString())
        }


        return true
    }

    /**
     * Adds, updates or deletes the free-item line for the catalog line, with an empty return
     * reason and no result value. The open line card is told the new free quantity through
     * updateFreeItem. After a successful change the catalog row is not redrawn here.
     */
    fun addFreeItemSalesLine(catalogLine: CatalogLineModel.CatalogLine?, context: Context) {
        try {
            val item = globalVariables.itemDatabaseController
                .getItem(catalogLine!!.itemNo!!, dbHelper.database)
            val order = globalVariables.salesHeaderDatabaseController
                .getOrder(dbHelper.database, docNo)!!
            val currentCustomer = globalVariables.customerDatabaseController
                .getCustomer(dbHelper.database, order.sellToCustomerNo)!!
            val company = globalVariables.companyDatabaseController
                .readData(dbHelper.database)

            //check whether customer has alcohol sales license
            //if company control is enabled
            val alcoholSalesLicense = currentCustomer.alcoholSalesLicense
            // The same three-part alcohol rule as the other add methods; the row is redrawn and
            // nothing is written.
            if (!alcoholSalesLicense && item.alcoholItem && company.alcoholSalesControl) {
                Toast.makeText(
                    context,
                    "This customer does not have an alcohol sales license !",
                    Toast.LENGTH_SHORT
                ).show()
                notifyItemChanged(insertPosition)
            } else {
                // The free flag comes from the catalog line, so a line card copy with freeItem
                // true matches the free line only.
                val salesLine = globalVariables.salesLineDatabaseController.getLine(
                    dbHelper.database, docNo, catalogLine.itemNo!!,
                    catalogLine.selectedUnit!!, catalogLine.freeItem
                )!!

                //if the line does not exist
                if (salesLine.itemNo == null) {
                    // All lines of the item in any unit or free flag; with none, the free line is
                    // added directly.
                    val items: ArrayList<SalesLineModel.SalesLine> = globalVariables
                        .salesLineDatabaseController.getItemLines(
                            dbHelper.database, docNo, catalogLine.itemNo!!
                        )

                    //if there are no lines
                    if (items.size == 0) {
                        // One-day-ahead order date, built the same way as in addItemSalesLine.
                        val df: SimpleDateFormat =
                            SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        val df2: SimpleDateFormat =
                            SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.DATE, 1)
                        val date = cal.time
                        val DateToStr = df.format(date) + " " + df2.format(date)

                        //creating new line
                        //add catalog item in sales order
                        val newLine = SalesLineModel.SalesLine()
                        newLine.itemNo = catalogLine.itemNo
                        newLine.documentNo = docNo
                        newLine.itemUnit = catalogLine.selectedUnit
                        newLine.itemUnitPrice = catalogLine.unitPrice
                        newLine.salesPersonCode = dbHelper.currentUser!!.salesPersonCode
                        newLine.timeStamp = ""
                        newLine.returnReasonCode = ""
                        newLine.quantity = catalogLine.quantity.toDouble()
                        newLine.orderDate = DateToStr
                        newLine.lineNo =
                            globalVariables.salesLineDatabaseController.getLastLineNo(
                                dbHelper.database, docNo
                            ) + 1000
                        newLine.lineAmount =
                            (catalogLine.unitPrice * catalogLine.quantity).toDouble()
                        newLine.lineAmountInclVat =
                            newLine.lineAmount!! + newLine.lineAmount!! * item.vat / 100
                        newLine.currentStock = item.stockQty
                        newLine.lastInvoice = false
                        newLine.itemName = item.description
                        newLine.nonDiscountPrice =
                            globalFunctions.GetNonDiscountPrice(
                                dbHelper.database, newLine.itemNo,
                                newLine.itemUnit, customerNo
                            )!!
                        newLine.freeItem = catalogLine.freeItem
                        //if selling price is less than suggested price
                        if (newLine.itemUnitPrice!! < newLine.nonDiscountPrice) {
                            newLine.lineDiscount =
                                newLine.quantity!! * (newLine.nonDiscountPrice - newLine.itemUnitPrice!!)
                            newLine.discountPercentValue = catalogLine.lineDiscountPercent
                        } else {
                            newLine.lineDiscount = 0.0
                            newLine.discountPercentValue = 0.0
                        }

                        //add new line in the database
                        globalVariables.salesLineDatabaseController.addItemInOrder(
                            newLine,
                            dbHelper.database
                        )
                        // The card receives the quantity of the line just written.
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                newLine.quantity!!
                            )
                        }
                    } else {
                        //if line already exist, ask user for same item but a separate line
                        var j = 0
                        // Same summary text as in addItemSalesLine, built inline: j counts the
                        // lines, and ' - ' is placed before every entry after the first.
                        var lineToShow = ""
                        var isMultipleItem = ""
                        for (v in items) {
                            isMultipleItem = if (++j > 1) " - " else ""
                            val freeItem = if (v!!.freeItem) "(FREE)" else ""
                            lineToShow = ((lineToShow + isMultipleItem + v.quantity!!.toInt()) + " "
                                    + v.itemUnit!!.uppercase(Locale.getDefault())) + freeItem
                        }
                        val dialog = globalFunctions.getAlertDialog(
                            "Do you want to continue?",
                            "The item is already added \n $lineToShow", context
                        )

                        //if negative response, then revert back to old quantity
                        dialog.setNeutralButton(
                            "No"
                        ) { dialog, which ->
                            if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                                // On No, the card is told the catalog quantity minus one, so a
                                // catalog quantity of 3 reports 2; nothing is written.
                                globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                    catalogLine.quantity - 1
                                )
                            }
                            dialog.dismiss()
                        }

                        //if user wants multiple same item with separate lines
                        dialog.setPositiveButton(
                            "Yes"
                        ) { dialog, which ->
                            try {
                                // Yes builds and writes a further free line with the same steps as
                                // the direct add above, then reports its quantity to the card.
                                val df: SimpleDateFormat =
                                    SimpleDateFormat(
                                        "dd/MM/yyyy",
                                        Locale.ENGLISH
                                    )
                                val df2: SimpleDateFormat =
                                    SimpleDateFormat(
                                        "HH:mm:ss",
                                        Locale.ENGLISH
                                    )
                                val cal = Calendar.getInstance()
                                cal.add(Calendar.DATE, 1)
                                val date = cal.time
                                val DateToStr =
                                    df.format(date) + " " + df2.format(date)

                                //create new line
                                //add catalog product in sales order
                                val newLine = SalesLineModel.SalesLine()
                                newLine.itemNo = catalogLine.itemNo
                                newLine.documentNo = docNo
                                newLine.itemUnit = catalogLine.selectedUnit
                                newLine.itemUnitPrice = catalogLine.unitPrice
                                newLine.salesPersonCode =
                                    dbHelper.currentUser!!.salesPersonCode
                                newLine.timeStamp = ""
                                newLine.returnReasonCode = ""
                                newLine.quantity = catalogLine.quantity.toDouble()
                                newLine.orderDate = DateToStr
                                newLine.lineNo =
                                    globalVariables.salesLineDatabaseController.getLastLineNo(
                                        dbHelper.database, docNo
                                    ) + 1000
                                newLine.lineAmount =
                                    (catalogLine.unitPrice * catalogLine.quantity).toDouble()
                                newLine.lineAmountInclVat =
                                    newLine.lineAmount!! + newLine.lineAmount!! * item.vat / 100
                                newLine.currentStock = item.stockQty
                                newLine.lastInvoice = false
                                newLine.itemName = item.description
                                newLine.nonDiscountPrice =
                                    globalFunctions.GetNonDiscountPrice(
                                        dbHelper.database,
                                        newLine.itemNo,
                                        newLine.itemUnit,
                                        customerNo
                                    )!!
                                newLine.freeItem = catalogLine.freeItem
                                //if selling price is less than suggested price
                                if (newLine.itemUnitPrice!! < newLine.nonDiscountPrice) {
                                    newLine.lineDiscount =
                                        newLine.quantity!! * (newLine.nonDiscountPrice - newLine.itemUnitPrice!!)
                                    newLine.discountPercentValue =
                                        catalogLine.lineDiscountPercent
                                } else {
                                    newLine.lineDiscount = 0.0
                                    newLine.discountPercentValue = 0.0
                                }

                                //add new line in the database
                                globalVariables.salesLineDatabaseController.addItemInOrder(
                                    newLine,
                                    dbHelper.database
                                )
                                if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                                    globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                        newLine.quantity!!
                                    )
                                }
                            } catch (ex: Exception) {
                                ex.stackTrace
                                Toast.makeText(
                                    context,
                                    "Post process unsuccessful.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                } else {
                    //if user enter zero, delete the existing line
                    if (catalogLine.quantity == 0.0) {
                        // After the delete, the card is told the deleted line's stored quantity,
                        // not zero.
                        globalVariables.salesLineDatabaseController.deleteSelectedLine(
                            salesLine,
                            dbHelper.database
                        )
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                salesLine.quantity!!
                            )
                        }
                    } else {
                        //otherwise update the existing line
                        salesLine.quantity = catalogLine.quantity.toDouble()
                        // Unlike the other update paths, the stored unit price is kept; only
                        // quantity, amounts and discount change.
                        salesLine.lineAmount =
                            (salesLine.itemUnitPrice!! * salesLine.quantity!!)
                        salesLine.lineAmountInclVat =
                            salesLine.lineAmount!! + salesLine.lineAmount!! * item.vat / 100

                        // Recomputed from the stored non-discount and unit prices and floored at
                        // 0: non-discount 4.00, price 3.50 and quantity 2 give 1.00.
                        salesLine.lineDiscount =
                            salesLine.quantity!! * maxOf(0.0, salesLine.nonDiscountPrice - salesLine.itemUnitPrice!!)
                        salesLine.discountPercentValue = catalogLine.lineDiscountPercent

                        globalVariables.salesLineDatabaseController.updateLineQuantity(
                            salesLine,
                            dbHelper.database
                        )
                        // The card receives the updated quantity.
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                salesLine.quantity!!
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any failure, including a null line or order, is only logged; nothing is returned.
            Log.d("Error", ex.message.toString())
        }
    }

    /**
     * Sets the unit on an item's catalog line and redraws its row. The line is found in the shared
     * buffer list by item number, and its position in allCatalogModel, so both lists must hold the
     * same objects for the right row to redraw.
     */
    fun changeCatalogLineUnit(itemNo: String, unitOfMeasureCode: String) {
        try {
            // The !! inside the predicate throws on a null entry or item number, and !! on the
            // result throws when no line matches; both are printed.
            val catalogLine = globalVariables.g_BufferCatalogList!!.find { it!!.itemNo!! == itemNo }
            val modelPosition = allCatalogModel.indexOf(catalogLine!!)
            catalogLine.selectedUnit = (unitOfMeasureCode)
            notifyItemChanged(modelPosition)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Given an empty ArrayList by the init block further down.
     */
    private var filteredCatalogModel: MutableList<CatalogLineModel.CatalogLine>

    /**
     * The view's tag must hold the row's adapter position as an Int. The row is read from the
     * current allCatalogModel list, and the card always opens as a free item.
     */
    private var itemListener = View.OnClickListener {

        try {
            // The tag must be an Int row index; any other tag throws a ClassCastException, which
            // is printed.
            val adapterPosition = (it.tag as Int)
            changeLinecardProduct(allCatalogModel[adapterPosition].itemNo!!,allCatalogModel[adapterPosition].selectedUnit!!,true)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

    }

    /**
     * Opens the line card for an item, or, when salesLineDeletedItemControl returns false, offers
     * to delete that item's order line. Opening happens only while openOrderLineCard is false, and
     * it sets the flag to true before the card starts.
     */
    fun changeLinecardProduct(itemNo:String,unitOfMeasureCode:String,freeItem:Boolean){

        try {
            if(globalFunctions.salesLineDeletedItemControl(itemNo,unitOfMeasureCode)){
                // Matched by item number in the shared buffer; no match makes the !! on line
                // throw, and the exception is printed.
                val line: CatalogLineModel.CatalogLine? = globalVariables.g_BufferCatalogList!!.find { model -> model!!.itemNo!! == itemNo }
                if (freeItem) {
                    // free item, open line card
                    if (!globalVariables.openOrderLineCard) {
                        globalVariables.openOrderLineCard = true
                        // A free item gets a new CatalogLine, so the row's own line keeps its unit
                        // and quantity. Only the fields below are filled, so this copy has no last
                        // sales.
                        val freeLine = CatalogLineModel.CatalogLine()
                        freeLine.itemNo = line!!.itemNo
                        freeLine.selectedUnit = unitOfMeasureCode
                        freeLine.freeItem = freeItem
                        freeLine.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(freeLine.itemNo!!,dbHelper.database)
                        freeLine.unitPrice = globalFunctions.GetBestPrice(dbHelper.database, freeLine.itemNo, freeLine.selectedUnit!!, customerNo,docNo,freeLine.freeItem)!!
                        // Quantity and discount are read for the free line of this unit, so the
                        // card starts from what is already on the order.
                        freeLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database, docNo, freeLine.itemNo!!, freeLine.selectedUnit!!,freeItem)
                        freeLine.description = line.description
                        freeLine.vat = line.vat
                        freeLine.packSize = line.packSize
                        freeLine.unitSize = line.unitSize
                        freeLine.stockQty = line.stockQty
                        freeLine.lineDiscount = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, docNo, freeLine.itemNo!!, freeLine.selectedUnit!!,freeItem)
                        val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                        intent.putExtra("calculatorControl", "")
                        cardCatalogLine = freeLine
                        // The row's position in allCatalogModel; indexOf returns -1 when the
                        // buffer line is not in that list.
                        insertPosition = allCatalogModel.indexOf(line)
                        context.startActivity(intent)
                    }
                } else {
                    // normal item, open line card
                    if (!globalVariables.openOrderLineCard) {
                        globalVariables.openOrderLineCard = true
                        // The normal path changes the row's own line, so its new unit stays
                        // selected the next time the row is bound.
                        line!!.selectedUnit = unitOfMeasureCode
                        line.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem )
                        line.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(line.itemNo!!, dbHelper.database)
                        // The best price is read for the newly chosen unit, after selectedUnit is
                        // changed above.
                        line.unitPrice = globalFunctions.GetBestPrice(dbHelper.database, line.itemNo, line.selectedUnit!!, customerNo, docNo,line.freeItem)!!
                        line.lastSales = globalVariables.lastSalesDatabaseController.getItemLastSales(line.itemNo,customerNo, dbHelper.database)
                        line.lineDiscount = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, docNo, line.itemNo!!, line.selectedUnit!!,freeItem)
                        val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                        intent.putExtra("calculatorControl", "")
                        cardCatalogLine = line
                        insertPosition = allCatalogModel.indexOf(line)
                        context.startActivity(intent)
                    }
                }
            }
            else {

                // The existing order line for this item, unit and free flag, whose itemName is
                // shown in the dialog.
                val salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database, docNo, itemNo,unitOfMeasureCode,freeItem)

                        val mAlertDialogBuilder: AlertDialog.Builder
                        // The dialog is hosted by the order lines screen when it is open,
                        // otherwise by the catalog activity.
                        if (globalVariables.g_SalesOrderLinesActivity != null) {
                            mAlertDialogBuilder = globalFunctions.getAlertDialog(
                                salesLine!!.itemName + "(" + unitOfMeasureCode + ") This item in the item table is no more.\nNot available.Do you want to delete?",
                                "Missing Info !",globalVariables.g_SalesOrderLinesActivity!!)
                        } else
                            mAlertDialogBuilder = globalFunctions.getAlertDialog(
                                salesLine!!.itemName + "(" + unitOfMeasureCode + ") This item in the item table is no more.\nNot available.Do you want to delete?",
                                "Missing Info !",context)
                        // YES deletes the line and, if the order lines screen is open, refreshes
                        // its list; a failure is only printed and the dialog stays open.
                        mAlertDialogBuilder.setPositiveButton("YES") { di, _ ->
                            try {
                                globalVariables.salesLineDatabaseController.deleteSelectedLine(salesLine, dbHelper.database)

                                if (globalVariables.g_SalesOrderLinesActivity != null) {
                                    globalVariables.g_SalesOrderLinesActivity!!.updateList()
                                }

                                di.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        mAlertDialogBuilder.setNeutralButton("No") { di, _ -> di.dismiss() }
                        // Only a button can close the dialog; a back press or an outside tap does
                        // not.
                        mAlertDialogBuilder.setCancelable(false)
                        mAlertDialogBuilder.show()
                    }

        }
        catch (ne:Exception){
            ne.printStackTrace()
        }
    }

    /**
     * Rebinds every row, so each runs setData's database reads again.
     */
    fun updateAdapter() {
        notifyDataSetChanged()
    }


    /**
     * Refreshes an item's catalog line and opens the line card on it, then scrolls the catalog to
     * the row. When a card is already open, the open card screen gets onBackPressed first and a
     * new card is started without setting the flag again.
     */
    fun openProductCard(itemNo: String,unitOfMeasureCode: String) {

        try {
            if (!globalVariables.openOrderLineCard) {
                globalVariables.openOrderLineCard = true
                // The row is matched by item number in the shared buffer; no match leaves line
                // null, and the !! below throws and is printed.
                val line = globalVariables.g_BufferCatalogList!!.firstOrNull {it!!.itemNo == itemNo}
                // The index comes from context.data, not allCatalogModel, and is -1 when the line
                // is not there.
                val index = context.data.indexOf(line)
                line!!.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem )
                line.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(line.itemNo!!, dbHelper.database)

                // If the requested unit is not one of the item's units, the first unit is used; a
                // request for BOX on an item with units EACH and PACK selects EACH. An empty unit
                // list makes first() throw.
                val uom = line.unitList?.firstOrNull {unit -> unit!!.unit == unitOfMeasureCode}
                if(uom==null)
                    line.selectedUnit = line.unitList?.first()?.unit
                else {
                    line.selectedUnit = unitOfMeasureCode
                }


                line.unitPrice = globalFunctions.GetBestPrice(dbHelper.database, line.itemNo, line.selectedUnit!!, customerNo, docNo, line.freeItem)!!
                line.lastSales = globalVariables.lastSalesDatabaseController.getItemLastSales(line.itemNo,customerNo, dbHelper.database)
                line.lineDiscount = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem)
                val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                intent.putExtra("calculatorControl", "")
                this.cardCatalogLine = line
                context.startActivity(intent)
                // The card is started before the scroll. insertPosition and the scroll change only
                // when the line was found in context.data.
                if (index >=0) {
                    insertPosition = index
                    context.changeScroll(index)
                }
            }
            else {
                // This branch sets the requested unit without checking it against the item's
                // units.
                globalVariables.g_SalesOrderCardActivity?.onBackPressed()
                val line: CatalogLineModel.CatalogLine? = globalVariables.g_BufferCatalogList!!.find { model -> model!!.itemNo == itemNo }
                val index = context.data.indexOf(line)
                line!!.selectedUnit = unitOfMeasureCode
                line.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem )
                line.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(line.itemNo!!, dbHelper.database)
                line.unitPrice = globalFunctions.GetBestPrice(dbHelper.database, line.itemNo, line.selectedUnit!!, customerNo, docNo, line.freeItem)!!
                line.lastSales = globalVariables.lastSalesDatabaseController.getItemLastSales(line.itemNo,customerNo, dbHelper.database)
                line.lineDiscount = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem)
                val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                intent.putExtra("calculatorControl", "")

                this.cardCatalogLine = line
                context.startActivity(intent)
                if (index >=0) {
                    insertPosition = index
                    context.changeScroll(index)
                }

            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }

    }

    init {
        this.filteredCatalogModel = ArrayList()
    }

    /**
     * Replaces the bound list and rebinds every row; myFilter and filtercatalogLines keep their
     * earlier lists.
     */
    fun updateList(list: List<CatalogLineModel.CatalogLine>) {
        allCatalogModel = list
        notifyDataSetChanged()
    }

    /**
     * Redraws the row last opened in the card; setData then reads its quantity and price back from
     * the database.
     */
    fun updateClosedCardProduct( ){
        notifyItemChanged(insertPosition)
    }

    /**
     * Adds the catalog line to the order using its last sales unit and price, after the
     * discount, alcohol licence and minimum selling price checks. When the item is already
     * on the order in another unit, the user is asked to confirm first.
     */
    fun addItemWithLastSales(order: SalesHeaderModel.SalesHeader?,
                             catalogLine: CatalogLineModel.CatalogLine?,
                             textViewQuantity: TextView,
                             textViewUnitPrice: TextView,
                             recylerView: RecyclerView,
                             cLSalesCatalogLineRowLastSales: ConstraintLayout) {
        try {
            var unitPrice = 0.0
            val salesLine : SalesLineModel.SalesLine
            //ürünü bul
            val item = globalVariables.itemDatabaseController.getItem(catalogLine!!.itemNo!!,dbHelper.database)
            // Same unit as the last sale: compare against the line's own price, otherwise look up the best price for the last sales unit
            if(catalogLine.selectedUnit == catalogLine.lastSales!!.salesUnit){
                unitPrice = catalogLine.unitPrice
            }else
            {
                unitPrice = globalFunctions.GetBestPrice(dbHelper.database,
                        catalogLine.itemNo,
                        catalogLine.lastSales!!.salesUnit,
                        customerNo,docNo,catalogLine.freeItem)!!
            }
            // For a discount-blocked item, a last-sale price below the reference price stops the
            // add and asks the catalog screen to open its discount alert. With a reference price
            // of 5.00, a last price of 4.80 stops, and 5.00 or more goes on.
            if (item.discountBlocked){

                if(catalogLine.lastSalesPrice < unitPrice) {
                    //ürün eklenemez discount alert i acmasi gerekiyor
                    if(globalVariables.g_SalesOrderCatalogActivity != null) globalVariables.g_SalesOrderCatalogActivity!!.openDiscountAlert()
                    return
                }
            }
            // Alcohol items need a licensed customer when the company enforces alcohol sales control
            val customer : CustomerModel.Customer = globalVariables.customerDatabaseController.getCustomer(dbHelper.database,order!!.sellToCustomerNo)!!
            // The company record supplies the alcohol sales control switch.
            val company : CompanyModel.Company = globalVariables.companyDatabaseController.readData(dbHelper.database)
            val itemForAlcohol = globalVariables.itemDatabaseController.getItem(catalogLine.itemNo!!,dbHelper.database)
            if (!customer.alcoholSalesLicense && itemForAlcohol.alcoholItem && company.alcoholSalesControl){
                Toast.makeText(context,"This customer does not have an alcohol sales license !",Toast.LENGTH_SHORT).show()
                notifyItemChanged(insertPosition)
                return
            }

            // Without a signed-in user the method returns here silently, after the discount and
            // alcohol checks have passed.
            val currentUser = dbHelper.currentUser ?: return
            if (currentUser.checkMinSellingForLP) {
                //check MinSelling
                val item = globalVariables.itemDatabaseController.getItem(catalogLine.itemNo!!, dbHelper.database)
                // The item's minimum selling price is multiplied by the last-sale unit's quantity
                // per unit: 1.20 with 12 per unit gives 14.40.
                val minSellingPrice = item.minimumSellingPrice * globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(item.itemNo!!, catalogLine.lastSales!!.salesUnit!!, dbHelper.database)
                // A zero minimum skips the check.
                if (minSellingPrice != 0.0) {
                    // Only a strictly lower last-sale price is refused: against 14.40, a price of
                    // 14.00 shows the OK-only alert and stops, and 14.40 itself is accepted.
                    if (minSellingPrice > catalogLine.lastSalesPrice) {
                        val alertDialog: AlertDialog.Builder
                        if (globalVariables.g_SalesOrderCardActivity != null) {
                            alertDialog = globalFunctions.getAlertDialog("Amount cannot be lower than the \n Minimum Selling Price(£${extensionFunctions.strPrice(minSellingPrice)})", "Amount Error", globalVariables.g_SalesOrderCardActivity!!)
                        } else {
                            alertDialog = globalFunctions.getAlertDialog("Amount cannot be lower than the \n Minimum Selling Price(£${extensionFunctions.strPrice(minSellingPrice)})", "Amount Error", context)
                        }
                        alertDialog.setNeutralButton("OK", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                        alertDialog.show()
                        return
                    }
                }
            }



            // The line is looked up in the last-sale unit, not in the row's selected unit.
            salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,order.documentNo!!,catalogLine.itemNo!!,catalogLine.lastSales!!.salesUnit!!,catalogLine.freeItem)!!
            if (salesLine.itemNo == null){
                val salesLines = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database, order.documentNo!! , catalogLine.itemNo!!)
                // Other lines of the item exist in another unit or free flag, so the user confirms
                // before a further line is added.
                if(salesLines.size > 0){
                    var strSalesLines  = ""
                    var i = 0
                    var divChar = ""
                    var ifThingsText = ""
                    for (item in salesLines) {
                        i++
                        if(i > 1){
                            divChar = " - "
                        }
                        ifThingsText = (if(item.freeItem) "(FREE)" else "")

                        // Same summary format as in addItemSalesLine: whole-number quantity,
                        // upper-cased unit, (FREE) for free lines, joined by ' - '.
                        strSalesLines += "$divChar${item.quantity!!.toInt()} ${item.itemUnit!!.toUpperCase()}$ifThingsText"
                    }

                    val msgAlert: String = "Do you want to continue?"
                    val msgTitle: String = "The item is already added \n $strSalesLines"
                    val ad: AlertDialog.Builder = globalFunctions.getAlertDialog(msgAlert, msgTitle, context)
                    // No cancels the dialog; the catalog line is left as it was.
                    ad.setNeutralButton("No", DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
                    ad.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
                        //unitı degistir
                        catalogLine.unitPrice = extensionFunctions.strPrice(catalogLine.lastSalesPrice).toDouble()
                        catalogLine.selectedUnit = catalogLine.lastSales!!.salesUnit
                        val previousQty = catalogLine.quantity
                        // The new quantity is the order's current quantity in the last-sale unit
                        // plus one, so 2 already on the order gives 3.
                        catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database , order.documentNo!!  , catalogLine.itemNo!! , catalogLine.selectedUnit!!, catalogLine.freeItem) + 1
                        // On success, the row switches to the last-sale unit and the quantity,
                        // price and unit list shake. On failure, the previous quantity is put back
                        // on the catalog line.
                        if(addItemSalesLineWithLastSales(catalogLine, context, "")){
                            changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                            textViewQuantity.startAnimation(animShake)
                            textViewUnitPrice.startAnimation(animShake)
                            recylerView.startAnimation(globalFunctions.shakeCircle()) //circular animation
                        }else{
                            catalogLine.quantity = previousQty
                        }
                        // The last-sales panel shakes and the click sound plays whether or not the
                        // add succeeded.
                        val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                        cLSalesCatalogLineRowLastSales.startAnimation(animShake)
                        player.playForCalculator(context, R.raw.multimedia_click)

                    })
                    ad.show()
                }else{
                    //unitı degistir
                    catalogLine.unitPrice = extensionFunctions.strPrice(catalogLine.lastSalesPrice).toDouble()
                    // Same steps without confirmation, because no line of this item exists yet.
                    catalogLine.selectedUnit = catalogLine.lastSales!!.salesUnit
                    val previousQty = catalogLine.quantity

                    // Order quantity in the last-sale unit plus one; with no line yet this gives 1
                    // if getLineQuantity reports 0.
                    catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database , order.documentNo!!  , catalogLine.itemNo!! , catalogLine.selectedUnit!!, catalogLine.freeItem) + 1
                    if(addItemSalesLineWithLastSales(catalogLine, context, "")){
                        changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                        val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                        textViewQuantity.startAnimation(animShake)
                        textViewUnitPrice.startAnimation(animShake)
                        recylerView.startAnimation(globalFunctions.shakeCircle()) //circular animation
                    }else{
                        catalogLine.quantity = previousQty
                    }
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    cLSalesCatalogLineRowLastSales.startAnimation(animShake)
                    player.playForCalculator(context, R.raw.multimedia_click)

                }
            }else{

                //unitı degistir
                catalogLine.unitPrice = extensionFunctions.strPrice(catalogLine.lastSalesPrice).toDouble()
                // A line in the last-sale unit already exists, so the add updates it to one more
                // than its current quantity.
                catalogLine.selectedUnit = catalogLine.lastSales!!.salesUnit
                val previousQty = catalogLine.quantity
                catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database , order.documentNo!!  , catalogLine.itemNo!! , catalogLine.selectedUnit!!, catalogLine.freeItem) + 1
                if(addItemSalesLineWithLastSales(catalogLine, context, "")){
                    changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    textViewQuantity.startAnimation(animShake)
                    textViewUnitPrice.startAnimation(animShake)
                    recylerView.startAnimation(globalFunctions.shakeCircle()) //circular animation
                }else{
                    catalogLine.quantity = previousQty
                }
                val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                cLSalesCatalogLineRowLastSales.startAnimation(animShake)
                player.playForCalculator(context, R.raw.multimedia_click)
            }

        } catch (ex: Exception) {
            // Any failure, including a null order or last sale, is shown to the user as a toast
            // with the exception message.
            Toast.makeText(context,ex.message,Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Replaces the bound list without notifying, so the grid changes only on the next notify call,
     * such as updateAdapter or updateList.
     */
    fun setFilter(arrayList: ArrayList<CatalogLineModel.CatalogLine>) {
        allCatalogModel = arrayList
    }

    /**
     * Hands out the filter built in init.
     */
    override fun getFilter(): Filter? {
        return myFilter as Filter?
    }

    // Holds the views of one catalog line row
    inner class CatalogLineViewHolder(catalogLineRow: View, height: Int, width: Int) :
        RecyclerView.ViewHolder(catalogLineRow) {

        lateinit var layout: ConstraintLayout
        /**
         * Maximum row height and width from onCreateViewHolder; a width of 0 means setData sets no
         * width limit.
         */
        val height: Int = height
        val width: Int = width

        lateinit var currentCatalogLineRow: ConstraintLayout
        lateinit var textViewDescription: TextView
        lateinit var textViewQuantity: TextView
        lateinit var textViewUnitPrice: TextView
        lateinit var textViewSize : TextView
        lateinit var buttonMinus: Button
        lateinit var buttonPlus: Button
        lateinit var imageViewItem: ImageView
        /**
         * The item's units are shown in this nested list through fillCatalogUnitList in setData.
         */
        val recylerView: RecyclerView
        val textViewLineDiscount: TextView
        val cLSalesCatalogLineRowLastSales: ConstraintLayout
        lateinit var textViewLastSalesDate: TextView
        lateinit var textViewLastSalesQuantity: TextView
        lateinit var textViewLLastSalesPrice: TextView
        lateinit var textViewX: TextView
        lateinit var imageViewSalesLineDiscount: ImageView
        lateinit var textViewSalesLineDiscount: TextView
        lateinit var constraintSalesLineDiscount: ConstraintLayout
        lateinit var textViewStock: TextView
        lateinit var textViewStockImage: TextView
        /**
         * Outer adapter reference kept for the click listeners created in setData.
         */
        val adapter: CatalogListAdapter = this@CatalogListAdapter


        // Each view is looked up in the regular row layout first and, if missing there,
        // in the eight-items row layout.
        init {
            // The row root must be a ConstraintLayout, or this cast throws while the holder is
            // built.
            this.currentCatalogLineRow = catalogLineRow as ConstraintLayout


            var view: View? =
                currentCatalogLineRow!!.findViewById(R.id.constraintLayoutGoodsOutCardRow)

            if (view == null) {
                this.layout =
                    currentCatalogLineRow!!.findViewById<View>(R.id.constraintLayoutGoodsOutCardRowForEightItems) as ConstraintLayout
            } else {
                this.layout =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutGoodsOutCardRow)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowDescription)

            if (view == null) {
                this.textViewDescription =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsDescription) as TextView
            } else {
                this.textViewDescription =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowDescription)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowQuantity)

            if (view == null) {
                this.textViewQuantity =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsQuantity) as TextView
            } else {
                this.textViewQuantity =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowQuantity)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowUnitPrice)

            if (view == null) {
                this.textViewUnitPrice =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsUnitPrice) as TextView
            } else {
                this.textViewUnitPrice =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowUnitPrice)
            }

            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowSize)

            if (view == null) {
                this.textViewSize =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsSize) as TextView
            } else {
                this.textViewSize =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowSize)
            }

            view = currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowMinus)

            if (view == null) {
                this.buttonMinus =
                    currentCatalogLineRow!!.findViewById<View>(R.id.buttonSalesCatalogLineRowForEightItemsMinus) as Button
            } else {
                this.buttonMinus =
                    currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowMinus)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowPlus)

            if (view == null) {
                this.buttonPlus =
                    currentCatalogLineRow!!.findViewById<View>(R.id.buttonSalesCatalogLineRowForEightItemsPlus) as Button
            } else {
                this.buttonPlus =
                    currentCatalogLineRow!!.findViewById(R.id.buttonSalesCatalogLineRowPlus)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineRow)

            if (view == null) {
                this.imageViewItem =
                    currentCatalogLineRow!!.findViewById<View>(R.id.imageViewSalesCatalogLineRowForEightItems) as ImageView
            } else {
                this.imageViewItem =
                    currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineRow)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.recyclerViewSalesCatalogLineItemUnit)

            // Assigned in one expression because it is a val, unlike the lateinit views around it.
            this.recylerView = if (view == null) {
                currentCatalogLineRow!!.findViewById<View>(R.id.recyclerViewSalesCatalogLineForEightItemsItemUnit) as RecyclerView
            } else {
                currentCatalogLineRow!!.findViewById(R.id.recyclerViewSalesCatalogLineItemUnit)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLineDiscount)

            if (view == null) {
                this.textViewLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLineDiscount) as TextView
            } else {
                this.textViewLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLineDiscount)
            }

            // This container's fallback lookup has no cast.
            view =
                currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineRowLastSales)

            if (view == null) {
                this.cLSalesCatalogLineRowLastSales =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineRowForEightItemsLastSales)
            } else {
                this.cLSalesCatalogLineRowLastSales =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineRowLastSales)
            }

            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesDate)

            if (view == null) {
                this.textViewLastSalesDate =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLastSalesDate) as TextView
            } else {
                this.textViewLastSalesDate =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesDate)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesQuantity)

            if (view == null) {
                this.textViewLastSalesQuantity =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLastSalesQuantity) as TextView
            } else {
                this.textViewLastSalesQuantity =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesQuantity)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesPrice)

            if (view == null) {
                this.textViewLLastSalesPrice =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsLastSalesPrice) as TextView
            } else {
                this.textViewLLastSalesPrice =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowLastSalesPrice)
            }


            view = currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemsX)

            if (view == null) {
                this.textViewX =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsX) as TextView
            } else {
                this.textViewX =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemsX)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineSalesLineDiscount)

            if (view == null) {
                this.imageViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.imageViewSalesCatalogLineRowForEightItemsSalesLineDiscount) as ImageView
            } else {
                this.imageViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.imageViewSalesCatalogLineSalesLineDiscount)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineSalesLineDiscount)

            if (view == null) {
                this.textViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsSalesLineDiscount) as TextView
            } else {
                this.textViewSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineSalesLineDiscount)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineSalesLineDiscount)

            if (view == null) {
                this.constraintSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById<View>(R.id.constraintLayoutSalesCatalogLineRowForEightItemsSalesLineDiscount) as ConstraintLayout
            } else {
                this.constraintSalesLineDiscount =
                    currentCatalogLineRow!!.findViewById(R.id.constraintLayoutSalesCatalogLineSalesLineDiscount)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStock)

            if (view == null) {
                this.textViewStock =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsItemStock) as TextView
            } else {
                this.textViewStock =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStock)
            }

            view =
                currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStockImage)

            if (view == null) {
                this.textViewStockImage =
                    currentCatalogLineRow!!.findViewById<View>(R.id.textViewSalesCatalogLineRowForEightItemsItemStockImage) as TextView
            } else {
                this.textViewStockImage =
                    currentCatalogLineRow!!.findViewById(R.id.textViewSalesCatalogLineRowItemStockImage)
            }

        }

        /**
         * Refreshes the catalog line from the database, then draws it and wires a click listener
         * to each interactive view. Order matters: freeItem is forced to false before quantity,
         * discount and price are read, and unitList is loaded before stock is computed. Everything
         * sits in one try, so a failure leaves the rest of the row unbound and is only printed.
         */
        fun setData(catalogLine: CatalogLineModel.CatalogLine?, position: Int) {
            try {


                //set catalog row height when search
                recylerView.adapter = null

                // The row's height and width are capped with the sizes the holder received.
                currentCatalogLineRow.setMaxHeight(height.toInt())
                // A width of 0, the phone case, leaves the width unlimited.
                if (width.toInt() != 0) currentCatalogLineRow.setMaxWidth(width.toInt())

                // This changes the shared catalog line too, so any add from this row afterwards is
                // a non-free add.
                catalogLine!!.freeItem=false
               catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database, docNo, catalogLine.itemNo!!, catalogLine.selectedUnit!!, catalogLine.freeItem)

               catalogLine.unitList= globalVariables.itemUnitDatabaseController.getItemUnits(catalogLine.itemNo!!,dbHelper.database)
               catalogLine.lastSales= globalVariables.lastSalesDatabaseController.getItemLastSales(catalogLine.itemNo,customerNo,dbHelper.database)
               // Stock is computed from the freshly loaded unit list.
               catalogLine.stockQty= globalFunctions.getProductStock(catalogLine.itemNo!!,catalogLine.unitList!!)

               // Without a last sale, lastSalesPrice keeps its previous value.
               if(catalogLine.lastSales!=null) catalogLine.lastSalesPrice= catalogLine.lastSales!!.salesPrice

                catalogLine.lineDiscount=globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database,docNo,catalogLine.itemNo!!,catalogLine.selectedUnit!!, catalogLine.freeItem)

                // The best price for the selected unit replaces the line's unitPrice on every
                // bind.
                catalogLine.unitPrice=globalFunctions.GetBestPrice(dbHelper.database, catalogLine.itemNo, catalogLine.selectedUnit!!, customerNo, docNo, catalogLine.freeItem)!!

                textViewDescription.text = catalogLine.description?.toUpperCase()

                textViewUnitPrice.text=extensionFunctions.strPrice(catalogLine.unitPrice).toString()

                textViewQuantity.text=extensionFunctions.strQty(catalogLine.quantity).toString()

                // Stock is divided by the selected unit's quantity per unit: 120 with 12 per unit
                // shows 10. A selected unit missing from the list shows 0.
                val stockQtyUnit = (if(catalogLine.unitList?.find{ it.unit == catalogLine.selectedUnit} != null){catalogLine.stockQty/catalogLine.unitList?.find{ it.unit == catalogLine.selectedUnit}!!.qtyPerUnit} else{0.0})

                textViewStock.text = extensionFunctions.strQty(stockQtyUnit)

                // Zero counts as in stock; only a negative figure shows the out-of-stock icon.
                if(stockQtyUnit >= 0){
                    textViewStockImage.setBackgroundResource(R.drawable.ic_stock_in_svg)
                }else{
                    textViewStockImage.setBackgroundResource(R.drawable.ic_stock_out_svg)
                }

                // The one-time quantity shake requested through addItemStatus.
                if(addItemStatus && insertPosition == position)
                {
                    val shake:Animation = AnimationUtils.loadAnimation(context, R.anim.shake)
                    textViewQuantity.startAnimation(shake)
                    addItemStatus=false
                }

                var salesHeader = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,docNo)
                // The order is wrapped in a Ref holder that is passed to the click listeners; this
                // method does not change the holder.
                val order = Ref.ObjectRef<SalesHeaderModel.SalesHeader?>().apply { element = salesHeader }
                // On credit memos the line discount text is hidden. The last-sales panel is filled
                // only on screens 600dp or wider and only when the lastSalesOnCreditCatalog
                // setting is on.
                if(salesHeader?.documentType=="Credit Memo")
                {
                    textViewLineDiscount.visibility = View.INVISIBLE

                    if (config.smallestScreenWidthDp>= 600) {
                        // The system setup is read again here instead of using the systemSetup
                        // field; !! throws on a null setting.
                        val showLastSales = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database).lastSalesOnCreditCatalog!!

                        if(showLastSales)
                        {
                            if (catalogLine.lastSales?.itemNo != null ) {
                                    cLSalesCatalogLineRowLastSales.visibility= View.VISIBLE

                                    // Shows the first 10 characters of the posting date's text;
                                    // shorter text throws, and the rest of the row is not bound.
                                    textViewLastSalesDate.text=catalogLine.lastSales!!.postingDate.toString().substring(0,10)
                                    // The unit is appended straight after the quantity with no
                                    // space.
                                    textViewLastSalesQuantity.text=extensionFunctions.strQty(catalogLine.lastSales!!.salesQty)+catalogLine.lastSales!!.salesUnit
                                    textViewLLastSalesPrice.text="\u00A3 "+extensionFunctions.strPrice(catalogLine.lastSalesPrice)

                                // Credit memos use AddLastSalesClickListenerCopy, while orders use
                                // AddLastSalesClickListener.
                                cLSalesCatalogLineRowLastSales.setOnClickListener(AddLastSalesClickListenerCopy(this, order, catalogLine))
                            } else {
                                    cLSalesCatalogLineRowLastSales.visibility =
                                        View.INVISIBLE
                                }
                        }
                    }
                }
                else if(salesHeader?.documentType=="Order")
                {
                    // On orders the last-sales panel depends only on screen width and on a last
                    // sale being present, not on a setting.
                    if (config.smallestScreenWidthDp>= 600) {

                        if (catalogLine.lastSales?.itemNo != null ) {
                            cLSalesCatalogLineRowLastSales.visibility= View.VISIBLE
                            textViewLastSalesDate.text=catalogLine.lastSales!!.postingDate.toString().substring(0,10)
                            textViewLastSalesQuantity.text=extensionFunctions.strQty(catalogLine.lastSales!!.salesQty)+catalogLine.lastSales!!.salesUnit
                            textViewLLastSalesPrice.text="\u00A3 "+extensionFunctions.strPrice(catalogLine.lastSalesPrice)

                            cLSalesCatalogLineRowLastSales.setOnClickListener(AddLastSalesClickListener(this, order, catalogLine))
                        }
                        else {
                            cLSalesCatalogLineRowLastSales.visibility =  View.INVISIBLE
                        }
                    }

                        // A positive line discount is shown with a pound sign and a circular shake
                        // on every bind; zero or less hides it.
                        if(catalogLine.lineDiscount>0){
                            textViewLineDiscount.visibility = View.VISIBLE
                            textViewLineDiscount.text = "\u00A3 "+extensionFunctions.strPrice(catalogLine.lineDiscount)

                            val shake:Animation = globalFunctions.shakeCircle() as Animation
                            textViewLineDiscount.startAnimation(shake)
                        }else{
                            textViewLineDiscount.visibility = View.INVISIBLE
                        }
                }

                if(salesHeader?.documentType=="Order")
                {
                    // The best line discount is read for the current quantity, so it can change as
                    // the quantity changes.
                    val bestLineDiscount = globalFunctions.GetBestLineDiscount(dbHelper.database,catalogLine.itemNo,catalogLine.selectedUnit, docNo,catalogLine.quantity)

                    // A positive value opens the discount container to a maximum height of 100 and
                    // shows the percent; otherwise a height of 0 collapses it. Non-order documents
                    // always collapse it.
                    if(bestLineDiscount > 0){
                        constraintSalesLineDiscount.setMaxHeight(100)
                        imageViewSalesLineDiscount.visibility = View.VISIBLE
                        textViewSalesLineDiscount.visibility= View.VISIBLE
                        textViewSalesLineDiscount.text = extensionFunctions.strLineDiscountPercent(bestLineDiscount)
                    }else{
                        constraintSalesLineDiscount.setMaxHeight(0)
                        imageViewSalesLineDiscount.visibility = View.INVISIBLE
                        textViewSalesLineDiscount.visibility= View.INVISIBLE
                    }
                }else{
                    constraintSalesLineDiscount.setMaxHeight(0)
                    imageViewSalesLineDiscount.visibility = View.INVISIBLE
                    textViewSalesLineDiscount.visibility= View.INVISIBLE
                }

               // Pack size and unit size are joined with x, so 12 and 330 show as 12x330.
               textViewSize.text=catalogLine.packSize.toString()+"x"+catalogLine.unitSize

               // The unit list receives this adapter and the catalog line, so a unit tap there can
               // update the line.
               globalFunctions.fillCatalogUnitList(catalogLine.unitList!!, context, recylerView, catalogLine, this@CatalogListAdapter, null)

                // The picture is read from the Products folder under the app's files directory,
                // named after the item number with .jpg, and decoded on each bind; a missing file
                // shows no_image.
                val imgFile = File(context.filesDir, "Products")
                val imageFile = File(imgFile, catalogLine.itemNo + ".jpg")
                if (imageFile.exists())

                    imageViewItem.setImageBitmap(BitmapFactory.decodeFile(imageFile.path))
                else  imageViewItem.setImageResource(R.drawable.no_image)

                //quantity plus press listener
                buttonPlus.setOnClickListener(AddQuantityClickListener(this, catalogLine, order, position))

                //quantity minus press listener
                buttonMinus.setOnClickListener(RemoveQuantityClickListener(this, catalogLine, position))

                 //image click listener
                 imageViewItem.setOnClickListener(OpenCardClickListener(this, position, catalogLine))

                //Description click listener
               textViewDescription.setOnClickListener(OpenCardAltClickListener(this, position, catalogLine))

                //Quantity click listener
                textViewQuantity.setOnClickListener(OpenQuantityCalculatorClickListener(this, position, catalogLine))

                //X click listener
                textViewX.setOnClickListener(CatalogLineOnClickListener(this, position, catalogLine))

                 //UnitPrice click listener
                textViewUnitPrice.setOnClickListener(OpenPriceCalculatorClickListener(this, position, catalogLine))

                 //LineDiscount click listener
                textViewLineDiscount.setOnClickListener(CancelDiscountClickListener(this, catalogLine, position))

             }catch (e:Exception){
                 // Any failure in binding is only printed, and the row keeps whatever a recycled
                 // holder showed before.
                 e.printStackTrace()
             }
        }
        /**
         * Converts dp to pixels with the view's screen density, rounded: 10 dp at density 2.75 is
         * 27.5, which rounds to 28.
         */
        private fun dpToPx(dp: Int, view: TextView): Int {
            val resources: Resources = view.getResources()
            val px = (dp * resources.displayMetrics.density).roundToInt()
            return px
        }


    }

    /**
     * A separate mutable copy of the bound list, set in init and rebuilt by setData.
     */
    private var filtercatalogLines: MutableList<CatalogLineModel.CatalogLine>
    private lateinit var selectedCatalogItem: CatalogLineModel.CatalogLine
    private var alreadyExists: Boolean = false
    private lateinit var context3: AppCompatActivity

    fun ItemUnitList(context3: AppCompatActivity?){
        this.context3 = context
    }

    init {
        // The filtered list is a separate copy, so filtering never changes allCatalogModel.
        filtercatalogLines = allCatalogModel.toMutableList()
    }

    /**
     * Replaces the bound list and rebuilds the separate copy from it. No notify is sent, and
     * myFilter does not get the new list.
     */
    fun setData(catalogLines: MutableList<CatalogLineModel.CatalogLine>) {
        if (catalogLines != null) {
            this.allCatalogModel = catalogLines
        }
        // Copied from allCatalogModel after any replacement, so it matches the new list.
        filtercatalogLines = this.allCatalogModel.toMutableList()
    }
}
