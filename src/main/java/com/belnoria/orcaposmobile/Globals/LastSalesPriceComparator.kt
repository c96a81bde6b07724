package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.CatalogLineModel

// Orders catalog lines by last sales price, highest first
class LastSalesPriceComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped to sort highest first; a non-CatalogLine element throws
     * ClassCastException.
     */
    override fun compare(o: T, o1: T): Int = compareValues(
        (o1 as CatalogLineModel.CatalogLine).lastSalesPrice,
        (o as CatalogLineModel.CatalogLine).lastSalesPrice
    )
}
