package com.belnoria.orcaposmobile.SalesActivities

import android.view.View

internal class UpdateDataClickListener(internal val activity: SalesUpdateActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            v.startAnimation(activity.clickAnim)
            // Any exception here, such as from the database read, is dropped by the empty catch,
            // and no request is sent.
            val c = activity.globalVariables.companyDatabaseController.readData(activity.dbHelper.database)
            val call = activity.managamentApiInterface.getCompanyList()
            call.enqueue(UpdateDataCallback(this, c))
        } catch (e: Exception) {
        }
    }
}
