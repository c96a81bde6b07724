/*
 * A stateless singleton click listener that closes whichever dialog it is attached to.
 */
package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.DialogInterface

/**
 * Dismisses the dialog.
 */
internal object AddItemWithLastSalesDismiss3Listener :
        DialogInterface.OnClickListener {

    /**
     * The which value is ignored, so every button using this listener simply dismisses.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
