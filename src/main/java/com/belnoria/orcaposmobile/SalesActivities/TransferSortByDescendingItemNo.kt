/*
 * Sorts transfer lines by item number, highest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.TransferViewModel.TransferLine

import java.util.Comparator

class TransferSortByDescendingItemNo<T:TransferLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // A null line throws NullPointerException through the !! assertions.
        return compareValues(b!!.itemNo, a!!.itemNo)
    }
}
