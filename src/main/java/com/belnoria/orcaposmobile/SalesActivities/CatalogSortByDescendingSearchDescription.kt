/*
 * Sorts catalog lines by search description, highest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

import java.util.Comparator

class CatalogSortByDescendingSearchDescription<T:CatalogLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // If either line is null, the !! assertions throw NullPointerException before any
        // comparison.
        return compareValues(b!!.searchDescription, a!!.searchDescription)
    }
}
