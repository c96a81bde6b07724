/*
 * Orders sales lines by itemNo, ascending. compareValues puts null item numbers first, and
 * arguments that are not SalesLine fail the cast.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.SalesLineModel
import kotlin.comparisons.compareValues

internal class SalesItemNoAscComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as SalesLineModel.SalesLine).itemNo, (o2 as SalesLineModel.SalesLine).itemNo)
    }
}
