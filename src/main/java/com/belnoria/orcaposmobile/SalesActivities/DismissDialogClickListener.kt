/*
 * A single shared click listener closes whichever dialog was clicked, whatever button was pressed.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.DialogInterface

internal object DismissDialogClickListener : DialogInterface.OnClickListener
{
    override fun onClick(di:DialogInterface, which:Int)
    {
        di.dismiss()
    }
}
