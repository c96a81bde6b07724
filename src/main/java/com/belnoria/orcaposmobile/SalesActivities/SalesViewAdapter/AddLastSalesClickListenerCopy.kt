/*
 * Sends a tap on a catalog row to the adapter's last-sales action, together with the row's catalog
 * line and its quantity, price, list and last-sales views.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.view.View

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader

import kotlin.jvm.internal.Ref

class AddLastSalesClickListenerCopy(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val order: Ref.ObjectRef<SalesHeader?>,
    private val catalogLine: CatalogLine
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The ref is read when the tap happens, so the current header is passed, which may be
        // null.
        holder.adapter.addItemWithLastSales(
            order.element,
            catalogLine,
            holder.textViewQuantity,
            holder.textViewUnitPrice,
            holder.recylerView,
            holder.cLSalesCatalogLineRowLastSales
        )
    }
}
