/*
 * Sorts transfer view lines by itemNo ascending; null item numbers sort first, and other element
 * types throw ClassCastException.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.Models.TransferViewModel

class GlobalFunctionsSortingTransferSortedBy<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as TransferViewModel.TransferLine).itemNo,
        (b as TransferViewModel.TransferLine).itemNo
    )
}
