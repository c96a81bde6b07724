package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter

class SalesOrderLineCardOrderDetailsFragment : DialogFragment() {

    lateinit var currentCatalogLine: CatalogLineModel.CatalogLine
    private lateinit var currentContext: SalesOrderCatalogActivity

    lateinit var currentCatalogListAdapter: CatalogListAdapter

    private lateinit var globalVariables: GlobalVariables.Variables
    private lateinit var dbHelper: DBHelper.DatabaseConn
    private lateinit var globalFunctions: GlobalFunctions
    private lateinit var extensionFunctions: ExtensionFunctions

    private lateinit var recylerViewUnits: RecyclerView

    private lateinit var orderLineDescriptionText: TextView
    private lateinit var orderLineQuantityText: TextView
    private lateinit var orderLineSizeText: TextView

    private lateinit var textViewFreeItem: TextView
    private lateinit var textViewSalesOrderLineDiscount: TextView

    private lateinit var stockText1Image: TextView
    private lateinit var stockText: TextView
    private lateinit var stockText1: TextView

    internal lateinit var orderLinePriceText: TextView

    private fun lineDiscountControl() {
        try {
            // A missing header turns into the string "null", which matches neither branch, so the
            // discount label stays as it was.
            var documentType = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, currentContext.docNo)?.documentType.toString()

            if(documentType == "Credit Memo"){
                textViewSalesOrderLineDiscount.visibility = View.INVISIBLE
            } else if (documentType == "Order") {

                // Free lines are skipped, so their stored lineDiscount and the label's visibility
                // stay unchanged.
                if (!currentCatalogLine.freeItem) {
                    var lineDiscount: Double = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, currentCatalogListAdapter.docNo, currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!, currentCatalogLine.freeItem)

                    // The discount is kept on the line as well as shown, even when it is zero.
                    currentCatalogLine.lineDiscount = lineDiscount

                    if (lineDiscount> 0) {
                        textViewSalesOrderLineDiscount.visibility = View.VISIBLE
                        textViewSalesOrderLineDiscount.text = "£ "+extensionFunctions.strPrice(lineDiscount)
                        textViewSalesOrderLineDiscount.startAnimation(globalFunctions.shakeCircle())
                    } else {
                        textViewSalesOrderLineDiscount.visibility = View.INVISIBLE
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun changeUnitOfMeasureInDetails(catalogLine: CatalogLineModel.CatalogLine) {
        try {
            catalogLine.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database, currentCatalogListAdapter.docNo, catalogLine.itemNo!!, catalogLine.selectedUnit!!, catalogLine.freeItem)
            //get unit of measures of catalog line
            catalogLine.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(catalogLine.itemNo!!, dbHelper.database)
            // Get price with catalog line customer and item details
            var price: Double? = globalFunctions.GetBestPrice(dbHelper.database, catalogLine.itemNo, catalogLine.selectedUnit!!, currentCatalogListAdapter.customerNo, currentCatalogListAdapter.docNo, catalogLine.freeItem)

            // A null best price throws here, so the dialog keeps showing the previous unit's
            // values.
            catalogLine.unitPrice = price!!

            // Quantity and price are set on the incoming line before it becomes current, since
            // lineDiscountControl and the unit list below read currentCatalogLine.
            currentCatalogLine = catalogLine
            orderLineDescriptionText?.text = currentCatalogLine.description
            orderLineQuantityText?.text = extensionFunctions.strQty(currentCatalogLine.quantity).toString()
            orderLinePriceText?.text = extensionFunctions.strPrice(currentCatalogLine.unitPrice).toString()
            orderLineSizeText?.text = currentCatalogLine.unitSize + " x " + currentCatalogLine.packSize
            //fill sales unit list
            globalFunctions.fillCatalogUnitList(
                currentCatalogLine.unitList!!,
                currentContext, recylerViewUnits,
                currentCatalogLine, currentCatalogListAdapter,
                this
            )

            lineDiscountControl()

            // The free-item line (freeItem = true) for the same item and unit is read apart from
            // the paid line. If it is missing, the !! throws and the later steps are skipped.
            var freeItemLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database, currentContext.docNo, this.currentCatalogLine.itemNo!!, this.currentCatalogLine.selectedUnit!!, true)
            if (freeItemLine!!.quantity != null) {
                textViewFreeItem.text = extensionFunctions.strQty(freeItemLine.quantity!!).toString()
            } else {
                textViewFreeItem.text = extensionFunctions.strQty(0.0).toString()
            }

            // The selected unit must be in unitList, or the !! below throws and the reason code
            // and selection are not updated.
            var selectedUnitQty = currentCatalogLine.unitList?.firstOrNull { it -> it!!.unit == currentCatalogLine.selectedUnit }
            this.enterStockQty(selectedUnitQty = selectedUnitQty!!.qtyPerUnit)
            var documentType = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, currentContext.docNo)?.documentType.toString()

            // Only credit memos refresh the reason code.
            if(documentType == "Credit Memo"){
                this.updateReasonCode(false)
            }
            this.setSalesLineSelectedItem()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Stock is held in base units, so it is divided by the selected unit's qtyPerUnit: 24 in stock
     * at 6 per unit shows 4. A qtyPerUnit of 0 gives Infinity or NaN rather than throwing.
     */
    fun enterStockQty(selectedUnitQty: Double) {
        try {
            var qty = this.currentCatalogLine.stockQty / selectedUnitQty

            if (qty <= 0) {
                stockText.setTextColor(Color.parseColor("#CC0000"))
            } else {
                stockText.setTextColor(Color.parseColor("#669900"))
            }

            stockText.text = "Stock : $qty"
            stockText1.text = extensionFunctions.strQty(qty)

            if (qty >= 0) {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_in_svg)
            } else {
                stockText1Image.setBackgroundResource(R.drawable.ic_stock_out_svg)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

}
