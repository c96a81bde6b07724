/*
 * Opens the sales order line card with an empty calculatorControl extra when a catalog row is
 * tapped. It does so only if no sales order card activity is recorded and the open-line-card flag
 * is clear. It stores the tapped position and catalog line on the adapter before starting.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

class OpenCardClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val position: Int,
    private val catalogLine: CatalogLine
) : View.OnClickListener {

    override fun onClick(view: View) {
        try {
            //eğer uygulamada daha önce SalesOrderLineCardActivity  açılmadı ise aç
            if(holder.adapter.globalVariables.g_SalesOrderCardActivity==null && !holder.adapter.globalVariables.openOrderLineCard) {
                // The flag is raised before startActivity, so a quick second tap fails the check
                // above and does nothing.
                holder.adapter.globalVariables.openOrderLineCard = true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                val context = view.context
                val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                intent.putExtra("calculatorControl", "")
                holder.adapter.cardCatalogLine = catalogLine
                view.context.startActivity(intent)
            }
        } catch (ex: Exception) {
            Toast.makeText(view.context, ex.message, Toast.LENGTH_LONG).show()
        }
    }
}
