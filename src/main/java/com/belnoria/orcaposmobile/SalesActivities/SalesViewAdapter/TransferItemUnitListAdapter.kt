/*
 * Lists the units one transfer line's item can use and highlights the unit the line currently has.
 * Tapping a row stores that unit in transferLine and passes the item number and unit to
 * TransferListAdapter.changeLineUnit. It then rebinds every row so the highlight moves. The
 * selected row gets a filled background and white text, and the hosting RecyclerView's border
 * matches its color status. Other rows get a white background with text in the selected unit's
 * color.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.R

import java.util.Locale

class TransferItemUnitListAdapter(
    allUnits: ArrayList<ItemUnitModel.ItemUnit?>,
    private val transferLine: TransferViewModel.TransferLine,
    private val transferListAdapter: TransferListAdapter,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<TransferItemUnitListAdapter.ItemUnitViewHolder>() {

    /**
     * The rows shown; the same list object given to the constructor.
     */
    var units: ArrayList<ItemUnitModel.ItemUnit?>

    init {
        units = allUnits
    }


    override fun getItemCount(): Int {
        return units.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemUnitViewHolder {
        val unitRow =
            LayoutInflater.from(parent.context).inflate(R.layout.item_unitlist_row, parent, false)

        return ItemUnitViewHolder(unitRow)
    }

    override fun onBindViewHolder(holder: ItemUnitViewHolder, position: Int) {
        holder.setData(units[position], position)
    }

    inner class ItemUnitViewHolder(unitRow: View) : RecyclerView.ViewHolder(unitRow) {
        var currentUnitRow: LinearLayout = unitRow as LinearLayout
        var textViewUnitCode: TextView =
            unitRow.findViewById(R.id.textViewItemUnitRowCode) as TextView

        //Color defaultColor- Black, 1 - Orange, 2 - Green
        val config: Configuration = unitRow.resources.configuration

        fun setData(unit: ItemUnitModel.ItemUnit?, position: Int) {

            // Spaces are removed and the code is upper-cased before the whole quantity is
            // appended, so unit "pc s" with qtyPerUnit 12.0 reads PCS(12).
            textViewUnitCode.text = "${
                unit?.unit?.replace(" ", "")?.uppercase(Locale.getDefault()) ?: ""
            }(${unit!!.qtyPerUnit.toInt()})"

            // transferLine.selectedUnit must already be set when rows are bound.
            selectedUnitColor(unit, transferLine.selectedUnit!!)

            //row click
            currentUnitRow.setOnClickListener {

                transferLine.selectedUnit = unit.unit

                transferListAdapter.changeLineUnit(transferLine.itemNo!!, transferLine.selectedUnit!!)

                // Every row is rebound because the old selection must lose its highlight and all
                // other rows take their text color from the new selection.
                notifyDataSetChanged()
            }

        }

        fun selectedUnitColor(unit: ItemUnitModel.ItemUnit?, selectedUnit: String) {
            // The color field is truncated to a status: 0 black, 1 orange, 2 green, matching the
            // drawables and hex values below.
            val unitColorStatus = unit!!.color.toInt()

            if (selectedUnit == unit.unit) {
                // Status values other than 0, 1 and 2 change neither the border nor the row
                // colors.
                when (unitColorStatus) {

                    0 -> {
                        //black
                        recyclerView.setBackgroundResource(R.drawable.unit_select_layout_border)
                        textViewUnitCode.setBackgroundColor(Color.parseColor("#000000"))
                        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
                        textViewUnitCode.setTextColor(-1)

                    }
                    1 -> {
                        //orange
                        recyclerView.setBackgroundResource(R.drawable.unit_select_layout_border_orange)
                        textViewUnitCode.setBackgroundColor(Color.parseColor("#D98911"))
                        textViewUnitCode.setTextColor(-1)
                    }
                    2 -> {
                        //green
                        recyclerView.setBackgroundResource(R.drawable.unit_select_layout_border_green)
                        textViewUnitCode.setBackgroundColor(Color.parseColor("#08A75E"))
                        textViewUnitCode.setTextColor(-1)

                    }
                }

            } else {
                // Finds this item's currently selected unit so unselected rows echo its color. If
                // that unit has status 1, every other row gets orange text on white.
                val line = units.filter { f -> f!!.itemNo == transferLine.itemNo && f.unit == transferLine.selectedUnit }
                    .firstOrNull()
                textViewUnitCode.setBackgroundColor(-1)

                // No match or an unknown status falls back to black text.
                var textColorCode = when (line?.color?.toInt()) {
                    null -> "#000000"
                    0 -> "#000000"
                    1 -> "#D98911"
                    2 -> "#08A75E"
                    else -> {
                        "#000000"
                    }
                }

                textViewUnitCode.setTextColor(Color.parseColor(textColorCode))
            }
        }
    }
}
