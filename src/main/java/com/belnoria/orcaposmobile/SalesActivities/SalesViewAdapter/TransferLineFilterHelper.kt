/*
 * Narrows a list of transfer lines to those whose item name contains the typed text, ignoring
 * case, and passes the result to the row adapter. Filter calls performFiltering to build the
 * matching list, then publishResults to hand it to setFilter and refresh the rows.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.widget.Filter

import com.belnoria.orcaposmobile.Models.TransferLineModel.TransferLine
import java.util.Locale

class TransferLineFilterHelper(
        allSalesLines: ArrayList<TransferLine?>,
        adapter: TransferLineRowAdapter
) : Filter() {
        /**
         * The full source list, searched on every call; results never replace it, so a shorter
         * query widens the matches again.
         */
        var currentList: ArrayList<TransferLine?>
        var currentAdapter: TransferLineRowAdapter



        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if (constraint != null && constraint.length > 0) {
                val filteredLineList = ArrayList<TransferLine?>()
                // Both sides are lowercased with the default locale, so "Bolt" matches an item
                // named "Steel bolt".
                val charText = constraint.toString().lowercase(Locale.getDefault())
                for (row in currentList) {
                    val validChars = row?.itemName?.lowercase(Locale.getDefault())
                    // A null row or itemName counts as no match.
                    if (validChars?.contains(charText) == true) {
                        filteredLineList.add(row)
                    }
                }
                results.values = filteredLineList
                results.count = filteredLineList.size
            } else {
                // A null or empty query returns the source list itself.
                results.values = currentList
                results.count = currentList.size
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            currentAdapter.setFilter(results?.values as ArrayList<TransferLine?>)
            currentAdapter.notifyDataSetChanged()
        }

        init {
            currentList = allSalesLines
            currentAdapter = adapter
        }
}
