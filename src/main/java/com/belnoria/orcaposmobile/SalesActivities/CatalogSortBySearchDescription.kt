/*
 * Sorts catalog lines by search description, lowest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

import java.util.Comparator

class CatalogSortBySearchDescription<T:CatalogLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // Both lines must be non-null, though the type bound admits nullable ones.
        return compareValues(a!!.searchDescription, b!!.searchDescription)
    }
}
