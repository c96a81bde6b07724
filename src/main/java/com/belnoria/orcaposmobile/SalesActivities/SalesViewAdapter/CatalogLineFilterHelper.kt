/*
 * Filters the catalog lines shown by a CatalogListAdapter using two search terms held on
 * SalesOrderCatalogActivity. performFiltering reads both terms, filters currentList and returns
 * the matches; Android's Filter runs it off the main thread, then publishResults hands the list to
 * currentAdapter and refreshes it on the main thread. Each pass starts again from currentList, so
 * clearing a term brings back lines that an earlier pass dropped.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.widget.Filter
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import java.util.Locale

class CatalogLineFilterHelper(allCatalogLines: List<CatalogLineModel.CatalogLine>,
                              adapter: CatalogListAdapter,
                              private val context: SalesOrderCatalogActivity): Filter(){
    /**
     * Source list that each pass filters from; results are never written back here, so it stays
     * the unfiltered set unless a caller replaces it.
     */
    var currentList: List<CatalogLineModel.CatalogLine> = allCatalogLines
    var currentAdapter: CatalogListAdapter = adapter

    /**
     * The constraint argument is ignored; both terms are read from the activity's searc1Text and
     * searc2Text on every pass. Matching is a case-insensitive substring test in the default
     * locale, and a null field on a line counts as no match.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val filterResults = FilterResults()
        // With no second term, only the first decides: a non-empty first term filters on
        // description, unitSize, itemNo and brand, otherwise the whole currentList is returned.
        if (context.searc2Text == "") {
            if (context.searc1Text != "" && context.searc1Text!!.isNotEmpty()){
                val filteredList: List<CatalogLineModel.CatalogLine> = currentList.filter { l -> l.description?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true || l.unitSize?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true || l.itemNo?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true || l.brand?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true }
                filterResults.values = filteredList
                filterResults.count = filteredList.size
            }else{
                filterResults.values = currentList
                filterResults.count = currentList.size
            }
        } else {
            // Both terms chain: for searc1Text "cola" and searc2Text "330", a line is kept only if
            // one of its four fields contains "cola" and then one of description, unitSize,
            // packSize or brand contains "330".
            if (context.searc1Text != "" && context.searc1Text!!.isNotEmpty()){
                val filteredList: List<CatalogLineModel.CatalogLine> = currentList.filter { line -> line.description?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true || line.unitSize?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true || line.itemNo?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true || line.brand?.lowercase(Locale.getDefault())?.contains(context.searc1Text!!.lowercase(Locale.getDefault())) == true }
                if (context.searc2Text != "" && context.searc1Text!!.isNotEmpty()){
                    // The second search narrows the first result by pack size instead of item number
                    val finalFilterList = filteredList.filter { f -> f.description?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true || f.unitSize?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true || f.packSize?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true || f.brand?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true }
                    filterResults.values = finalFilterList
                    filterResults.count = finalFilterList.size
                } else {
                    filterResults.values = filteredList
                    filterResults.count = filteredList.size
                }
            } else if (context.searc2Text != "" && context.searc2Text!!.isNotEmpty()){
                val filteredList: List<CatalogLineModel.CatalogLine> = currentList.filter { l -> l.description?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true || l.unitSize?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true || l.itemNo?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true || l.brand?.lowercase(Locale.getDefault())?.contains(context.searc2Text!!.lowercase(Locale.getDefault())) == true }
                filterResults.values = filteredList
                filterResults.count = filteredList.size
            }else{
                filterResults.values = currentList
                filterResults.count = currentList.size
            }
        }

        // Every branch sets count to the size of the list it stores in values, so the two always
        // agree.
        return filterResults
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // The adapter's shown list is replaced with the result, then notifyDataSetChanged makes
        // the list view redraw its rows against it.
        currentAdapter.setFilter(results!!.values as ArrayList<CatalogLineModel.CatalogLine>)
        currentAdapter.notifyDataSetChanged()
    }

}
