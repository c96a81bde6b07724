/*
 * Handles the plus tap on a catalog row. It raises the line's quantity by one, marks this row as
 * the one being changed, hands the line to the adapter to save, then plays a click. There is one
 * exception: for a credit memo whose user must give a return reason and whose line is still at
 * zero, it opens the line card in return-reason mode when reason codes exist. In that case the
 * line and position are left on the adapter for the card. Any exception is logged and shown as a
 * toast.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.Intent
import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity

import kotlin.jvm.internal.Ref

class AddQuantityClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val catalogLine: CatalogLine,
    private val order: Ref.ObjectRef<SalesHeader?>,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        try {
            // A null current user throws here; the catch logs it, tells the user and the tap changes nothing.
            val user = holder.adapter.dbHelper.currentUser!!
            //Return Order için return reason code verilmesi zorunluysa
            //ve return order ise
            if (user.mustReturnReasonCode && catalogLine.quantity==0.0
                && order.element?.documentType == "Credit Memo") {
                //return reason code kaydı varsa
                if(holder.adapter.globalVariables.returnReasonDatabaseController.readData(
                        holder.adapter.dbHelper.database!!).isNotEmpty()) {
                    //eğer uygulamada daha önce SalesOrderLineCardActivity  açılmadı ise aç
                    if (!holder.adapter.globalVariables.openOrderLineCard) {
                        // The flag is set before the activity starts, so a repeat tap skips this
                        // branch while the flag stays set.
                        holder.adapter.globalVariables.openOrderLineCard = true
                        //seçilen satıra işlem yapacağımızı belirtiyoruz
                        holder.adapter.insertPosition = position
                        val context = view.context
                        val intent = Intent(context, SalesOrderLineCardActivity::class.java)
                        intent.putExtra("calculatorControl", "OpenReturnReason")
                        holder.adapter.cardCatalogLine = catalogLine
                        view.context.startActivity(intent)
                    }
                }
                else{
                    // No reason codes are stored, so the reason step is skipped and the quantity
                    // rises as usual, e.g. 0.0 becomes 1.0.
                    catalogLine.quantity = catalogLine.quantity!! + 1
                    holder.adapter.addItemStatus = true
                    //seçilen satıra işlem yapacağımızı belirtiyoruz
                    holder.adapter.insertPosition = position
                    // addItemStatus and insertPosition are set before this call, so the adapter
                    // sees this row as the one being changed.
                    holder.adapter.addItemSalesLine(catalogLine, holder.adapter.context, "")
                    holder.adapter.player.playForCalculator(
                        holder.adapter.context,
                        R.raw.multimedia_click
                    )
                }
            }
            else {
                // Every other case lands here, e.g. a quantity of 2.0 becomes 3.0, while a null
                // quantity throws and ends in the catch.
                catalogLine.quantity = catalogLine.quantity!! + 1
                holder.adapter.addItemStatus = true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                holder.adapter.addItemSalesLine(catalogLine, holder.adapter.context, "")
                holder.adapter.player.playForCalculator(
                    holder.adapter.context,
                    R.raw.multimedia_click
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(view.context, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
        }
    }
}
