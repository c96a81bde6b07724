/*
 * Sorts transfer lines by item number, lowest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.TransferViewModel.TransferLine

import java.util.Comparator

class TransferSortByItemNo<T:TransferLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // Ties return zero, so a stable sort keeps their existing order.
        return compareValues(a!!.itemNo, b!!.itemNo)
    }
}
