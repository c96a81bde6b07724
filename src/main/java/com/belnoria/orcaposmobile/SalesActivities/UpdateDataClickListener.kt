package com.belnoria.orcaposmobile.SalesActivities

import android.util.Log
import android.view.View
import android.widget.Toast

internal class UpdateDataClickListener(internal val activity: SalesUpdateActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            v.startAnimation(activity.clickAnim)
            // Any exception here, such as from the database read, is logged and shown to the user,
            // and no request is sent.
            val c = activity.globalVariables.companyDatabaseController.readData(activity.dbHelper.database)
            val call = activity.managamentApiInterface.getCompanyList()
            call.enqueue(UpdateDataCallback(this, c))
        } catch (e: Exception) {
            Log.e("UpdateDataClickListener", "Update request failed", e)
            Toast.makeText(v.context, e.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
