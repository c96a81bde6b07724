/*
 * Opens the line card in PriceCalculator mode for a tapped row, but only for a user allowed item
 * discounts. It also requires that no order card activity is recorded and no line card is flagged
 * open. The row position and catalog line are put on the adapter before the activity starts.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

class OpenPriceCalculatorClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val position: Int,
    private val catalogLine: CatalogLine
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A null current user or a null isItemDiscount throws from !! and ends in the toast. A
        // false value leaves the tap with no effect.
        try {
            //ürünün fiyatı değiştirilebilir ise
            if (holder.adapter.dbHelper.currentUser?.isItemDiscount!!) {
                //eğer uygulamada daha önce SalesOrderLineCardActivity  açılmadı ise aç
                if(holder.adapter.globalVariables.g_SalesOrderCardActivity==null && !holder.adapter.globalVariables.openOrderLineCard) {
                    holder.adapter.globalVariables.openOrderLineCard = true
                    //seçilen satıra işlem yapacağımızı belirtiyoruz
                    holder.adapter.insertPosition = position
                    val context = view.context
                    val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                    intent.putExtra("calculatorControl", "PriceCalculator")
                    holder.adapter.cardCatalogLine = catalogLine
                    view.context.startActivity(intent)
                }
            }
        } catch (ex: java.lang.Exception) {
            Toast.makeText(view.context, ex.message, Toast.LENGTH_LONG).show()
        }
    }
}
