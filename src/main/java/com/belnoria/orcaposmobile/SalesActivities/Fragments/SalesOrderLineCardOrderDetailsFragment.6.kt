package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter

/**
 * Dialog showing the quantity, price, return reason and free-item count of currentCatalogLine.
 * Each public method catches and prints any exception, so a failure partway through leaves the
 * views only partly refreshed.
 */
class SalesOrderLineCardOrderDetailsFragment : DialogFragment() {
    lateinit var orderLinePriceText: TextView
         private lateinit var  orderLineQuantityText: TextView
         private lateinit var textViewReturnReason: TextView
         private lateinit var textViewFreeItem: TextView

    private var unitPriceChangeItemAdd: Boolean = false

    private lateinit var globalFunctions: GlobalFunctions
    private lateinit var globalVariables: GlobalVariables.Variables
    private lateinit var dbHelper: DBHelper.DatabaseConn
    private lateinit var extensionFunctions: ExtensionFunctions
    private val lCode = ""
    /**
     * Opens MyCalculator seeded with the quantity currently shown. If the text does not parse as a
     * number, the non-null assertion throws, the catch absorbs it and no calculator opens.
     */
    fun openQuantityCalculatorFragment() {
        try {
            val myCalculator = MyCalculator().newInstance(currentCatalogLine)
            val bundle = Bundle()
            var qty = 0.0
            if(lCode == "tr") {
                 // Turkish texts use a decimal comma
                 qty = orderLineQuantityText.text.toString().replace(',','.').toDoubleOrNull()!!
            } else {
                qty = orderLineQuantityText.text.toString().toDoubleOrNull()!!
            }
            bundle.putDouble("qty", qty)
            bundle.putInt("position", 0)
            bundle.putString("calcType", "quantity")
            bundle.putString("itemNo", currentCatalogLine.itemNo)
            myCalculator!!.arguments = bundle
            myCalculator.show(globalVariables.g_SalesOrderCardActivity!!.fragmentManager, "MyCalculator")


        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Mirrors the quantity calculator. The price still travels under the "qty" key, and only
     * calcType "unitPrice" tells the two apart.
     */
    fun openPriceCalculatorFragment() {
        try {
            val myCalculator = MyCalculator().newInstance(currentCatalogLine)
            val bundle = Bundle()
            var qty = 0.0
            if(lCode == "tr") {
                // Turkish texts use a decimal comma
                qty = orderLinePriceText.text.toString().replace(',','.').toDoubleOrNull()!!
            } else {
                qty = orderLinePriceText.text.toString().toDoubleOrNull()!!
            }
            bundle.putDouble("qty", qty)
            bundle.putInt("position", 0)
            bundle.putString("calcType", "unitPrice")
            bundle.putString("itemNo", currentCatalogLine.itemNo)
            myCalculator!!.arguments = bundle
            myCalculator.show(globalVariables.g_SalesOrderCardActivity!!.fragmentManager, "MyCalculator")


        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    override fun onDetach() {
        super.onDetach()
    }
    fun updateReasonCode(animation : Boolean) {
        try {

            val order = globalVariables.salesLineDatabaseController.getLine(
                dbHelper.database,
                currentContext.docNo,
                currentCatalogLine.itemNo!!,
                currentCatalogLine.selectedUnit!!,
                false
            )
            // Both an empty string and null count as no reason, so the red prompt is shown.
            if (order?.returnReasonCode != "" && order?.returnReasonCode != null) {
                // A code with no matching record leaves the label blank rather than showing the
                // prompt.
                textViewReturnReason.text = globalVariables.returnReasonDatabaseController.getReturnReason(
                    dbHelper.database,
                    order.returnReasonCode!!
                )?.description
                textViewReturnReason.setTextColor(Color.BLACK)
                // Only updateDeleteItem asks for the shake. updateAddItem passes false.
                if (animation) {
                    val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                    textViewReturnReason.startAnimation(animShake)
                }
            } else {
                textViewReturnReason.text= "Return Reason ?"
                textViewReturnReason.setTextColor(Color.parseColor("#FFCC0000"))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun updateFreeItem(quantity : Double) {
        try {
            // The free-item count is shown only on lines that are not themselves free items.
            if(!currentCatalogLine.freeItem) {

                textViewFreeItem.text =  extensionFunctions.strQty(quantity).toString()
                val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
                textViewFreeItem.startAnimation(animShake)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    lateinit var currentCatalogLine: CatalogLineModel.CatalogLine
    private lateinit var currentContext: SalesOrderCatalogActivity
    lateinit var currentCatalogListAdapter: CatalogListAdapter

    @SuppressLint("WrongConstant")
    fun updateAddItem() {
        try {
            orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            // With hot sales on, stock is recomputed and then scaled by the selected unit's
            // qtyPerUnit. If the selected unit is missing from unitList, the assertion throws and
            // the animation, reason check, discount and pager refresh are all skipped.
            if (globalVariables.systemSetupDatabaseController.getSystemSetup(
                    dbHelper.database
                ).hotSales!!
            ) {
                currentCatalogLine.stockQty =
                    globalFunctions.getProductStock(
                        currentCatalogLine.itemNo,
                        currentCatalogLine.unitList!!
                    )
                enterStockQty(currentCatalogLine.unitList?.firstOrNull { it!!.unit == currentCatalogLine.selectedUnit }!!.qtyPerUnit)
            }
            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
            orderLineQuantityText.startAnimation(animShake)
            // A return reason is only required on Credit Memo documents.
            if(globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,currentContext.docNo)?.documentType ==  "Credit Memo") {
                updateReasonCode(false)

            }
            // Discount is re-evaluated before the pager refresh so the pager reads the updated
            // line.
            lineDiscountControl()
            globalVariables.g_SalesOrderCardActivity!!.salesLinePagerControl()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun updateDeleteItem() {
        try {
            orderLineQuantityText.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
            orderLineQuantityText.startAnimation(animShake)
            if (globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database).hotSales!!) {
                currentCatalogLine.stockQty = globalFunctions.getProductStock(currentCatalogLine.itemNo,currentCatalogLine.unitList!!)
                enterStockQty(currentCatalogLine.unitList?.firstOrNull { it!!.unit == currentCatalogLine.selectedUnit }!!.qtyPerUnit)
            }
            // Unlike an add, a delete re-prices the line with the best price for this customer and
            // document. A null price throws here, and the price label keeps its old value.
            currentCatalogLine.unitPrice = globalFunctions.GetBestPrice(dbHelper.database,currentCatalogLine.itemNo,currentCatalogLine.selectedUnit!!,currentCatalogListAdapter.customerNo,currentCatalogListAdapter.docNo,currentCatalogLine.freeItem)!!
            orderLinePriceText.text = extensionFunctions.strPrice(currentCatalogLine.unitPrice).toString()
            if(globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database,currentContext.docNo)?.documentType ==  "Credit Memo") {
                updateReasonCode(true)

            }
            lineDiscountControl()
            globalVariables.g_SalesOrderCardActivity!!.salesLinePagerControl()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun changeUnitPriceUpdateFunction() {
        try {
            unitPriceChangeItemAdd = false
            changeUnitOfMeasureInDetails(currentCatalogLine)
            val animShake = AnimationUtils.loadAnimation(context, R.anim.shake)
            orderLinePriceText.startAnimation(animShake)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
