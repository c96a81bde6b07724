package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.TransferViewModel.TransferLine

import java.util.Comparator

// Orders transfer lines by item number, like TransferSortByItemNo.
class TransferSortByItemNo2<T:TransferLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // Throws on a null line; a null itemNo sorts before the others.
        return compareValues(a!!.itemNo, b!!.itemNo)
    }
}
