/*
 * Sorts catalog lines by item number, lowest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

import java.util.Comparator

class CatalogSortByItemNo<T:CatalogLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // Null item numbers sort first, and equal ones return zero.
        return compareValues(a!!.itemNo, b!!.itemNo)
    }
}
