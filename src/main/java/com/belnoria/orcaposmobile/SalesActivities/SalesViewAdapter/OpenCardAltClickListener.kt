/*
 * Opens the sales order line card for a tapped catalog row, with an empty calculatorControl extra.
 * This happens only when no sales order card activity is recorded and no line card is flagged
 * open. Before starting it, the listener sets that flag and stores the row position and catalog
 * line on the adapter for the card.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

class OpenCardAltClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val position: Int,
    private val catalogLine: CatalogLine
) : View.OnClickListener {

    override fun onClick(view: View) {
        try {
            //eğer uygulamada daha önce SalesOrderLineCardActivity  açılmadı ise aç
            if(holder.adapter.globalVariables.g_SalesOrderCardActivity==null && !holder.adapter.globalVariables.openOrderLineCard) {
                holder.adapter.globalVariables.openOrderLineCard = true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                val context = view.context
                val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                intent.putExtra("calculatorControl", "")
                // The catalog line is kept on the adapter, not in the intent, so only the extra
                // string travels with the intent.
                holder.adapter.cardCatalogLine = catalogLine
                view.context.startActivity(intent)
            }
        } catch (ex: java.lang.Exception) {
            Toast.makeText(view.context, ex.message, Toast.LENGTH_LONG).show()
        }
    }
}
