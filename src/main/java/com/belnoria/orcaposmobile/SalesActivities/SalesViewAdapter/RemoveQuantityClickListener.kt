/*
 * Handles the minus tap on a catalog row. It lowers the line's quantity, keeping it from going
 * below zero, and saves the changed line through the adapter. It then plays a minus click. Errors
 * are logged and shown as a toast.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.R

class RemoveQuantityClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val catalogLine: CatalogLine,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        try {
            // A quantity of 1 or more drops by one, e.g. 2.5 becomes 1.5. A null quantity throws
            // and ends in the catch.
            if (catalogLine.quantity!! >= 1) {
                catalogLine.quantity = catalogLine.quantity!! - 1
                holder.adapter.addItemStatus = true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                holder.adapter.addItemSalesLine(catalogLine, holder.adapter.context, "")
            } else if (catalogLine.quantity!! > 0 && catalogLine.quantity!! < 1) {
                // A fraction between 0 and 1 goes straight to 0.0 instead of below zero, e.g. 0.4
                // becomes 0.0.
                catalogLine.quantity = 0.0
                holder.adapter.addItemStatus = true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                holder.adapter.addItemSalesLine(catalogLine, holder.adapter.context, "")
            }
            // The click plays even when the quantity was already 0 and nothing was saved.
            holder.adapter.player.playForCalculator(
                holder.adapter.context,
                R.raw.multimedia_click_minus
            )
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(view.context, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
