/*
 * Sorts transfer lines by description, lowest first.
 */
package com.belnoria.orcaposmobile.SalesActivities

import com.belnoria.orcaposmobile.Models.TransferViewModel.TransferLine

import java.util.Comparator

class TransferSortByDescription<T:TransferLine?> : Comparator<T> {
    override fun compare(a:T, b:T):Int
    {
        // A null description sorts ahead of any non-null one.
        return compareValues(a!!.description, b!!.description)
    }
}
