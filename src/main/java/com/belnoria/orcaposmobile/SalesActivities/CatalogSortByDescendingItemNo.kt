/*
 * Sorts catalog lines by item number, highest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

import java.util.Comparator

class CatalogSortByDescendingItemNo<T: CatalogLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // Passing b before a puts null item numbers last.
        return compareValues(b!!.itemNo, a!!.itemNo)
    }
}
