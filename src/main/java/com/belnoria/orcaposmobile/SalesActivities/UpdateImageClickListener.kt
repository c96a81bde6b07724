/*
 * On click, plays the click animation, reads the locally stored company and requests the server's
 * company list, handing both to UpdateImageCallback.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.view.View

internal class UpdateImageClickListener(internal val activity: SalesUpdateActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        v.startAnimation(activity.clickAnim)
        val c = activity.globalVariables.companyDatabaseController.readData(activity.dbHelper.database)
        val call = activity.managamentApiInterface.getCompanyList()
        call.enqueue(UpdateImageCallback(this, c))
    }
}
