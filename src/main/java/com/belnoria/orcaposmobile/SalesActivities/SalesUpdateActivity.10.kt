package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {
    private val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    private var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn

    private var imageDownload: Drawable? = null
    private var apiInterface: ApiInterface? = null

    /**
     * The buffer table is emptied before the request is sent, so after a failed or unsuccessful
     * call it stays empty instead of keeping the previous rows.
     */
    private fun updateSalesHeader() {
        //DELETE ALL DATA FROM THE Buffer SALES HEADER TABLE
        globalVariables.bufferSalesHeaderDatabaseController.deleteAllData(dbHelper.database)

        // Needs a logged-in user with a non-null code; otherwise !! throws before any request is
        // made.
        val callSalesHeaderList = apiInterface?.getSalesHeaderList(
            dbHelper.currentUser!!.code!!
        )

        // Throws if apiInterface was never set. Retrofit on Android delivers these callbacks on
        // the main thread, which lets them update views directly.
        callSalesHeaderList!!.enqueue(object : Callback<SalesHeaderModel> {
            override fun onResponse(
                call: Call<SalesHeaderModel>,
                response: Response<SalesHeaderModel>
            ) {

                if (response.isSuccessful) {//check if the API call was successful

                    val itemList = response.body()?.getSalesHeaderList?.toList()
                    // A null body or list skips the insert and the status line but still counts as
                    // a finished step.
                    if (itemList != null) {
                        //check if the returned list is empty
                        if (response.body()?.getSalesHeaderList?.toList()!!.isNotEmpty()) {

                            globalVariables.bufferSalesHeaderDatabaseController.insertData(
                                response.body()?.getSalesHeaderList?.toList(),
                                dbHelper.database
                            )

                            // Shows the step number before the bar advances: with progress 2 and
                            // max 5 this reads "  3\5 SALES HEADER". The leading space is covered
                            // by the download icon.
                            val msg = "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max + " SALES HEADER \n"
                            val spannableString = SpannableStringBuilder(msg)
                            // The span over index 0 swaps the first space for the icon;
                            // imageDownload must be loaded by now or !! throws.
                            spannableString.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableString)
                            // Every branch, failures included, advances the bar once and checks it
                            // against max, so completeDownloadData runs only when the last step
                            // reports; a branch that skipped the increment would leave the update
                            // hanging.
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }

                        } else {
                            //the list is empty
                            val msg = "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max + " SALES HEADER \n"
                            val spannableString = SpannableStringBuilder(msg)
                            spannableString.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableString)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }
                        }
                    } else {
                        //no list was returned
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                            completeDownloadData()
                        }
                    }


                } else {//the API call was NOT successful
                    // Halts the remaining update steps, yet the bar still advances so completion
                    // can fire.
                    setContinueUpdate(false)  //STOP UPDATING THE SYSTEM
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$" + response.body() + " \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }

            }

            // Network or conversion errors end up here and are handled like an unsuccessful
            // response.
            override fun onFailure(call: Call<SalesHeaderModel>, t: Throwable?) {
                setContinueUpdate(false)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(t?.toString() + " \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                    completeDownloadData()
                }
            }

        })


    }
}
