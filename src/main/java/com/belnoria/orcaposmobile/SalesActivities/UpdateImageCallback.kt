/*
 * Checks the server's company list before an image update, matching the locally stored company by
 * holdingName. If the matching entry is not busy, control goes to the activity's
 * updateImageClickFunction. If it is busy, an alert sound plays and an AlertMessageFragment tells
 * the user to try later. Transport failures, non-success responses and a null list each end in a
 * toast with the error or response message.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.os.Bundle
import android.widget.Toast

import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UpdateImageCallback(private val listener: UpdateImageClickListener,
                                   private val c: CompanyModel.Company) : Callback<CompanyModel> {
    /**
     * The image update is not started on failure.
     */
    override fun onFailure(call: Call<CompanyModel>, t: Throwable) {
        Toast.makeText(listener.activity,  t.message, Toast.LENGTH_SHORT).show()
    }

    override fun onResponse(call: Call<CompanyModel>, response: Response<CompanyModel>) {
        if (response.isSuccessful) {
            if (response.body()?.getCompanyList?.toList() != null) {
                // With duplicate holdingName values the first entry decides; with none, the
                // callback ends silently and no image update starts.
                val company = response.body()?.getCompanyList?.toList()!!.firstOrNull { it.holdingName == c.holdingName }
                if (company != null) {
                    if (company.busy) {
                        listener.activity.player.play(listener.activity, R.raw.multimedia_alert_prompt)
                        val falertMessageFragment = AlertMessageFragment()
                        val args = Bundle()
                        args.putString("label", "Server is busy!")
                        args.putString("message", "Please try again later.")
                        falertMessageFragment.arguments = args
                        falertMessageFragment.show(listener.activity.supportFragmentManager, "AlertMessageFragment")
                    } else {
                        listener.activity.updateImageClickFunction()
                    }
                }
            } else
                Toast.makeText(listener.activity, response.message(), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(listener.activity, response.message(), Toast.LENGTH_SHORT).show()
        }
    }
}
