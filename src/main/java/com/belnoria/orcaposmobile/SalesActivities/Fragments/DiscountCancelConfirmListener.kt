package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.content.DialogInterface
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.belnoria.orcaposmobile.R

/**
 * "YES" handler: resets the line to the non-discount price and adds it again.
 */
internal class DiscountCancelConfirmListener(private val outer: DiscountCancelClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val previousUnitPrice = outer.fragment.currentCatalogLine.unitPrice
        val previousPriceChangeItemAdd = outer.fragment.unitPriceChangeItemAdd
        try {
            // A !! throws if there is no order header, no customer on it or no price is returned.
            // The catch then skips every later step, including the dismiss.
            outer.fragment.currentCatalogLine.unitPrice = outer.fragment.globalFunctions.GetNonDiscountPrice(
                outer.fragment.dbHelper.database,
                outer.fragment.currentCatalogLine.itemNo,
                outer.fragment.currentCatalogLine.selectedUnit,
                outer.order.element!!.sellToCustomerNo!!)!!

            // This flag stays true if the add returns false or throws, and is cleared only on
            // success.
            outer.fragment.unitPriceChangeItemAdd = true
            if (outer.fragment.currentCatalogListAdapter.addItemSalesLine(
                    outer.fragment.currentCatalogLine,
                    outer.fragment.context!!, ""))
            {
                outer.fragment.unitPriceChangeItemAdd = false
                // After calculating the new price, check the fields of the unit of measure
                outer.fragment.changeUnitOfMeasureInDetails(outer.fragment.currentCatalogLine)
                // make animation
                val animShake: Animation = AnimationUtils.loadAnimation(outer.fragment.context, R.anim.shake)
                outer.fragment.orderLinePriceText.startAnimation(animShake)
                // The discount percent is zeroed only after a successful add.
                outer.fragment.currentCatalogLine.lineDiscountPercent = 0.0
            }
            // This is reached whether or not the add succeeded.
            dialog?.dismiss()
        } catch (e: Exception) {
            outer.fragment.currentCatalogLine.unitPrice = previousUnitPrice
            outer.fragment.unitPriceChangeItemAdd = previousPriceChangeItemAdd
            e.printStackTrace()
        }
    }
}
