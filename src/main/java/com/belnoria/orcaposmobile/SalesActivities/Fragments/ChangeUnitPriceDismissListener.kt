/*
 * Stateless dialog button handler: dismisses the clicked dialog, if any, whatever button was
 * pressed.
 */
package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.content.DialogInterface

internal object ChangeUnitPriceDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
