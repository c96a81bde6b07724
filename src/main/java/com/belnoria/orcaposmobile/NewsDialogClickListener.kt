/*
 * Opens an AlertMessageFragment that tells the user a new app version is available in the Play
 * Store, shown through the fragment manager of the activity the NewsControlCallback returns.
 */
package com.belnoria.orcaposmobile

import android.os.Bundle
import android.view.View

import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment

internal class NewsDialogClickListener(private val callback: NewsControlCallback) : View.OnClickListener {
    override fun onClick(v: View?) {
        val alertMessageFragment= AlertMessageFragment()
        val bundle= Bundle()
        bundle.putString("label", "Update New Version")
        bundle.putString("message", "The new version of the application is available in the play store.\nPlease Click.")
        alertMessageFragment.arguments=bundle
        alertMessageFragment.show(callback.getActivity().supportFragmentManager, "AlertMessageFragment")
    } }
