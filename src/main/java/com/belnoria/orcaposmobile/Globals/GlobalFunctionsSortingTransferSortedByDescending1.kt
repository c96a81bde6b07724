/*
 * Sorts transfer lines from TransferLineModel by itemNo descending by comparing b against a, so
 * nulls come last.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.TransferLineModel

class GlobalFunctionsSortingTransferSortedByDescending1<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as TransferLineModel.TransferLine).itemNo,
        (a as TransferLineModel.TransferLine).itemNo
    )
}
