/*
 * Sorts catalog lines by description, highest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

import java.util.Comparator

class CatalogSortByDescendingDescription<T:CatalogLine?> : Comparator<T> {
    override fun compare(a:T,b:T):Int
    {
        // The swapped arguments reverse compareValues, and a null line throws
        // NullPointerException.
        return compareValues(b!!.description, a!!.description)
    }
}
