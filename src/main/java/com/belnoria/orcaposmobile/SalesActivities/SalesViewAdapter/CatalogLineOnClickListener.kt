package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

/**
 * A listener for when a sales order line card needs to be opened from the catalog.
 *
 * @param holder The holder for the CatalogLine.
 * @param position The position of the catalog line.
 * @param catalogLine The line to be displayed on the card.
 */
internal class CatalogLineOnClickListener(private val holder: CatalogListAdapter.CatalogLineViewHolder, private val position: Int,
                                          private val catalogLine: CatalogLineModel.CatalogLine) : View.OnClickListener {

    /**
     * Opens the sales order line card for the clicked catalog line.
     *
     * @param v the view that was clicked.
     */
    override fun onClick(v: View) {
        try {
            // The card opens only when no sales order card activity is set and no line card open
            // is already pending, so repeated taps start at most one card.
            if (holder.adapter.globalVariables.g_SalesOrderCardActivity == null && !holder.adapter.globalVariables.openOrderLineCard) {
                // Set before startActivity so that a second tap arriving before the card appears
                // is ignored.
                holder.adapter.globalVariables.openOrderLineCard = true
                holder.adapter.insertPosition = position

                val context = v.context
                val intent = Intent(context, SalesOrderLineCardActivity::class.java)

                //the control will be used to set control of which control to focus after opening the view.
                intent.putExtra("calculatorControl", "QuantityCalculator")

                // The clicked line is handed over through the adapter, not through the intent,
                // which carries only the calculator control extra.
                holder.adapter.cardCatalogLine = catalogLine

                //use the clicked view's context to start the activity.
                v.context.startActivity(intent)
            }
        } catch (e: Exception) {
            // Any failure while opening is shown as a long toast with the exception's message
            // instead of being thrown.
            Toast.makeText(v.context, e.message, Toast.LENGTH_LONG).show()
        }

    }

}
