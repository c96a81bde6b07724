/*
 * Binds transfer lines from TransferLinesActivity into rows showing item, unit, and shelf and
 * stock quantities, and lets the user tick lines for deletion while the activity's
 * deleteSelectSelection flag is set. Each bind reads the company record to decide whether the
 * quantity columns show, and looks up the item's units to colour the unit label. The list on
 * screen is transferLines, which setFilter swaps for another list, while myFilter keeps the list
 * it was built with. deletedSelectedOrder removes checked lines from the database, from the shown
 * list and from the filter's list. changeSelectionMode must be called after the activity flag
 * changes so that every row rebinds.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyDatabaseController
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.ItemUnitModel.ItemUnit
import com.belnoria.orcaposmobile.Models.TransferLineModel.TransferLine
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.TransferLinesActivity

import java.util.Locale

class TransferLineRowAdapter(
    allTransferLines: ArrayList<TransferLine?>,
    private val transferLinesActivity: TransferLinesActivity
) :
    RecyclerView.Adapter<TransferLineRowAdapter.TransferLineViewHolder>(), Filterable {

    /**
     * The list actually shown. It starts as the constructor list and is replaced whenever
     * setFilter is called.
     */
    var transferLines: ArrayList<TransferLine?> = allTransferLines
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    /**
     * Built from the list passed to the constructor before any setFilter call, so the filter keeps
     * that reference.
     */
    var myFilter = TransferLineFilterHelper(transferLines, this)
    var extensionFunctions = ExtensionFunctions()
    var companyDatabaseController = CompanyDatabaseController.DatabaseController
    /**
     * The line that gets a grey background when bound, matched by equality; null means no row is
     * highlighted. Rows only pick up a change to this field when they are bound again.
     */
    var visibleBorderLine: TransferLine? = null

    inner class TransferLineViewHolder(lineRow: View) : RecyclerView.ViewHolder(lineRow) {

        var currentLineRow = lineRow as LinearLayout
        var layout = currentLineRow.findViewById<View>(R.id.constraintLayoutTransferLineRow) as ConstraintLayout
        var textViewItemNo = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowItemNo) as TextView
        var textViewDescription = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowDescription) as TextView
        var textViewUnitOfMeasure = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowUOM) as TextView
        var textViewShelfQuantity = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowShelfQty) as TextView
        var textViewStockQuantity = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowStockQty) as TextView
        var checkBox = currentLineRow.findViewById<View>(R.id.checkBoxTransferLineRow) as CheckBox
        var textViewMissing = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowMissing) as TextView
        var textViewMissingBack = currentLineRow.findViewById<View>(R.id.textViewTransferLineRowMissingBack) as TextView


        fun setData(transferLine: TransferLine?, position: Int) {
            // Read from the database on every bind. Its two flags decide below whether the shelf
            // and stock quantities stay visible.
            val company = companyDatabaseController.readData(dbHelper.database)

            textViewItemNo.text = "${transferLine?.itemNo?.uppercase(Locale.getDefault())} - "
            textViewDescription.text = transferLine?.itemName?.uppercase(Locale.getDefault())
            textViewUnitOfMeasure.text = transferLine?.lineUnit?.uppercase(Locale.getDefault())
            // Both quantities are force-unwrapped, so a line with no shelf or stock quantity
            // throws here.
            textViewShelfQuantity.text = "Shelf Qty :  ${extensionFunctions.strPrice(transferLine?.shelfQuantity!!)}"
            textViewStockQuantity.text = "Stock Qty :  ${extensionFunctions.strPrice(transferLine.stockQuantity!!)}"

            // When this check fails, the row shows the missing markers. Unit colour and checkbox
            // visibility are left as they are.
            if (!globalFunctions.salesLineDeletedItemControl(transferLine.itemNo!!, transferLine.lineUnit!!)) {
                textViewMissing.visibility = LinearLayout.VISIBLE
                textViewMissingBack.visibility = LinearLayout.VISIBLE
                checkBox.isChecked = transferLine.checked
                checkBox.setOnClickListener {
                    if (transferLinesActivity.deleteSelectSelection) {
                        transferLine.checked = checkBox.isChecked
                    }
                }
                layout.setBackgroundColor(Color.WHITE)
            } else {
                textViewMissing.visibility = LinearLayout.INVISIBLE
                textViewMissingBack.visibility = LinearLayout.INVISIBLE

                selectedUnitColor(transferLine.lineUnit!!, transferLine.itemNo!!)

                // The checkbox shows, and picks up the line's checked state, only in delete-select
                // mode.
                if (transferLinesActivity.deleteSelectSelection) {
                    checkBox.visibility = LinearLayout.VISIBLE
                    checkBox.isChecked = transferLine.checked
                } else {
                    checkBox.visibility = LinearLayout.INVISIBLE
                }

                checkBox.setOnClickListener {
                    if (transferLinesActivity.deleteSelectSelection) {
                        val isChecked = checkBox.isChecked
                        transferLine.checked = isChecked
                    }
                }

                // The background is set back to white when there is no match because holders are
                // recycled and could still be grey from another line.
                if (visibleBorderLine != null) {
                    if (transferLine == visibleBorderLine!!)
                        layout.setBackgroundColor(Color.LTGRAY)
                    else
                        layout.setBackgroundColor(Color.WHITE)
                } else
                    layout.setBackgroundColor(Color.WHITE)
            }

            // A tap anywhere on the row flips the checkbox and the line's checked flag together,
            // but only in delete-select mode; otherwise the tap does nothing.
            currentLineRow.setOnClickListener {
                if (transferLinesActivity.deleteSelectSelection) {
                    val isChecked = !checkBox.isChecked
                    checkBox.isChecked = isChecked
                    transferLine.checked = isChecked
                }
            }

            if (!company.transferShelfVisible) {
                textViewShelfQuantity.text = ""
                textViewShelfQuantity.visibility = LinearLayout.INVISIBLE
            }

            if (!company.transferStockVisible) {
                textViewStockQuantity.text = ""
                textViewStockQuantity.visibility = LinearLayout.INVISIBLE
            }
        }

        /**
         * Finds the unit whose name equals selectedUnit among the item's units and maps its color
         * code 0, 1 or 2 to a fixed background. Any other code leaves the previous background in
         * place. A missing unit or a null color throws at the force-unwrap.
         */
        fun selectedUnitColor(selectedUnit: String, itemNo: String) {
            val list = globalVariables.itemUnitDatabaseController.getItemUnits(itemNo, dbHelper.database)
            val find = list.find { find: ItemUnit? -> find!!.unit == selectedUnit }
            when (find?.color!!.toInt()) {
                0 -> textViewUnitOfMeasure.setBackgroundColor(Color.parseColor("#000000"))
                1 -> textViewUnitOfMeasure.setBackgroundColor(Color.parseColor("#D98911"))
                2 -> textViewUnitOfMeasure.setBackgroundColor(Color.parseColor("#08A75E"))
            }
        }
    }

    override fun getItemCount() = transferLines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransferLineViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.transfer_list_line_row, parent, false)
        return TransferLineViewHolder(layout)
    }

    override fun onBindViewHolder(holder: TransferLineViewHolder, position: Int) {
        holder.setData(transferLines[position], position)
    }

    /**
     * Rebinds every row so that checkbox visibility and checked state follow the activity's
     * current deleteSelectSelection.
     */
    fun changeSelectionMode() {
        notifyDataSetChanged()
    }

    fun deletedSelectedOrder() {
        // The checked lines are copied out first, so removing them from transferLines inside the
        // loop does not disturb the iteration.
        val selectedList = transferLines.filter { transferLine -> transferLine!!.checked }
        selectedList.forEach { transferLine ->
            globalVariables.transferListDatabaseController.deleteSelectedLine(transferLine!!, dbHelper.database)
            globalVariables.printTransferReceipt = false
            // The index is looked up for each line because each removal shifts later positions.
            // With [A, B, C] and B and C checked, B is removed at 1, and then C is also found at
            // 1.
            val indexOf = transferLines.indexOf(transferLine)
            transferLines.removeAt(indexOf)
            // The filter keeps the full list, so a line deleted while filtered must leave it too.
            myFilter.currentList.remove(transferLine)
            notifyItemRemoved(indexOf)
            // Rebinds from the removed position to the end so that the shifted rows get their new
            // positions.
            notifyItemRangeChanged(indexOf, transferLines.size)
        }
    }

    fun setFilter(arrayList: ArrayList<TransferLine?>) {
        transferLines = arrayList
    }

    override fun getFilter(): Filter {
        return myFilter
    }
}
