/*
 * Sorts catalog lines by itemNo ascending; null item numbers sort first, and other element types
 * throw ClassCastException.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.CatalogLineModel

class GlobalFunctionsOrderLineSortedBy<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as CatalogLineModel.CatalogLine).itemNo,
        (b as CatalogLineModel.CatalogLine).itemNo
    )
}
