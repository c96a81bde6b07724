/*
 * Orders catalog lines by itemNo, descending, by swapping the arguments. This puts null item
 * numbers last, and arguments that are not CatalogLine fail the cast.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel
import kotlin.comparisons.compareValues

internal class CatalogItemNoDescComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as CatalogLineModel.CatalogLine).itemNo, (o1 as CatalogLineModel.CatalogLine).itemNo)
    }
}
