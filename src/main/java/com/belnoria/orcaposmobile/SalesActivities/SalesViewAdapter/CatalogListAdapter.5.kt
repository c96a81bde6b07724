package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

class CatalogListAdapter(data: MutableList<CatalogLineModel.CatalogLine>, context: SalesOrderCatalogActivity) : RecyclerView.Adapter<CatalogListAdapter.CatalogLineViewHolder>(),Filterable {

    lateinit var globalVariables: GlobalVariables.Variables
    private var allCatalogModel: MutableList<CatalogLineModel.CatalogLine>

    private var filteredCatalogModel: MutableList<CatalogLineModel.CatalogLine>
    lateinit var dbHelper: DBHelper.DatabaseConn
    private lateinit var globalFunctions:GlobalFunctions
    private lateinit var cardCatalogLine:CatalogLineModel.CatalogLine
    private val context:SalesOrderCatalogActivity
    private var insertPosition:Int = 0
    private lateinit var docNo:String
    private lateinit var customerNo:String

    /**
     * The view's tag must hold the row's adapter position as an Int. The row is read from the
     * constructor's data list, and the card always opens as a free item.
     */
    private var itemListener = View.OnClickListener {

        try {
            val adapterPosition = (it.tag as Int)
            changeLinecardProduct(data[adapterPosition].itemNo,data[adapterPosition].selectedUnit!!,true)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

    }

    /**
     * Opens the line card for an item and unit. When salesLineDeletedItemControl returns false,
     * the card is not opened; instead the user is asked whether to delete the existing sales line.
     */
    fun changeLinecardProduct(itemNo:String,unitOfMeasureCode:String,freeItem:Boolean){

        try {
            if(globalFunctions.salesLineDeletedItemControl(itemNo,unitOfMeasureCode)){
                val line: CatalogLineModel.CatalogLine? = globalVariables.g_BufferCatalogList!!.find { model -> model!!.itemNo!! == itemNo }
                if (freeItem) {
                    // free item, open line card
                    if (!globalVariables.openOrderLineCard) {
                        // The flag is set before startActivity, so further taps while it is true
                        // open no second card.
                        globalVariables.openOrderLineCard = true
                        // A separate line is built for the free item, so the buffered catalog line
                        // keeps its own unit, quantity and price.
                        val freeLine = CatalogLineModel.CatalogLine()
                        freeLine.itemNo = line!!.itemNo
                        freeLine.selectedUnit = unitOfMeasureCode
                        freeLine.freeItem = freeItem
                        freeLine.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(freeLine.itemNo!!,dbHelper.database)
                        freeLine.unitPrice = globalFunctions.GetBestPrice(dbHelper.database, freeLine.itemNo, freeLine.selectedUnit!!, customerNo,docNo,freeLine.freeItem)!!
                        // Quantity and discount are looked up with the free flag, so the free and
                        // paid lines of the same item and unit are read separately.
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
                        insertPosition = globalVariables.g_BufferCatalogList!!.indexOf(cardCatalogLine)
                        context.startActivity(intent)
                    }
                } else {
                    // normal item, open line card
                    if (!globalVariables.openOrderLineCard) {
                        globalVariables.openOrderLineCard = true
                        // Unlike the free case, the buffered catalog line itself is changed, so
                        // the new unit, quantity and price stay on it after the card closes.
                        line!!.selectedUnit = unitOfMeasureCode
                        line.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem )
                        line.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(line.itemNo!!, dbHelper.database)
                        line.unitPrice = globalFunctions.GetBestPrice(dbHelper.database, line.itemNo, line.selectedUnit!!, customerNo, docNo,line.freeItem)!!
                        line.lastSales = globalVariables.lastSalesDatabaseController.getItemLastSales(line.itemNo,customerNo, dbHelper.database)
                        line.lineDiscount = globalVariables.salesLineDatabaseController.getLineDiscount(dbHelper.database, docNo, line.itemNo!!, line.selectedUnit!!,freeItem)
                        val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                        intent.putExtra("calculatorControl", "")
                        cardCatalogLine = line
                        insertPosition = globalVariables.g_BufferCatalogList!!.indexOf(cardCatalogLine)
                        context.startActivity(intent)
                    }
                }
            }
            else {

                val salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database, docNo, itemNo,unitOfMeasureCode,freeItem)

                        val mAlertDialogBuilder: AlertDialog.Builder
                        // The dialog is attached to the sales order lines screen when one is set,
                        // otherwise to this catalog screen.
                        if (globalVariables.g_SalesOrderLinesActivity != null) {
                            mAlertDialogBuilder = globalFunctions.getAlertDialog(
                                salesLine!!.itemName + "(" + unitOfMeasureCode + ") This item in the item table is no more.\nNot available.Do you want to delete?",
                                "Missing Info !",globalVariables.g_SalesOrderLinesActivity!!)
                        } else
                            mAlertDialogBuilder = globalFunctions.getAlertDialog(
                                salesLine!!.itemName + "(" + unitOfMeasureCode + ") This item in the item table is no more.\nNot available.Do you want to delete?",
                                "Missing Info !",context)
                        mAlertDialogBuilder.setPositiveButton("YES") { di, _ ->
                            try {
                                globalVariables.salesLineDatabaseController.deleteSelectedLine(salesLine, dbHelper.database)

                                // The lines screen is refreshed only when it exists; this adapter
                                // is not redrawn here.
                                if (globalVariables.g_SalesOrderLinesActivity != null) {
                                    globalVariables.g_SalesOrderLinesActivity!!.updateList()
                                }

                                di.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        mAlertDialogBuilder.setNeutralButton("No") { di, _ -> di.dismiss() }
                        // The dialog cannot be dismissed by back or an outside touch, so the user
                        // must answer YES or No.
                        mAlertDialogBuilder.setCancelable(false)
                        mAlertDialogBuilder.show()
                    }

        }
        catch (ne:Exception){
            // Any failure, such as a null from a !! lookup, is only logged and the card is not
            // opened.
            ne.printStackTrace()
        }
    }

    fun updateAdapter() {
        notifyDataSetChanged()
    }


    /**
     * When no card is open, the card is opened for the item. When a card is open, it is closed
     * with onBackPressed and reopened for the new item.
     */
    fun openProductCard(itemNo: String,unitOfMeasureCode: String) {

        try {
            if (!globalVariables.openOrderLineCard) {
                globalVariables.openOrderLineCard = true
                val line = globalVariables.g_BufferCatalogList!!.firstOrNull {it!!.itemNo == itemNo}
                // The index comes from the activity's displayed list, not the buffer. It is -1
                // when the item is not shown, and then there is no scroll and insertPosition is
                // kept.
                val index = context.data.indexOf(line)
                line!!.quantity = globalVariables.salesLineDatabaseController.getLineQuantity(dbHelper.database,docNo, line.itemNo!!, line.selectedUnit!!,line.freeItem )
                line.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(line.itemNo!!, dbHelper.database)

                val uom = line.unitList?.firstOrNull {unit -> unit!!.unit == unitOfMeasureCode}
                // If the requested unit is not one of the item's units, the first unit is used. An
                // empty unit list throws here and ends in the catch below.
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
                if (index >=0) {
                    insertPosition = index
                    context.changeScroll(index)
                }
            }
            else {
                globalVariables.g_SalesOrderCardActivity?.onBackPressed()
                val line: CatalogLineModel.CatalogLine? = globalVariables.g_BufferCatalogList!!.find { model -> model!!.itemNo == itemNo }
                val index = context.data.indexOf(line)
                // This path takes the unit as given, without the fallback check above.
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

    /**
     * filteredCatalogModel starts empty and allCatalogModel refers to the caller's list itself, so
     * later changes to that list show up here.
     */
    init {
        this.allCatalogModel = data
        this.filteredCatalogModel = ArrayList()
        this.context = context
    }

    fun updateList(list: MutableList<CatalogLineModel.CatalogLine>) {
        allCatalogModel = list
        notifyDataSetChanged()
    }

    fun updateClosedCardProduct( ){
        // Redraws only the row of the most recently opened card, so insertPosition must still
        // point at that row.
        notifyItemChanged(insertPosition)
    }

}
