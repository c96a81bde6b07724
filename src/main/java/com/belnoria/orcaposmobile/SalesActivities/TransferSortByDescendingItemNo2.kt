package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.TransferViewModel.TransferLine

import java.util.Comparator

// Orders transfer lines by item number in descending order, like TransferSortByDescendingItemNo.
class TransferSortByDescendingItemNo2<T:TransferLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // Arguments are swapped to reverse the order; a null itemNo sorts last, and a null line
        // throws.
        return compareValues(b!!.itemNo, a!!.itemNo)
    }
}
