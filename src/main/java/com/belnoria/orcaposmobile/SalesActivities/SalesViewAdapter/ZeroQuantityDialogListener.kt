package com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter

import android.content.DialogInterface

import com.belnoria.orcaposmobile.Models.CatalogLineModel

/**
 * Dialog listener that sets the line's quantity to zero and dismisses the dialog.
 *
 * @param catalogLine The line to have the quantity zeroed.
 */
internal class ZeroQuantityDialogListener(private val catalogLine: CatalogLineModel.CatalogLine) :
        DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The button index is ignored, so every button bound to this listener zeroes the quantity
        // of the in-memory line.
        catalogLine.quantity = 0.0
        dialog.dismiss()
    }
}
