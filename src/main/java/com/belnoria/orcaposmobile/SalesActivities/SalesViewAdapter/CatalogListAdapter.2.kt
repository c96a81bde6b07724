package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Filterable
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.ItemModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Catalog list adapter that turns quantity changes on catalog rows into sales lines on the current
 * order. maxUnitList and showHideInventoryControl are kept for the rows.
 */
class CatalogListAdapter(private val catalogLineList : MutableList<CatalogLineModel.CatalogLine>, context: Context?, private val maxUnitList: ArrayList<MaxUnitHelper>?, private val showHideInventoryControl : Boolean?) : RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(),
    Filterable {

    // Manages interactions with the SQLite database.
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn(context)

    // Provides global variables and shared data across different parts of the application.
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables()

    // Utility functions that are used across the entire application.
    val globalFunctions: GlobalFunctions = GlobalFunctions()

    /**
     * Adapter position redrawn after each add, update or delete. It is 0 unless set from outside.
     */
    var insertPosition: Int = 0

    /**
     * Read once when the adapter is built. The order details object must already be set at that
     * point, or construction throws.
     */
    val docNo: String = globalVariables.g_SalesOrderLineCardOrderDetails!!.getDocumentNo()
    val customerNo: String = globalVariables.g_SalesOrderLineCardOrderDetails!!.getCustomerNo()

    // Adds, updates or removes the sales order line that belongs to the given catalog line.
    fun addItemSalesLine(
        catalogLine: CatalogLineModel.CatalogLine?,
        context: Context,
        reasonCode: String
    ): Boolean {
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

            // The sale is blocked only when all three conditions hold: alcohol control is on for
            // the company, the item is alcoholic, and the customer has no license. No line is
            // written, and the row is redrawn.
            if (!customer.alcoholSalesLicense && item.alcoholItem && companyModel.alcoholSalesControl) {
                Toast.makeText(
                    context,
                    "This customer does not have an alcohol sales license !",
                    Toast.LENGTH_SHORT
                )
                    .show()
                notifyItemChanged(insertPosition)
            } else {
                itemLine = globalVariables.salesLineDatabaseController.getLine(
                    dbHelper.database,
                    docNo,
                    catalogLine!!.itemNo!!,
                    catalogLine.selectedUnit!!,
                    catalogLine.freeItem
                )

                // getLine hands back a line object whose itemNo is null when the order has no line
                // for this item, unit and free flag. Any other result is an existing line to
                // update or delete.
                if (itemLine!!.itemNo == null) {
                    itemList = globalVariables.salesLineDatabaseController.getItemLines(
                        dbHelper.database,
                        docNo,
                        catalogLine.itemNo!!
                    )
                    // An empty list means the item is not on the order in any unit or free state,
                    // so the line is added without asking. Otherwise the user confirms a second
                    // line for the same item.
                    if (itemList.size == 0) {
                        // The order date is one day ahead of now, e.g. a line added on 14/03 at
                        // 10:20:05 is stamped 15/03 with that time.
                        val calendar = Calendar.getInstance()
                        calendar.add(Calendar.DATE, 1)

                        todayDate = calendar.time
                        dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        var currentTime = SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)

                        formattedDate = dateFormat.format(todayDate)
                        val orderDate = "$formattedDate ${currentTime.format(todayDate)}"

                        salesLine = SalesLineModel.SalesLine()
                        salesLine.itemNo = catalogLine.itemNo
                        salesLine.documentNo = docNo
                        salesLine.itemUnit = catalogLine.selectedUnit

                        // The minimum-quantity price lookup is only done when the looked-up line
                        // carries no discount. A result of 0.00 means no such price applies, and
                        // the catalog price is kept.
                        if (itemLine!!.lineDiscount == 0.0) {
                            val price = globalFunctions.getMinQtyPriceControl(dbHelper.database,
                                catalogLine.itemNo!!,
                                catalogLine.selectedUnit!!,
                                customerNo,catalogLine.quantity)
                            if (price != 0.00){
                                catalogLine.unitPrice = price
                                // This flag makes the order card rerun its unit price update once
                                // the line has been saved.
                                globalVariables.g_SalesOrderLineCardOrderDetails!!
                                    .setUnitPriceChangeItemAdd(true)
                            }
                        }

                        salesLine.itemUnitPrice = catalogLine.unitPrice
                        salesLine.salesPersonCode =
                            dbHelper.currentUser!!.salesPersonCode
                        salesLine.timeStamp = ""
                        salesLine.returnReasonCode = reasonCode
                        salesLine.quantity = catalogLine.quantity
                        salesLine.orderDate = orderDate
                        salesLine.lineNo = globalVariables.salesLineDatabaseController
                            .getLastLineNo(dbHelper.database, docNo).plus(1000)
                        // Worked numbers: price 10.0 × quantity 3.0 = 30.0. With item VAT 18, the
                        // amount incl. VAT is 30.0 + 30.0 × 18 / 100 = 35.4.
                        salesLine.lineAmount = catalogLine.unitPrice * catalogLine.quantity
                        salesLine.lineAmountInclVat =
                            salesLine.lineAmount!!.plus(salesLine.lineAmount!! * item.vat / 100)
                        salesLine.currentStock = item.stockQty
                        salesLine.lastInvoice = false
                        salesLine.itemName = item.description

                        val nonDiscountPrice = globalFunctions.GetNonDiscountPrice(
                            dbHelper.database,
                            salesLine.itemNo,
                            salesLine.itemUnit, customerNo
                        )!!

                        salesLine.nonDiscountPrice = nonDiscountPrice

                        salesLine.freeItem = catalogLine.freeItem

                        // The discount is stored as an amount, not a rate. For example, a
                        // non-discount price of 12.0, a price of 10.0 and a quantity of 3.0 give a
                        // discount of 6.0. When the price is not below the non-discount price,
                        // both discount fields are zero.
                        if (salesLine.itemUnitPrice!! < salesLine.nonDiscountPrice) {
                            salesLine.lineDiscount =
                                salesLine.quantity!!.times(salesLine.nonDiscountPrice - salesLine.itemUnitPrice!!)
                            salesLine.discountPercentValue = catalogLine.lineDiscountPercent
                        } else {
                            salesLine.lineDiscount = 0.0
                            salesLine.discountPercentValue = 0.0
                        }

                        globalVariables.salesLineDatabaseController.addItemInOrder(
                            salesLine,
                            dbHelper.database
                        )

                        notifyItemChanged(insertPosition)
                        // After a line is written, the order card refreshes its totals. It also
                        // reapplies prices when a minimum-quantity price was picked up.
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                            if (globalVariables.g_SalesOrderLineCardOrderDetails!!.getUnitPriceChangeItemAdd()){
                                globalVariables
                                    .g_SalesOrderLineCardOrderDetails!!
                                    .changeUnitPriceUpdateFunction()
                            }
                        }

                        isSuccess = true
                    } else {
                        count = 0
                        receipts = ""
                        var itemUnit: String

                        // Builds the summary of existing lines shown in the dialog, e.g. "2 BOX -
                        // 5 PCS(FREE)". Quantities are truncated to whole numbers, so 2.5 shows as
                        // 2.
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

                        alertDialog = globalFunctions
                            .getAlertDialog(
                                "Do you want to continue?",
                                "The item is already added \n $receipts", context
                            )
                        alertDialog.setNeutralButton("No") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        // This block runs only when the user taps Yes, which is after
                        // addItemSalesLine has returned. Setting isSuccess here therefore never
                        // reaches the caller, and this branch always returns false.
                        alertDialog.setPositiveButton("Yes") { dialogInterface, i ->
                            try {
                                // Same steps as the new-line path above. They are rebuilt here
                                // because they must use the values current when Yes is tapped.
                                val calendar1 = Calendar.getInstance()
                                calendar1.add(Calendar.DATE, 1)

                                val todayDate1 = calendar1.time
                                val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

                                val currentTime = SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)

                                formattedDate = df.format(todayDate1)
                                val orderDate1 = "$formattedDate ${currentTime.format(todayDate1)}"

                                item1 = SalesLineModel.SalesLine()
                                item1.itemNo = catalogLine.itemNo
                                item1.documentNo = docNo
                                item1.itemUnit = catalogLine.selectedUnit

                                // itemLine is the lookup result with a null itemNo, so this checks
                                // the discount on that empty result, not on any of the listed
                                // lines.
                                if (itemLine!!.lineDiscount == 0.0) {
                                    val price = globalFunctions.getMinQtyPriceControl(dbHelper.database,
                                        catalogLine.itemNo!!,
                                        catalogLine.selectedUnit!!,
                                        customerNo,catalogLine.quantity)
                                    if (price != 0.00){
                                        catalogLine.unitPrice = price
                                        globalVariables.g_SalesOrderLineCardOrderDetails!!
                                            .setUnitPriceChangeItemAdd(true)
                                    }
                                }

                                item1.itemUnitPrice = catalogLine.unitPrice
                                item1.salesPersonCode =
                                    dbHelper.currentUser!!.salesPersonCode
                                item1.timeStamp = ""
                                item1.returnReasonCode = reasonCode
                                item1.quantity = catalogLine.quantity
                                item1.orderDate = orderDate1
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
                                    if (globalVariables.g_SalesOrderLineCardOrderDetails!!.getUnitPriceChangeItemAdd()){
                                        globalVariables
                                            .g_SalesOrderLineCardOrderDetails!!
                                            .changeUnitPriceUpdateFunction()
                                    }
                                }

                                isSuccess = true
                            } catch (e: Exception) {
                                // A failure while adding from the dialog is reported with a toast,
                                // and the dialog is still dismissed.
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
                    // A quantity of zero removes the existing line instead of updating it.
                    if (catalogLine?.quantity == 0.0) {
                        globalVariables.salesLineDatabaseController.deleteSelectedLine(
                            itemLine,
                            dbHelper.database
                        )

                        // The order card is told about the removal so its totals drop the deleted
                        // line.
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateDeleteItem()
                        }

                        isSuccess = true
                    } else {
                        // Updating an existing line follows the same minimum-quantity price rule
                        // as adding one.
                        if (itemLine!!.lineDiscount == 0.0) {
                            val price = globalFunctions.getMinQtyPriceControl(dbHelper.database,
                                catalogLine!!.itemNo!!,
                                catalogLine.selectedUnit!!,
                                customerNo,catalogLine.quantity)
                            if (price != 0.00){
                                catalogLine.unitPrice = price
                                globalVariables.g_SalesOrderLineCardOrderDetails!!
                                    .setUnitPriceChangeItemAdd(true)
                            }
                        }

                        itemLine!!.itemUnitPrice = catalogLine!!.unitPrice
                        itemLine!!.quantity = catalogLine.quantity
                        itemLine!!.lineAmount =
                            itemLine!!.itemUnitPrice!!.times(itemLine!!.quantity!!)
                        itemLine!!.lineAmountInclVat =
                            itemLine!!.lineAmount!!.plus(itemLine!!.lineAmount!! * item.vat / 100)
                        // Recomputed from the non-discount price stored on the line, with no
                        // comparison against the unit price.
                        itemLine!!.lineDiscount = itemLine!!.quantity!!
                            .times(itemLine!!.nonDiscountPrice - itemLine!!.itemUnitPrice!!)
                        itemLine!!.discountPercentValue = catalogLine.lineDiscountPercent

                        // The quantity, price, amounts and discount set above are all written back
                        // in this one call.
                        globalVariables.salesLineDatabaseController.updateLineQuantity(
                            itemLine,
                            dbHelper.database
                        )

                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                            if (globalVariables.g_SalesOrderLineCardOrderDetails!!.getUnitPriceChangeItemAdd()){
                                globalVariables
                                    .g_SalesOrderLineCardOrderDetails!!
                                    .changeUnitPriceUpdateFunction()
                            }
                        }

                        isSuccess = true
                    }

                    notifyItemChanged(insertPosition)
                }
            }
        } catch (e: Exception) {
            // Errors are only logged here, and the caller sees the result as false.
            Log.d("Error", e.message)
        } finally {
            // Returning from finally discards any exception thrown above, so this method never
            // throws. Any failure before a line is written yields false.
            return isSuccess
        }
    }
}
