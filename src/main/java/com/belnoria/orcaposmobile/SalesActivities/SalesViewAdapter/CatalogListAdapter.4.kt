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
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class CatalogListAdapter(
    private val context: Context,
    catalogObject: List<CatalogLineModel.CatalogLine>,
    val customerNo: String?,
    documentNo: String,
    lineBtnAction: LineRequestView
) : RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder?>(), Filterable {
    /**
     * Holds the list given at construction, used to map catalog entries to row positions.
     */
    private var allCatalogModel: List<CatalogLineModel.CatalogLine>

    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn(context)
    val docNo: String
    val globalVariables: GlobalVariables.Variables

    val globalFunctions: GlobalFunctions

    private var insertPosition = 0

    init {
        allCatalogModel = catalogObject
        docNo = documentNo
        globalVariables = GlobalVariables.Variables
        globalFunctions = GlobalFunctions(context)
    }

    /**
     * Adds, updates or deletes the order line for this catalog entry. A line matches on document,
     * item, unit and free flag. Quantity zero deletes the match, other quantities update it, and
     * with no match a new line is built. Any exception, including a failed !! on a missing order,
     * customer or line, is only logged, so nothing is written.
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
            // Blocks the line only when all three hold: the customer lacks a license, the item is
            // alcohol, and company control is on.
            if (!alcoholSalesLicense && item.alcoholItem && company.alcoholSalesControl) {
                Toast.makeText(
                    context,
                    "This customer does not have an alcohol sales license !",
                    Toast.LENGTH_SHORT
                ).show()
                notifyItemChanged(insertPosition)
            } else {
                // Matching on unit and free flag means the same item in another unit, or paid
                // versus free, is a different line.
                val salesLine = globalVariables.salesLineDatabaseController.getLine(
                    dbHelper.database, docNo, catalogLine.itemNo!!,
                    catalogLine.selectedUnit!!, catalogLine.freeItem
                )!!

                //if the line does not exist
                if (salesLine.itemNo == null) {
                    // Looks up lines by item only, so lines in any unit or with either free flag
                    // count here.
                    val items: ArrayList<SalesLineModel.SalesLine?> = globalVariables
                        .salesLineDatabaseController.getItemLines(
                            dbHelper.database, docNo, catalogLine.itemNo!!
                        )

                    //if there are no lines
                    if (items.size == 0) {
                        val df: SimpleDateFormat =
                            SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
                        val df2: SimpleDateFormat =
                            SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)
                        val cal = Calendar.getInstance()
                        // The order date is set one day ahead of now.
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
                        // New lines are numbered 1000 above the highest on the document, e.g. last
                        // 20000 gives 21000.
                        newLine.lineNo =
                            globalVariables.salesLineDatabaseController.getLastLineNo(
                                dbHelper.database, docNo
                            ) + 1000
                        // The line amount excludes VAT, e.g. price 12.5 × quantity 4 = 50.
                        newLine.lineAmount =
                            (catalogLine.unitPrice * catalogLine.quantity).toDouble()
                        // VAT is a percentage, e.g. 50 + 50 × 18 / 100 = 59.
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
                        // Skipped when no order-details card is held in the globals.
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                newLine.quantity!!
                            )
                        }
                    } else {
                        //if line already exist, ask user for same item but a separate line
                        var j = 0
                        var lineToShow = ""
                        var isMultipleItem = ""
                        for (v in items) {
                            // The first entry gets no separator and each later one gets " - ",
                            // e.g. "2 PCS - 1 BOX(FREE)". Quantities are truncated by toInt, so
                            // 1.5 shows as 1.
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
                                val df: SimpleDateFormat =
                                    SimpleDateFormat(
                                        "dd/MM/yyyy",
                                        Locale.ENGLISH
                                    )
                                val df2: SimpleDateFormat =
                                    SimpleDateFormat(
                                        "hh:mm:ss",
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
                        globalVariables.salesLineDatabaseController.deleteSelectedLine(
                            salesLine,
                            dbHelper.database
                        )
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            // The quantity passed is that of the line just deleted.
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                salesLine.quantity!!
                            )
                        }
                    } else {
                        //otherwise update the existing line
                        salesLine.quantity = catalogLine.quantity.toDouble()
                        // Keeps the unit price stored on the line, not the catalog's current
                        // price.
                        salesLine.lineAmount =
                            (salesLine.itemUnitPrice!! * salesLine.quantity!!)
                        salesLine.lineAmountInclVat =
                            salesLine.lineAmount!! + salesLine.lineAmount!! * item.vat / 100

                        // Recomputed from the stored non-discount price on every update, e.g. 4 ×
                        // (10 − 8) = 8.
                        salesLine.lineDiscount =
                            salesLine.quantity!! * (salesLine.nonDiscountPrice - salesLine.itemUnitPrice!!)
                        salesLine.discountPercentValue = catalogLine.lineDiscountPercent

                        globalVariables.salesLineDatabaseController.updateLineQuantity(
                            salesLine,
                            dbHelper.database
                        )
                        if (globalVariables.g_SalesOrderLineCardOrderDetails != null) {
                            globalVariables.g_SalesOrderLineCardOrderDetails!!.updateFreeItem(
                                salesLine.quantity!!
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Log.d("Error", ex.message.toString())
        }
    }

    /**
     * Sets the unit on the matching entry of the global buffer list, then redraws the row where
     * that entry sits in allCatalogModel.
     */
    fun changeCatalogLineUnit(itemNo: String, unitOfMeasureCode: String) {
        try {
            // A missing item, or a null entry or item number in the buffer, throws here. The
            // exception is caught below and nothing changes.
            val catalogLine = globalVariables.g_BufferCatalogList!!.find { it!!.itemNo!! == itemNo }
            // indexOf gives −1 when the entry is absent from allCatalogModel. The unit is still
            // set on the buffer entry either way.
            val modelPosition = allCatalogModel.indexOf(catalogLine!!)
            catalogLine.selectedUnit = (unitOfMeasureCode)
            notifyItemChanged(modelPosition)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
