/*
 * Sorts transfer view lines by itemNo descending by swapping the arguments to compareValues, so a
 * null itemNo sorts last.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.TransferViewModel

class GlobalFunctionsSortingTransferSortedByDescending2<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as TransferViewModel.TransferLine).itemNo,
        (a as TransferViewModel.TransferLine).itemNo
    )
}
