package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Context
import android.util.Log
import android.widget.Filterable
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Holds the document and customer numbers used to write catalog selections into sales lines, and
 * the row position to refresh afterwards.
 */
class CatalogListAdapter(
) : RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(),Filterable {

    private var insertPosition : Int = 0
    private lateinit var docNo : String
    private lateinit var customerNo : String

    private lateinit var dbHelper : DBHelper.DatabaseConn

    private lateinit var globalVariables : GlobalVariables.Variables

    private lateinit var globalFunctions: GlobalFunctions

    // Adds the catalog line to the sales order as a new line, or updates or deletes the matching existing line.
    fun addItemSalesLineWithLastSales(catalogLine: CatalogLineModel.CatalogLine?,context: Context,reasonCode : String): Boolean {

        // Any exception, including a failed non-null assertion on a missing item, order, customer
        // or current user, is logged and returns false.
        try {
            var item = globalVariables.itemDatabaseController.getItem(catalogLine!!.itemNo!!, dbHelper.database)

            val customer = globalVariables.customerDatabaseController.getCustomer(
                dbHelper.database,
                globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)!!.sellToCustomerNo)
            val company = globalVariables.companyDatabaseController.readData(dbHelper.database)

            // The sale is blocked only when the company enforces alcohol control, the item is
            // alcoholic and the customer lacks a license; the row is refreshed so it no longer
            // shows the rejected entry.
            if(!customer!!.alcoholSalesLicense && item.alcoholItem && company.alcoholSalesControl) {
                Toast.makeText(context,"This customer does not have an alcohol sales license !",Toast.LENGTH_SHORT).show()
                notifyItemChanged(insertPosition)
                return false
            }


            // The key is document, item, unit and free-item flag; a result whose itemNo is null
            // means no such line exists yet.
            var salesLine =globalVariables.salesLineDatabaseController.getLine(dbHelper.database,docNo,catalogLine.itemNo!!,catalogLine.selectedUnit!!,catalogLine.freeItem)!!

            if(salesLine.itemNo!=null){

                // A quantity of zero on an existing line removes the line instead of storing a
                // zero-quantity line.
                if(catalogLine.quantity == 0.0){
                    globalVariables.salesLineDatabaseController.deleteSelectedLine(salesLine,dbHelper.database)
                    if(globalVariables.g_SalesOrderLineCardOrderDetails!=null)
                        globalVariables.g_SalesOrderLineCardOrderDetails!!.updateDeleteItem()
                }
                else{
                    salesLine.itemUnitPrice = catalogLine.unitPrice
                    salesLine.quantity = catalogLine.quantity
                    salesLine.lineAmount = salesLine.itemUnitPrice!! * salesLine.quantity!!
                    // VAT is a percentage on the net amount: 100 at 18 VAT gives 118.
                    salesLine.lineAmountInclVat = salesLine.lineAmount!! + (salesLine.lineAmount!! * item.vat/100)

                    // For example, quantity 3 with a non-discount price of 10 and a unit price of
                    // 8 gives a line discount of 6. Here it is not limited to prices below the
                    // non-discount price.
                    salesLine.lineDiscount = salesLine.quantity!! * (salesLine.nonDiscountPrice-salesLine.itemUnitPrice!!)
                    salesLine.discountPercentValue = catalogLine.lineDiscountPercent

                    globalVariables.salesLineDatabaseController.updateLineQuantity(salesLine,dbHelper.database)
                    if(globalVariables.g_SalesOrderLineCardOrderDetails!=null) {
                        globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()

                    }
                }
            } else {

                // This looks for lines of the same item in any unit or free-item state, since the
                // exact match was already ruled out.
                var checkInSalesOrder = globalVariables.salesLineDatabaseController.getItemLines(dbHelper.database,docNo,catalogLine.itemNo!!)


                if(checkInSalesOrder.size == 0){

                    // The order date is set to one day after the current date and time.
                    val c = Calendar.getInstance()
                    c.add(Calendar.DAY_OF_MONTH, 1)
                    val currentDate = c.time

                    val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                    val tf = SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)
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
                    // New lines are numbered 1000 past the highest existing line number, so 2000
                    // becomes 3000.
                    salesItem.lineNo = globalVariables.salesLineDatabaseController.getLastLineNo(dbHelper.database, docNo) + 1000.0
                    salesItem.lineAmount = catalogLine.unitPrice *  catalogLine.quantity
                    salesItem.lineAmountInclVat = salesItem.lineAmount!! + (salesItem.lineAmount!! * item.vat/100)
                    salesItem.currentStock = item.stockQty
                    salesItem.lastInvoice = false
                    salesItem.itemName = item.description
                    salesItem.nonDiscountPrice = globalFunctions.GetNonDiscountPrice(dbHelper.database, salesItem.itemNo, salesItem.itemUnit, customerNo)!!
                    salesItem.freeItem = catalogLine.freeItem

                    // A discount is recorded only when the unit price is below the non-discount
                    // price; otherwise both discount fields are zeroed.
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

                    if(globalVariables.g_SalesOrderLineCardOrderDetails!=null) {
                        globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                    }
                    return true
                }else{
                    // A failure while adding this extra line shows a message to the user and
                    // returns false.
                    try {

                        val c = Calendar.getInstance()
                        c.add(Calendar.DAY_OF_MONTH, 1)
                        val currentDate = c.time

                        val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        val tf = SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)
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

                        if(globalVariables.g_SalesOrderLineCardOrderDetails!=null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateAddItem()
                            // Adding a further unit or free line of an item already on the order
                            // also runs the unit price update when the order details screen
                            // requests it.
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
            Log.d("Error",e.message.toString())
            return false
        }

        // Only the update and delete paths reach this point, because both add paths return from
        // inside the try.
        try {
            notifyItemChanged(insertPosition)
        }catch (e: Exception){
            Log.d("Error",e.message.toString())
        }


        return true
    }

}
