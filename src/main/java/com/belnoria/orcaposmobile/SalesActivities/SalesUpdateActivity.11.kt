package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {

    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn


    private lateinit var apiInterface: ApiInterface


    private var imageDownload: Drawable? = null

    // Replaces the buffered sales lines with the current user's list from the API,
    // reporting each step in the status text and advancing the progress bar.
    private fun updateSalesLine(){
        // The buffer is cleared before the request is sent, so a failed or unsuccessful call
        // leaves it empty rather than holding the previous lines.
        globalVariables.bufferSalesLineDatabaseController.deleteAllData(dbHelper.getDatabase())
        // Throws if there is no current user or the user has no code, before any request is
        // queued.
        apiInterface.getSalesLineList(dbHelper.getCurrentUser()!!.code!!).enqueue(object : Callback<SalesLineModel?> {
            override fun onResponse(
                call: Call<SalesLineModel?>,
                response: Response<SalesLineModel?>
            ) {
                if (response.isSuccessful){
                    // A missing list skips the insert and the status line, but this step still
                    // counts toward the progress bar.
                    if (response.body()?.getSalesLineList?.toList() != null){
                            // An empty list writes the status line but inserts nothing.
                            if (response.body()?.getSalesLineList?.toList()!!.isNotEmpty()) {
                                globalVariables.bufferSalesLineDatabaseController.insertData(
                                    response.body()?.getSalesLineList
                                        ?.toList(), dbHelper.getDatabase()
                                )
                                // The step number is read before the increment below, so it names
                                // the step this response completes. With progress 2 and max 5,
                                // this shows "  3\5 SALES LINE". The leading space is covered by
                                // the icon span on character 0.
                                val txtView =
                                    SpannableStringBuilder("  ${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1}\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} SALES LINE \n")


                                // imageDownload must be assigned before any response arrives, or
                                // this throws.
                                txtView.setSpan(
                                    ImageSpan(imageDownload!!),
                                    0,
                                    1,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
                                    txtView
                                )
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                                // Every path through both callbacks adds exactly one step, so
                                // completeDownloadData runs once progress reaches max, whatever
                                // each request's outcome.
                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                        R.id.progressBarSalesUpdateData
                                    ).max
                                ) {
                                    completeDownloadData()
                                }
                            }else{
                                val txtView =
                                    SpannableStringBuilder("  ${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1}\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} SALES LINE \n")


                                txtView.setSpan(
                                    ImageSpan(imageDownload!!),
                                    0,
                                    1,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
                                    txtView
                                )
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                        R.id.progressBarSalesUpdateData
                                    ).max
                                ) {
                                    completeDownloadData()
                                }
                            }
                    }else{

                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                R.id.progressBarSalesUpdateData
                            ).max
                        ) {
                            completeDownloadData()
                        }
                    }
                }else{
                    // Failure stops further updating but still counts the step, so completion is
                    // still reached.
                    setContinueUpdate(false)
                    // Retrofit leaves body() null on an unsuccessful response, so this usually
                    // appends "$null".
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$${response.body()} \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                            R.id.progressBarSalesUpdateData
                        ).max
                    ) {
                        completeDownloadData()
                    }
                }
            }

            // A network or conversion error is handled like an unsuccessful response: the update
            // is halted, the error is shown, and the step is counted.
            override fun onFailure(call: Call<SalesLineModel?>, t: Throwable?) {
                setContinueUpdate(false)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t.toString()} \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                        R.id.progressBarSalesUpdateData
                    ).max
                ) {
                    completeDownloadData()
                }
            }

        })
    }
}
