/*
 * Single dialog click listener that closes the dialog whichever button was pressed.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.DialogInterface

object OptionsDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
