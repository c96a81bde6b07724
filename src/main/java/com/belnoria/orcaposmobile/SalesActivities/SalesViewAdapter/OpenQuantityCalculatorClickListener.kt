/*
 * Opens the line card in QuantityCalculator mode for a tapped catalog row, when no sales order
 * card activity is recorded and no line card is flagged open. It first sets that flag and leaves
 * the position and catalog line on the adapter.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

class OpenQuantityCalculatorClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val position: Int,
    private val catalogLine: CatalogLine
) : View.OnClickListener {

    override fun onClick(view: View) {
        try {
            //eğer uygulamada daha önce SalesOrderLineCardActivity  açılmadı ise aç
            if (holder.adapter.globalVariables.g_SalesOrderCardActivity == null && !holder.adapter.globalVariables.openOrderLineCard) {
                holder.adapter.globalVariables.openOrderLineCard =
                    true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                val context = view.context
                val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                // The extra tells the opened card which calculator to show. The other listeners
                // pass "", "PriceCalculator" or "OpenReturnReason".
                intent.putExtra("calculatorControl", "QuantityCalculator")
                holder.adapter.cardCatalogLine = catalogLine
                view.context.startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(view.context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
