/*
 * Shows the units of measure for one catalog line as a tappable list and lets the user choose one.
 * Each row shows the unit code in upper case. The row matching catalogLine.selectedUnit gets a
 * filled background, and the whole RecyclerView gets a border drawable, both picked by that unit's
 * color tag. Other rows get a white background with text tinted by the selected unit's tag.
 * Choosing a unit, by tapping a row or calling changeUnit, writes it into the shared catalogLine,
 * tells catalogListAdapter and the details fragment if there is one, then rebinds every row so the
 * highlight moves.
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

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.Models.ItemUnitModel.ItemUnit
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderLineCardOrderDetailsFragment

import java.util.Locale

/**
 * catalogLine is mutated in place, so every holder of that object sees the new selection; the
 * fragment is nullable and its presence also switches on larger text on mid-size screens.
 */
class ItemUnitListAdapter(allUnits: ArrayList<out ItemUnit?>, private val catalogLine: CatalogLine, private val catalogListAdapter: CatalogListAdapter, private val recyclerView: RecyclerView,private val salesOrderLineCardOrderDetailsFragment: SalesOrderLineCardOrderDetailsFragment? ): RecyclerView.Adapter<ItemUnitListAdapter.ItemUnitViewHolder>() {
    /**
     * getItemCount and binding read this list directly, so assigning a new list shows only after
     * the adapter is notified.
     */
    var units: ArrayList<out ItemUnit?> = allUnits
    override fun getItemCount(): Int {
        return units.size
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ItemUnitListAdapter.ItemUnitViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_unitlist_row, parent, false)
        return ItemUnitViewHolder(view)
    }
    override fun onBindViewHolder(holder: ItemUnitListAdapter.ItemUnitViewHolder, position: Int) {
        holder.setData(this.units[position],position)
    }

    /**
     * Does the same steps as a row tap; itemNo and the new unit must be non-null or the !! throws;
     * notifyDataSetChanged rebinds all rows because both the old and new selected rows and every
     * unselected row's text color depend on the selection.
     */
    fun changeUnit(unit: String) {
        this.catalogLine.selectedUnit = unit
        catalogListAdapter.changeCatalogLineUnit(this.catalogLine.itemNo!!, this.catalogLine.selectedUnit!!)
        if(salesOrderLineCardOrderDetailsFragment != null)
            salesOrderLineCardOrderDetailsFragment.changeUnitOfMeasureInDetails(this.catalogLine)
        notifyDataSetChanged()
    }
    inner class ItemUnitViewHolder(unitRow: View): RecyclerView.ViewHolder(unitRow) {
        var currentUnitRow: LinearLayout
        val config: Configuration
        var textViewUnitCode: TextView
        init{
            // The row layout's root must be a LinearLayout, otherwise this cast throws.
            currentUnitRow = unitRow as LinearLayout
            textViewUnitCode = unitRow.findViewById(R.id.textViewItemUnitRowCode)
            config = unitRow.resources.configuration
        }

        fun setData(unit: ItemUnit?, position: Int) {
            if (null != salesOrderLineCardOrderDetailsFragment) {
                val smallestWidth = config.smallestScreenWidthDp
                // Only when hosted by the details fragment: a smallest width of 700dp gets 22sp
                // text, while 800dp keeps the layout's size.
                if (smallestWidth in 600..720) {
                    textViewUnitCode.textSize = 22F
                }
            }
            textViewUnitCode.text = unit?.unit?.uppercase(Locale.getDefault())
            // Throws if the catalog line has no selected unit yet.
            selectedUnitColor(unit, catalogLine.selectedUnit!!)
            currentUnitRow.setOnClickListener {
                // A tap on a row bound to a null unit throws here.
                catalogLine.selectedUnit = unit!!.unit
                catalogListAdapter.changeCatalogLineUnit(catalogLine.itemNo!!, catalogLine.selectedUnit!!)
                if(salesOrderLineCardOrderDetailsFragment != null)
                    salesOrderLineCardOrderDetailsFragment.changeUnitOfMeasureInDetails(catalogLine)
                notifyDataSetChanged()
            }
        }

        fun selectedUnitColor(unit: ItemUnit?, selectedUnit: String): Unit {
            // The unit must be non-null; its color is converted to an Int tag that picks the
            // styling below.
            val unitTag = unit!!.color.toInt()
            if (selectedUnit == unit.unit) {
                // Tags other than 0, 1 or 2 change nothing, so the row and list keep whatever
                // styling they had before.
                when (unitTag) {
                    0 -> {
                        // The border goes on the whole RecyclerView, not the row, so the selected
                        // row's tag decides the list's frame.
                        recyclerView.setBackgroundResource(R.drawable.unit_select_layout_border)
                        textViewUnitCode.setBackgroundColor(Color.parseColor("#000000"))
                        textViewUnitCode.setTextColor(Color.WHITE)
                    }
                    1 -> {
                        recyclerView.setBackgroundResource(R.drawable.unit_select_layout_border_orange)
                        textViewUnitCode.setBackgroundColor(Color.parseColor("#D98911"))
                        textViewUnitCode.setTextColor(Color.WHITE)
                    }
                    2 -> {
                        recyclerView.setBackgroundResource(R.drawable.unit_select_layout_border_green)
                        textViewUnitCode.setBackgroundColor(Color.parseColor("#08A75E"))
                        textViewUnitCode.setTextColor(Color.WHITE)
                    }
                }
            } else {
                // Unselected units take their text color from the currently selected unit
                val currentUnit = units.filter{
                    (it!!.itemNo == catalogLine.itemNo) && (it.unit == catalogLine.selectedUnit)
                }.firstOrNull()
                var textUnitColors = "#000000"
                textViewUnitCode.setBackgroundColor(Color.WHITE)
                // The lookup also matches itemNo; if no unit matches, tag 0 is used. Example:
                // selected unit tag 2 gives every unselected row #08A75E text; an unknown tag
                // keeps the initial #000000.
                when(currentUnit?.color?.toInt() ?: 0)
                {
                    0 -> {
                        textUnitColors = "#000000"
                    }
                    1 -> {
                        textUnitColors = "#D98911"
                    }
                    2 -> {
                        textUnitColors = "#08A75E"
                    }
                }
                textViewUnitCode.setTextColor(Color.parseColor(textUnitColors))
            }
        }
    }
}
