/*
 * Shows the lines of one sales order as a RecyclerView list inside SalesOrderLinesActivity, with
 * the view holder's setData building each row from the line plus item, company and unit data read
 * through the shared database helper. Lines whose item is gone from the item table get a missing
 * marker and a delete prompt, while the rest show VAT, amount, size or a line discount strip and
 * open the line card when tapped. The activity's deleteSelectSelection flag switches row taps into
 * checkbox selection, which deletedSelectedOrder later acts on. visibleBorderLine marks at most
 * one highlighted row, set by selectedLastItem and changeBorderLayout, and filtering goes through
 * SalesLineFilterHelper.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper.DatabaseConn
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.SalesLineModel.SalesLine
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLinesActivity

import java.util.Locale

class SalesOrderLineViewAdapter(allSalesLines: ArrayList<SalesLine>, private val salesOrderLinesActivity: SalesOrderLinesActivity) : RecyclerView.Adapter<SalesOrderLineViewAdapter.SalesOrderLineViewHolder>(), Filterable {

    /**
     * The list that binding, item count and deletion all use; updateLineList and setFilter swap it
     * by reference, while deletedSelectedOrder removes from it in place.
     */
    var salesLines: ArrayList<SalesLine> = allSalesLines
    var dbHelper: DatabaseConn = DatabaseConn
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    val globalFunctions: GlobalFunctions = GlobalFunctions()

    /**
     * Built once at construction and given the list passed to the constructor together with this
     * adapter.
     */
    var myFilter: SalesLineFilterHelper = SalesLineFilterHelper(salesLines, this)

    /**
     * The one line drawn with a light grey background, found with == against each bound line; null
     * leaves every row white.
     */
    var visibleBorderLine: SalesLine? = null

    var extensionFunctions:ExtensionFunctions = ExtensionFunctions()


    override fun getFilter(): Filter {
        return myFilter
    }

    inner class SalesOrderLineViewHolder(salesLineRow: View) : RecyclerView.ViewHolder(salesLineRow) {
        var currentSalesLineRow: LinearLayout = salesLineRow as LinearLayout

        var layout: ConstraintLayout = salesLineRow.findViewById(R.id.constraintLayoutSalesOrderLineRow)
        var textViewDescription: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowDescription)
        var textViewUnitOfMeasure: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowUOM)
        var textViewQuantity: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowQuantity)
        var textViewUnitPrice: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowPrice)
        var textViewSize: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowSize)
        var textViewVat: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowVAT)
        var textViewAmount: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowAmount)
        var checkBox: CheckBox = salesLineRow.findViewById(R.id.checkBoxSalesOrderLineRow)
        var textViewMissing: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowMissing)
        var textViewMissingBack: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowMissingBack)
        var textViewDiscountPercent: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowDiscountPercent)
        var imageViewSalesLineDiscount: ImageView = salesLineRow.findViewById(R.id.imageViewSalesOrderLineRowSalesLineDiscount)
        var textViewSalesLineDiscount: TextView = salesLineRow.findViewById(R.id.textViewSalesOrderLineRowSalesLineDiscount)
        var layoutSalesLineDiscount: ConstraintLayout = salesLineRow.findViewById(R.id.constraintLayoutSalesOrderLineRowSalesLineDiscount)
        /**
         * Read from the layout when the holder is created, so a recycled row whose strip was
         * collapsed to 0 can get its height back when it later shows a discounted line.
         */
        private val discountRowMaxHeight: Int = layoutSalesLineDiscount.maxHeight


        @SuppressLint("SetTextI18n")
        fun setData(salesLine: SalesLine?, position: Int) {
            textViewDescription.text = salesLine?.itemName?.uppercase(Locale.getDefault())
            textViewUnitOfMeasure.text = salesLine?.itemUnit?.uppercase(Locale.getDefault())
            // The !! throws if the line or its quantity is null, and after it Kotlin treats
            // salesLine as non-null for the rest of the method.
            textViewQuantity.text = "x " + extensionFunctions.strQty(salesLine?.quantity!!)
            if (salesLine.freeItem) {
                textViewUnitPrice.text = "  FREE"
            } else {
                textViewUnitPrice.text = "£ " + extensionFunctions.strPrice(salesLine.itemUnitPrice!!)
            }
            // Exact comparison with 0.0, so any nonzero percent, negative included, shows the
            // label.
            if (salesLine.discountPercentValue!=0.0){
                textViewDiscountPercent.visibility = VISIBLE
                textViewDiscountPercent.text = " %"+extensionFunctions.strPercent(salesLine.discountPercentValue!!)+' '
            }else{
                textViewDiscountPercent.visibility = INVISIBLE
                textViewDiscountPercent.text = ""
            }

            // The line's item no longer exists in the item table
            if (!globalFunctions.salesLineDeletedItemControl(salesLine.itemNo!!, salesLine.itemUnit!!)) {
                textViewMissing.visibility = VISIBLE
                textViewMissingBack.visibility = VISIBLE
                // In this branch VAT, amount and size are blanked and the item is not looked up,
                // since it no longer exists.
                textViewVat.text = ""
                textViewAmount.text = ""
                textViewSize.text = ""
                checkBox.visibility = if (salesOrderLinesActivity.deleteSelectSelection) VISIBLE else INVISIBLE
                checkBox.isChecked = salesLine.checked
                // Replaced on every bind so the listener writes to the line now shown, not to one
                // bound earlier.
                checkBox.setOnClickListener { salesLine.checked = checkBox.isChecked }
                layout.setBackgroundColor(if (salesLine == visibleBorderLine) Color.LTGRAY else Color.WHITE)
                // Outside selection mode a tap offers to delete the line, and in selection mode it
                // flips the checkbox and copies the new state onto the line.
                currentSalesLineRow.setOnClickListener {
                    if (!salesOrderLinesActivity.deleteSelectSelection) {
                        val builder = globalFunctions.getAlertDialog(
                            salesLine.itemName + "(" + salesLine.itemUnit + ")This item in the item table is no more.\nNot available.Do you want to delete?",
                            "Missing Info !", salesOrderLinesActivity
                        )
                        builder.setPositiveButton("YES") { dialog, _ ->
                            try {
                                // The row is deleted from the database first, then the activity
                                // reloads its list; the dialog is dismissed only if both steps
                                // succeed, otherwise the stack trace is printed and the dialog
                                // stays open.
                                globalVariables.salesLineDatabaseController.deleteSelectedLine(salesLine, dbHelper.database)
                                salesOrderLinesActivity.updateList()
                                dialog.dismiss()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        builder.setNeutralButton("No") { dialog, _ -> dialog.dismiss() }
                        // Not cancelable, so the user has to press YES or No.
                        builder.setCancelable(false)
                        builder.show()
                    } else {
                        checkBox.isChecked = !checkBox.isChecked
                        salesLine.checked = checkBox.isChecked
                    }
                }
            } else {
                textViewMissing.visibility = INVISIBLE
                textViewMissingBack.visibility = INVISIBLE
                // Fetched for its VAT rate and pack and unit sizes, which the line itself does not
                // carry.
                val item = globalVariables.itemDatabaseController.getItem(salesLine.itemNo!!, dbHelper.database)
                // The company's salesLineDiscount setting is read on every bind; when it is off,
                // the discount strip is always collapsed and the size is shown instead.
                if (globalVariables.companyDatabaseController.readData(dbHelper.database).salesLineDiscount) {

                    if (salesLine.salesLineDiscountValue>0.0){
                        textViewSize.text = ""
                        layoutSalesLineDiscount.maxHeight = discountRowMaxHeight
                        // Undiscounted price with VAT: price 2.00, quantity 3 and VAT 20 give 6.00
                        // + 1.20 = 7.20, and with lineAmountInclVat 6.48 the strip shows the
                        // discount of 7.20 − 6.48 = 0.72.
                        val amount = salesLine.itemUnitPrice!! * salesLine.quantity!!
                        val amountIncludingVat = amount + (salesLine.itemUnitPrice!! * salesLine.quantity!! * item.vat / 100)
                        imageViewSalesLineDiscount.visibility = VISIBLE
                        textViewSalesLineDiscount.visibility = VISIBLE
                        val salesLineDiscountText = extensionFunctions.strLineDiscountPercent(salesLine.salesLineDiscountValue) + " - £ " + extensionFunctions.strPrice((amountIncludingVat - salesLine.lineAmountInclVat))
                        textViewSalesLineDiscount.text = salesLineDiscountText
                    }else{
                        // A maxHeight of 0 collapses the strip so the row shrinks back to its
                        // plain height.
                        layoutSalesLineDiscount.maxHeight = 0
                        imageViewSalesLineDiscount.visibility = INVISIBLE
                        textViewSalesLineDiscount.visibility = INVISIBLE
                        // Size shows only when both parts are non-empty, e.g. packSize 12 and
                        // unitSize 500g give "12 x 500g".
                        if (item.packSize != "" && item.unitSize != "") {
                            val sizeText = item.packSize+" x "+item.unitSize
                            textViewSize.text = sizeText
                        } else {
                            textViewSize.text = ""
                        }
                    }

                } else {
                    layoutSalesLineDiscount.maxHeight = 0
                    imageViewSalesLineDiscount.visibility = INVISIBLE
                    textViewSalesLineDiscount.visibility = INVISIBLE
                    if (item.packSize != "" && item.unitSize != "") {
                        val sizeText = item.packSize+" x "+item.unitSize
                        textViewSize.text = sizeText
                    } else {
                        textViewSize.text = ""
                    }
                }
                val vatText = "${item.vat} %VAT"
                textViewVat.text = vatText
                textViewAmount.text = "£  " + extensionFunctions.strPrice(salesLine.lineAmountInclVat)
                // Colours the unit label from the colour code stored for this item's unit.
                selectedUnitColor(salesLine.itemUnit!!, salesLine.itemNo!!)
                if (salesOrderLinesActivity.deleteSelectSelection) {
                    checkBox.visibility = VISIBLE
                    checkBox.isChecked = salesLine.checked
                } else {
                    checkBox.visibility = INVISIBLE
                }

                // In selection mode a tap toggles the checkbox; otherwise it fills a catalog entry
                // from this line and opens the line card.
                currentSalesLineRow.setOnClickListener {
                    if (salesOrderLinesActivity.deleteSelectSelection) {
                        checkBox.isChecked = !checkBox.isChecked
                        salesLine.checked = checkBox.isChecked
                    } else {
                        // Set to true before the card is started, so while it stays true further
                        // taps do nothing and a second card is not opened.
                        if (!globalVariables.openOrderLineCard) {
                            globalVariables.openOrderLineCard = true
                            val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, salesOrderLinesActivity.docNo)
                            // Takes the first buffered catalog entry with the same item number and
                            // overwrites its fields with this line's values; the !! throws if the
                            // buffer is null or holds no such item.
                            var line = globalVariables.g_BufferCatalogList!!.firstOrNull { s -> s!!.itemNo == salesLine.itemNo }!!

                            line.unitPrice = salesLine.itemUnitPrice!!
                            line.quantity = salesLine.quantity!!
                            line.selectedUnit = salesLine.itemUnit
                            line.freeItem = salesLine.freeItem
                            line.unitList = globalVariables.itemUnitDatabaseController.getItemUnits(line.itemNo!!, dbHelper.database)
                            // Last sales are looked up for this order's customer; order and its
                            // sellToCustomerNo must be non-null or this throws.
                            line.lastSales = globalVariables.lastSalesDatabaseController.getItemLastSales(line.itemNo, order!!.sellToCustomerNo!!, dbHelper.database)
                            // lastSalesPrice is only set when last sales exist; otherwise the
                            // entry keeps the value it already had.
                            if (line.lastSales != null) {
                                line.lastSalesPrice = line.lastSales!!.salesPrice
                            }

                            line.lineDiscount = salesLine.lineDiscount

                            val salesOrderLineCard = Intent(it.context, SalesOrderLineCardActivity::class.java)
                            salesOrderLineCard.putExtra("calculatorControl", "")
                            // The card gets its line through the catalog adapter's cardCatalogLine
                            // field rather than the intent, so it must be set before
                            // startActivity.
                            globalVariables.g_CatalogListAdapter!!.cardCatalogLine = line
                            it.context.startActivity(salesOrderLineCard)
                        }
                    }
                }
                // Checkbox clicks are copied to the line only in selection mode.
                checkBox.setOnClickListener {
                    if (salesOrderLinesActivity.deleteSelectSelection) {
                        salesLine.checked = checkBox.isChecked
                    }
                }
                if (visibleBorderLine != null) {
                    if (salesLine == visibleBorderLine) {
                        layout.setBackgroundColor(Color.LTGRAY)
                    } else {
                        layout.setBackgroundColor(Color.WHITE)
                    }
                } else {
                    layout.setBackgroundColor(Color.WHITE)
                }
            }
        }

        fun selectedUnitColor(selectedUnit: String, itemNo: String) {
            // The !! throws when no unit of the item matches or its colour is null; codes 0, 1 and
            // 2 pick fixed colours and any other code leaves the label's background as it was.
            val color = globalVariables.itemUnitDatabaseController.getItemUnits(itemNo, dbHelper.database).firstOrNull { s -> s!!.unit == selectedUnit }?.color
            when (color!!.toInt()) {
                0 -> {
                    textViewUnitOfMeasure.setBackgroundColor(Color.parseColor("#000000"))
                }
                1 -> {
                    textViewUnitOfMeasure.setBackgroundColor(Color.parseColor("#D98911"))
                }
                2 -> {
                    textViewUnitOfMeasure.setBackgroundColor(Color.parseColor("#08A75E"))
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return salesLines.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesOrderLineViewHolder {
        return SalesOrderLineViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sales_order_line_row, parent, false))
    }

    override fun onBindViewHolder(holder: SalesOrderLineViewHolder, position: Int) {
        holder.setData(salesLines[position], position)
    }

    fun changeSelectionMode() {
        // Rebinds every row so checkbox visibility follows the activity's current
        // deleteSelectSelection.
        notifyDataSetChanged()
    }

    fun deletedSelectedOrder() {
        // Checked lines are collected first and deleted in a second pass, so salesLines is not
        // changed while it is being iterated.
        val checkedLineList = arrayListOf<SalesLine>()
        salesLines.forEach {
            if (it!!.checked) {
                checkedLineList.add(it)
            }
        }
        checkedLineList.forEach {
            globalVariables.salesLineDatabaseController.deleteSelectedLine(it, dbHelper.database)
            val position = salesLines.indexOf(it)
            salesLines.removeAt(position)
            notifyItemRemoved(position)
            // Rebinds the rows from the removed position on, so rows after it are bound again at
            // their new positions.
            notifyItemRangeChanged(position, salesLines.size)
        }
    }

    fun selectedLastItem(lastModifiedLine: SalesLine?) {
        try {
            // Matches on item number, unit and free flag together, so a free and a paid line of
            // the same item and unit stay apart; only the first match is scrolled to and
            // highlighted.
            val accord = salesLines.filter { s -> s!!.itemNo==lastModifiedLine!!.itemNo && s.itemUnit==lastModifiedLine.itemUnit && s.freeItem==lastModifiedLine.freeItem }
            val selectedItem = accord.firstOrNull()
            val position = salesLines.indexOf(selectedItem)
            salesOrderLinesActivity.recyclerView.smoothScrollToPosition(position)
            // Any exception, such as a null argument meeting a line in the filter, is caught and
            // ignored, leaving scroll and highlight unchanged.
            changeBorderLayout(selectedItem)
        } catch (e: Exception) {
        }

    }

    fun changeBorderLayout(s: SalesLine?) {
        // Only one line can be highlighted; the whole list is redrawn so the old highlight is
        // cleared as well.
        visibleBorderLine = s
        notifyDataSetChanged()
    }

    fun updateLineList(newList: ArrayList<SalesLine>) {
        // Swaps in the new list by reference and redraws every row.
        salesLines = newList
        notifyDataSetChanged()
    }

    fun setFilter(arrayList: java.util.ArrayList<SalesLine>) {
        // Unlike updateLineList this does not notify, so rows change only at the next notify call
        // or rebind.
        salesLines = arrayList
    }
}
