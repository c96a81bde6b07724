/*
 * Orders catalog lines by itemNo, ascending. compareValues puts null item numbers first, and
 * arguments that are not CatalogLine fail the cast.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.CatalogLineModel
import kotlin.comparisons.compareValues

internal class CatalogItemNoAscComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as CatalogLineModel.CatalogLine).itemNo, (o2 as CatalogLineModel.CatalogLine).itemNo)
    }
}
