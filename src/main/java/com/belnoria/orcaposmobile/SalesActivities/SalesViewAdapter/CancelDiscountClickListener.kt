package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.view.View
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine

class CancelDiscountClickListener(
    private val holder: CatalogListAdapter.CatalogLineViewHolder,
    private val catalogLine: CatalogLine,
    private val position: Int
) : View.OnClickListener {

    /**
     * Asks for confirmation first, then puts the list price back as unit price and saves the line
     * again at its position.
     */
    override fun onClick(view: View) {
        //indirimi iptal etmek istersen uyarı ver
        val alertDialog = holder.adapter.globalFunctions.getAlertDialog(
            "Unit price will be list price.",
            "Do you want to cancel the discount?",
            holder.adapter.context
        )
        alertDialog.setPositiveButton("YES") { dialog, which ->
            try {
                // Throws if no unit is selected or no price is returned. The catch logs it and tells the user,
                // so the price stays unchanged and nothing is saved.
                catalogLine.unitPrice = holder.adapter.globalFunctions.GetNonDiscountPrice(
                    holder.adapter.dbHelper.database,
                    catalogLine.itemNo,
                    catalogLine.selectedUnit!!, holder.adapter.customerNo
                )!!
                holder.adapter.addItemStatus = true
                //seçilen satıra işlem yapacağımızı belirtiyoruz
                holder.adapter.insertPosition = position
                holder.adapter.addItemSalesLine(catalogLine, holder.adapter.context, "")
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(holder.adapter.context, "The discount could not be cancelled.", Toast.LENGTH_LONG).show()
            }
        }
        alertDialog.setNeutralButton("No") { dialog, which ->
            dialog.dismiss()
        }
        // The user must answer with YES or No; tapping outside does not close it.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }
}
