package com.belnoria.orcaposmobile

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CompanyModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Checks the management server's entry for this company (matched by CompanyName) for a newer app
 * version; when its AppVersion differs from this build's, NewsDialogClickListener shows the
 * "Update New Version" notice. A failed or empty answer shows nothing.
 */
internal class NewsControlCallback(private val mainActivity: MainActivity) : Callback<CompanyModel> {
    private val dbHelper = DBHelper.DatabaseConn
    private val globalVariables = GlobalVariables.Variables

    fun getActivity(): MainActivity {
        return mainActivity
    }

    override fun onFailure(call: Call<CompanyModel>, t: Throwable) {
    }

    override fun onResponse(call: Call<CompanyModel>, response: Response<CompanyModel>) {
        if (response.isSuccessful && response.body()?.getCompanyList != null) {
            val cmpName = globalVariables.companyDatabaseController.companyName(dbHelper.database)
            val company = response.body()?.getCompanyList?.toList()!!.firstOrNull { it.companyName == cmpName }

            if (company != null && company.appVersion != "" && company.appVersion != dbHelper.appVersion
                && !mainActivity.isFinishing && !mainActivity.supportFragmentManager.isStateSaved) {
                NewsDialogClickListener(this).onClick(null)
            }
        }
    }
}
