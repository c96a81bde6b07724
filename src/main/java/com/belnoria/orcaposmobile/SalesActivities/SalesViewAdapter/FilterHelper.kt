/*
 * Filters the customer list shown by CustomerListAdapter, using a case-insensitive substring match
 * on name, customer number or city. performFiltering always searches the list given at
 * construction, so a broader query can bring back customers that an earlier, narrower query left
 * out. publishResults hands the result to the adapter's setFilter and then rebinds every row.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.widget.Filter

import com.belnoria.orcaposmobile.Models.CustomerModel

import java.util.Locale

class FilterHelper(allCustomers : ArrayList<CustomerModel.Customer>, adapter: CustomerListAdapter): Filter() {

    var currentList : ArrayList<CustomerModel.Customer>
    var currentAdapter: CustomerListAdapter

    init {
        currentList = allCustomers
        currentAdapter = adapter
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()

        // A null or empty query returns the original list object itself rather than a copy.
        if (constraint != null && constraint.isNotEmpty()) {
            // The query and each field are lower-cased with the default locale, so "LON" matches
            // the city "London".
            val searchConstraint = constraint.toString().lowercase(Locale.getDefault())
            val filteredCustomers = ArrayList<CustomerModel.Customer>()

            for (i in currentList) {
                val name = i?.name?.lowercase(Locale.getDefault())
                val customerNumber = i?.customerNo?.lowercase(Locale.getDefault())
                val city = i?.city?.lowercase(Locale.getDefault())
                // Checks short-circuit, so customerNo is read only when the name misses and city
                // only when both miss. A null entry or null field counts as no match.
                if (name?.contains(searchConstraint) == true || customerNumber?.contains(searchConstraint) == true || city?.contains(searchConstraint) == true) {
                    filteredCustomers.add(i)
                }
            }
            results.values = filteredCustomers
            results.count = filteredCustomers.size

        } else {
            results.values = currentList
            results.count = currentList.size
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // The cast is unchecked. It relies on performFiltering, which only ever stores an
        // ArrayList of customers in values.
        val filteredCustomers = results?.values as ArrayList<CustomerModel.Customer>
        currentAdapter.setFilter(filteredCustomers)
        currentAdapter.notifyDataSetChanged()
    }

}
