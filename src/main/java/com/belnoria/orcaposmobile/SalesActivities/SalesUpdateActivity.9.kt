package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.ReturnReasonModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {

    private  var imageDownload: Drawable? = null

    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    private lateinit var apiInterface:  ApiInterface

    // Clears the buffered return reasons, downloads them again and advances the progress bar
    private fun updateReturnReason(){
        // The buffer is emptied before the request is sent, so if the call fails or returns no
        // list, the return-reason table stays empty.
        globalVariables.bufferReturnReasonDatabaseController.deleteAllData(dbHelper.database)

        val call=apiInterface.getReturnReasonList()

        // On Android, Retrofit runs these callbacks on the main thread, which is why they can
        // update the views directly.
        call.enqueue(object: Callback<ReturnReasonModel?> {
            override fun onFailure(call: Call<ReturnReasonModel?>, t: Throwable) {
                // Every path increments the shared progress bar exactly once, and
                // completeDownloadData fires only when progress reaches max, so this download
                // counts as one step.
                continueUpdate=false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t.toString()} \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                    completeDownloadData()
                }
            }

            override fun onResponse(call: Call<ReturnReasonModel?>, response: Response<ReturnReasonModel?>) {
                if (response.isSuccessful){
                    val response = response.body()
                    // A null body or null list skips the insert and the status line but still
                    // counts the step.
                    if(response?.getReturnReasonList?.toList()!=null){

                        if (response.getReturnReasonList?.toList()?.isNotEmpty() == true) {
                            globalVariables.bufferReturnReasonDatabaseController.insertData(databaseController = dbHelper.database, returnReasonList = response.getReturnReasonList?.toList())

                            // The label shows the step number before the increment. For example,
                            // progress 2 of max 5 prints "3\5". The two leading spaces leave the
                            // first character free for the image span.
                            val imfice = android.text.SpannableStringBuilder("  ${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+1}\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} RETURN REASON \n")
                            // imageDownload must be set before this response arrives, or the !!
                            // throws.
                            imfice.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(imfice)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }
                        else{
                            // An empty list inserts nothing but still logs the step as done.
                            val imfice = android.text.SpannableStringBuilder("  ${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+1}\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} RETURN REASON \n")
                            imfice.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(imfice)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }
                    }
                    else{
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                        if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                            completeDownloadData()
                        }
                    }
                }
                else {
                    // A non-successful response stops further updating, just like onFailure does.
                    continueUpdate=false
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$${response.body()} \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                    if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                        completeDownloadData()
                    }
                }
            }
        })
    }

}
