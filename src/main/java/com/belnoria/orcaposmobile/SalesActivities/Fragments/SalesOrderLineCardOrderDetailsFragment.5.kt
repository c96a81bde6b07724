package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.content.Context
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter

class SalesOrderLineCardOrderDetailsFragment : DialogFragment() {

    lateinit var currentCatalogLine : CatalogLineModel.CatalogLine
    lateinit var currentCatalogListAdapter : CatalogListAdapter
    lateinit var orderLinePriceText : TextView

    private lateinit var currentContext : SalesOrderCatalogActivity
    private var unitPriceChangeItemAdd = false
    private lateinit var orderLineQuantityText : TextView

    private lateinit var globalVariables : GlobalVariables.Variables
    private lateinit var globalFunctions: GlobalFunctions
    private lateinit var dbHelper : DBHelper.DatabaseConn
    private lateinit var extensionFunctions: ExtensionFunctions

    // -- Function to select the current item's sales line in the sales order lines screen
    fun setSalesLineSelectedItem(){
        try {
            // Selection only happens while the sales lines screen is open.
            if(globalVariables.g_SalesOrderLinesActivity != null){
                // The free item flag is part of the lookup key, so paid and free lines of the same
                // item and unit are found separately.
                val salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database ,globalVariables.g_SalesOrderCatalogActivity!!.docNo,currentCatalogLine.itemNo!!,currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem)
                if(salesLine?.itemNo != null ) globalVariables.g_SalesOrderLinesActivity?.setSelectedLines(salesLine)
            }
        }
        catch (e : Exception) { e.printStackTrace() }
    }

    // -- Function to add a new item from return reason code return order
    fun addItemForReturnReasonCode(reasonCode: String) {
        try {
            // The quantity goes up before the add, so each call adds one more to the line.
            currentCatalogLine.quantity += 1
            currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,reasonCode)
        }
        catch (e : Exception) { e.printStackTrace() }
    }

    // -- Function to change the quantity on the current sales line
    fun changeLineQuantity(input : String) {
        try {
            val dValue = input.toDouble()

            if (dValue != 0.0) {
                // Whole numbers such as 3.0 skip the decimal unit check entirely.
                if (dValue != dValue.toInt().toDouble()){
                    val decimalUnits = globalVariables.companyDatabaseController.readData(dbHelper.database).decimalUnits
                    if (decimalUnits != ""){
                        // -- Decimal quantities are only allowed for the units listed in the company setup
                        val decimalList = decimalUnits.split(',')
                        var index = 0
                        var breaking = false
                        decimalList.forEach {
                            index += 1
                            if(it == currentCatalogLine.selectedUnit){
                                currentCatalogLine.quantity = dValue
                                if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,""))orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                                breaking = true
                            }
                            // The toast shows only on the last entry and only if no entry matched.
                            // The loop has no break, so a unit listed twice adds the line twice.
                            if(index == decimalList.size && !breaking) {
                                Toast.makeText(context, "Selected unit quantity cannot be enter as decimal", Toast.LENGTH_LONG).show()
                            }
                        }
                    }else {
                        // An empty decimal units setting lets any unit take a fractional quantity.
                        currentCatalogLine.quantity = dValue
                       if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,""))orderLineQuantityText.text =  extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                    }
                }else {
                    currentCatalogLine.quantity = dValue
                    if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,""))orderLineQuantityText.text =  extensionFunctions.strQty(currentCatalogLine.quantity).toString()
                }
            }
        }
        catch (e : Exception) { e.printStackTrace() }
    }

    // -- Function to change the unit price on the current sales line
    fun changeUnitPrice(input : String, percentValue : Double){
        try {
            val item = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!,dbHelper.database)
            // For discount blocked items only a price below the current one is refused; raising
            // the price is still allowed.
            if (item.discountBlocked && input.toDouble() < currentCatalogLine.unitPrice){
                globalVariables.g_SalesOrderCardActivity!!.openDiscountBlockedAlert()
            }else {
                // An unchanged price is a no-op, so no line is written.
                if(currentCatalogLine.unitPrice != input.toDouble()){
                    val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,currentContext.docNo)
                    val line = globalVariables.salesLineDatabaseController.getLine(dbHelper.database,currentContext.docNo,currentCatalogLine.itemNo!!,currentCatalogLine.selectedUnit!!,currentCatalogLine.freeItem)
                    // A new percentage is refused when the stored line already has a line
                    // discount. If no stored line exists, the non-null assertion throws and the
                    // catch ends the call with no change.
                    if (percentValue > 0 && line!!.lineDiscount > 0){
                        globalVariables.g_SalesOrderCardActivity!!.openDiscountAlert()
                    } else {
                        // Only Credit Memo and Order documents are handled. Any other type, or a
                        // missing order, leaves the line untouched.
                        if(order?.documentType == "Credit Memo")        // -- Function to add a new line on credit memo
                        {
                            currentCatalogLine.unitPrice = input.toDouble()
                            currentCatalogLine.lineDiscountPercent = percentValue
                            // A zero quantity becomes one so that the new price produces a saved
                            // line.
                            if (currentCatalogLine.quantity == 0.0) currentCatalogLine.quantity = 1.0
                            // The flag is cleared only when the add succeeds, so it stays set
                            // after a failed add.
                            unitPriceChangeItemAdd = true
                            if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                unitPriceChangeItemAdd = false
                                changeUnitOfMeasureInDetails(currentCatalogLine)
                                val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                                orderLinePriceText.startAnimation(shake)
                                // The percentage is reset after saving so it applies to this price
                                // change only.
                                currentCatalogLine.lineDiscountPercent = 0.0
                            }
                        }
                        else if (order?.documentType == "Order"){
                            val user = dbHelper.currentUser!!
                            if(user.checkMinSellingForUp){
                                val item = globalVariables.itemDatabaseController.getItem(currentCatalogLine.itemNo!!,dbHelper.database)
                                // The minimum selling price is scaled by the unit's quantity per
                                // unit. A minimum of 1.50 with 12 per unit gives 18.00, so a price
                                // of 17 is rejected.
                                val value = (item.minimumSellingPrice * globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(item.itemNo!!,currentCatalogLine.selectedUnit!!,dbHelper.database) )
                                // A scaled minimum of zero means no minimum is enforced.
                                if (value != 0.0 && value > input.toDouble() ) {
                                    val builder = globalFunctions.getAlertDialog("Amount cannot be lower than the \n Minimum Selling Price(£${extensionFunctions.strPrice(value)})","Amount Error",globalVariables.g_SalesOrderCardActivity!! as Context)
                                    builder.setNeutralButton("OK") { dialog, _ -> dialog.dismiss() }
                                    builder.show()
                                }
                                else {
                                    currentCatalogLine.unitPrice = input.toDouble()
                                    currentCatalogLine.lineDiscountPercent = percentValue
                                    if (currentCatalogLine.quantity == 0.0) currentCatalogLine.quantity = 1.0
                                    unitPriceChangeItemAdd = true
                                    if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                        unitPriceChangeItemAdd = false
                                        changeUnitOfMeasureInDetails(currentCatalogLine)
                                        val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                                        orderLinePriceText.startAnimation(shake)
                                        currentCatalogLine.lineDiscountPercent = 0.0
                                    }
                                }
                            }else {
                                currentCatalogLine.unitPrice = input.toDouble()
                                currentCatalogLine.lineDiscountPercent = percentValue
                                if (currentCatalogLine.quantity == 0.0) currentCatalogLine.quantity = 1.0
                                unitPriceChangeItemAdd = true
                                if(currentCatalogListAdapter.addItemSalesLine(currentCatalogLine,context!!,"")) {
                                    unitPriceChangeItemAdd = false
                                    changeUnitOfMeasureInDetails(currentCatalogLine)
                                    val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
                                    orderLinePriceText.startAnimation(shake)
                                    currentCatalogLine.lineDiscountPercent = 0.0
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
        }
    }
}
