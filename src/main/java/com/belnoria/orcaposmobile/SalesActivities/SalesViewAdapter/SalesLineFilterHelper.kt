/*
 * Filters sales lines by item name for a SalesOrderLineViewAdapter. performFiltering builds the
 * list of matching lines, and publishResults passes that list to the adapter and redraws it.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.widget.Filter

import com.belnoria.orcaposmobile.Models.SalesLineModel

import java.util.ArrayList
import java.util.Locale

class SalesLineFilterHelper(allSalesLines : ArrayList<SalesLineModel.SalesLine>,adapter: SalesOrderLineViewAdapter) : Filter() {
    var currentList = allSalesLines
    var currentAdapter = adapter

    override fun performFiltering(constraint: CharSequence?): FilterResults {

        var results = FilterResults()
        // A null or empty constraint returns the full currentList itself, not a copy.
        if (constraint != null && constraint!!.isNotEmpty()) {

            // Matching is a case-insensitive substring test, so "cola" matches an itemName of
            // "Diet Cola".
            val filterName = constraint.toString().lowercase(Locale.getDefault())
            val suggestedList = ArrayList<SalesLineModel.SalesLine>()


            // A line with a null itemName counts as no match.
            for (salesLine in currentList) {
                val strSalesLine = salesLine.itemName?.lowercase(Locale.getDefault())
                if (strSalesLine?.contains(filterName) == true) {
                    suggestedList.add(salesLine)
                }
            }
            results.values = suggestedList
            results.count = suggestedList.size
        } else {
            results.values = currentList
            results.count = currentList.size

        }
        return results

    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // Passes the list to setFilter, then redraws every row.
        currentAdapter.setFilter(results?.values as ArrayList<SalesLineModel.SalesLine>)
        currentAdapter.notifyDataSetChanged()

    }
}
