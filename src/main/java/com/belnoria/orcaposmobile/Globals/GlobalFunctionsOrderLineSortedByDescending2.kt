/*
 * Sorts catalog lines by itemNo descending by swapping the arguments to compareValues, so a null
 * itemNo sorts last.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.CatalogLineModel

class GlobalFunctionsOrderLineSortedByDescending2<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as CatalogLineModel.CatalogLine).itemNo,
        (a as CatalogLineModel.CatalogLine).itemNo
    )
}
