package com.belnoria.orcaposmobile

import android.content.DialogInterface

/**
 * YES on the unknown-error dialog: closes the app. Holds no state, so one shared instance serves.
 */
object UnknownErrorOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
