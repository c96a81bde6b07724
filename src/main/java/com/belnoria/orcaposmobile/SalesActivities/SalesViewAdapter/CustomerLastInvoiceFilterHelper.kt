/*
 * Narrows a list of sales lines to those whose item name contains the typed text, ignoring case,
 * and hands the result to a CustomerLastInvoiceAdapter. performFiltering builds the result, and
 * publishResults installs it in the adapter and refreshes the rows.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.widget.Filter

import com.belnoria.orcaposmobile.Models.SalesLineModel.SalesLine

import java.util.Locale

class CustomerLastInvoiceFilterHelper(allLastInvoices : ArrayList<SalesLine>, adapter: CustomerLastInvoiceAdapter) : Filter() {
    var currentList: ArrayList<SalesLine> = allLastInvoices
    var currentAdapter: CustomerLastInvoiceAdapter = adapter

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val filterResults = FilterResults()
        if (constraint != null && constraint.isNotEmpty()) {
            // Both sides are lowercased with the default locale, so "MIL" becomes "mil" and
            // matches an item named "Semi-skimmed Milk".
            val constraintStr : String = constraint.toString().lowercase(Locale.getDefault())
            val filteredList = arrayListOf<SalesLine>()
            val list = currentList
            for(line in list) {
                // A null line or item name counts as no match.
                val itemName = line?.itemName?.lowercase(Locale.getDefault())
                if(itemName?.contains(constraintStr) == true) {
                    filteredList.add(line)
                }
            }
            filterResults.values = filteredList
            filterResults.count = filteredList.size

        } else {
            // A null or empty constraint restores the full starting list.
            filterResults.values = currentList
            filterResults.count = currentList.size
        }
        return filterResults
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // performFiltering sets values to an ArrayList<SalesLine> in both branches, so this cast
        // matches; notifyDataSetChanged then redraws every row.
        currentAdapter.setFilter(results?.values as ArrayList<SalesLine>)
        currentAdapter.notifyDataSetChanged()
    }
}
