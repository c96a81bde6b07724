/*
 * Sorts sales lines by itemNo descending by comparing b against a, so null item numbers come last.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.SalesLineModel

class GlobalFunctionsOrderLineSortedByDescending1<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SalesLineModel.SalesLine).itemNo,
        (a as SalesLineModel.SalesLine).itemNo
    )
}
