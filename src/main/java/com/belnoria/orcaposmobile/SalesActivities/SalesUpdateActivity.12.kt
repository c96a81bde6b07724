package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.CompanyInformationModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen that downloads sales data in steps, each step advancing one shared progress bar until it
 * reaches its max.
 */
class SalesUpdateActivity : AppCompatActivity()  {
    /**
     * Must be set before any company-information response arrives, because the success branches
     * dereference it with !!.
     */
    private var imageDownload : Drawable? = null
    private  var dbHelper = DBHelper.DatabaseConn
    private val globalVariables = GlobalVariables.Variables
    /**
     * Must be initialised before updateCompanyInformation runs, or the lateinit access throws.
     */
    private lateinit var apiInterface: ApiInterface


    // Requests the company information list and, on each outcome, reports the result
    // and advances the download progress bar, finishing the download once it is full.
    private fun updateCompanyInformation() {
        val database = dbHelper.getDatabase()
        val globalVar = globalVariables.getBufferCompanyInformationDatabaseController()
        // The table is emptied before the request is sent, so old and new rows never mix, but it
        // stays empty if the request fails.
        globalVar.deleteAllData(database)

        apiInterface.getCompanyInformationList()
                .enqueue(object : Callback<CompanyInformationModel> {
                    override fun onResponse(
                            call: Call<CompanyInformationModel>,
                            response: Response<CompanyInformationModel>
                    ) {
                        if (response.isSuccessful) {
                            if (response.body()?.getGetCompanyInformationList()!!.toList() != null) {
                                if (!response.body()?.getGetCompanyInformationList()!!.toList().isNullOrEmpty()) {
                                    globalVariables.getBufferCompanyInformationDatabaseController().insertData(
                                            response.body()?.getGetCompanyInformationList()?.toList(),
                                            dbHelper.getDatabase()
                                    )
                                    // The label is built before the increment, so it shows the
                                    // number this step is about to reach. For example, with
                                    // progress 2 and max 5 it reads "  3\5 COMPANY INFORMATION".
                                    val builder = SpannableStringBuilder(
                                        "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData)).max + " COMPANY INFORMATION \n"
                                    )
                                    // The span covers index 0 only, so the icon replaces the first
                                    // leading space and the second space separates it from the
                                    // text.
                                    builder.setSpan(
                                        ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM),
                                        0,
                                        1,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)

                                    // Every outcome, including errors and empty lists, advances
                                    // the bar by exactly one, so each step is counted once
                                    // whatever happens.
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                    // Completion is triggered by whichever step makes progress
                                    // equal max, so completeDownloadData runs once, after the last
                                    // step reports.
                                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                        completeDownloadData()
                                    }
                                } else {
                                    val builder = SpannableStringBuilder(
                                        "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData)).max + " COMPANY INFORMATION \n"
                                    )
                                    builder.setSpan(
                                        ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM),
                                        0,
                                        1,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)

                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                        completeDownloadData()
                                    }
                                }
                            } else {
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                    completeDownloadData()
                                }
                            }
                        } else {
                            // A rejected response clears continueUpdate, yet still counts toward
                            // the bar so the download can finish.
                            continueUpdate = false
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("\$${(response.body())} \n ")
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }
                        }
                    }

                    override fun onFailure(call: Call<CompanyInformationModel>, t: Throwable?) {
                        // A network or conversion failure is handled like a rejected response: the
                        // error is shown and the step still counts.
                        continueUpdate = false
                        findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$t \n ")
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                            completeDownloadData()
                        }
                    }


                })
    }
}
