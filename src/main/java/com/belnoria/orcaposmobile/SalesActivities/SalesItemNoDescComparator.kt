/*
 * Orders sales lines by itemNo, descending, by swapping the arguments. Null item numbers end up
 * last, and arguments that are not SalesLine fail the cast.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.SalesLineModel
import kotlin.comparisons.compareValues

internal class SalesItemNoDescComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as SalesLineModel.SalesLine).itemNo, (o1 as SalesLineModel.SalesLine).itemNo)
    }
}
