/*
 * Asks the user to confirm dropping a line's discount. YES hands this listener to
 * DiscountCancelConfirmListener, which reads its fragment and order; No only closes the dialog.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.view.View

import com.belnoria.orcaposmobile.Models.SalesHeaderModel

import kotlin.jvm.internal.Ref

internal class DiscountCancelClickListener(
    val fragment: SalesOrderLineCardOrderDetailsFragment,
    val order: Ref.ObjectRef<SalesHeaderModel.SalesHeader?>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val aDialog = fragment.globalFunctions.getAlertDialog(
            "Unit price will be list price.",
            "Do you want to cancel the discount?",
            fragment.globalVariables.g_SalesOrderCardActivity!!)
        aDialog.setPositiveButton("YES", DiscountCancelConfirmListener(this))
        aDialog.setNeutralButton("No", DiscountCancelDismissListener)
        // Not cancelable, so a back press or outside touch cannot close it; one of the two buttons
        // must be chosen.
        aDialog.setCancelable(false)
        aDialog.show()
    }
}
