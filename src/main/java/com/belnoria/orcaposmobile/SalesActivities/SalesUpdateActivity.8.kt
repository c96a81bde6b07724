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
import com.belnoria.orcaposmobile.Models.LastSalesModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {

    val globalVariables = GlobalVariables.Variables

    var dbHelper = DBHelper.DatabaseConn

    var imageDownload: Drawable? = null

    private lateinit var apiInterface: ApiInterface

    // Downloads the last sales list for the current user into the buffer table and advances the progress display.
    private fun updateLastSalesForCloud() {
        // The buffer table is emptied before the request, so it stays empty if the request fails
        // or returns no rows.
        globalVariables.bufferLastSalesDatabaseController.deleteAllData(dbHelper.database)
        // Both `!!` throw here, before anything is enqueued, if no user or user code is set.
        val call = this.apiInterface.getLastSalesList(this.dbHelper.currentUser!!.code!!)
        // On Android, Retrofit runs these callbacks on the main thread, so they can update views
        // directly.
        call.enqueue(object : Callback<LastSalesModel> {
            // Every outcome below adds exactly one to the progress bar, so this download is one of
            // its max steps. completeDownloadData runs only on the step that makes progress equal
            // max.
            override fun onFailure(call: Call<LastSalesModel>, t: Throwable?) {
                // A failure clears continueUpdate, but the progress step is still counted so the
                // other steps can finish.
                continueUpdate = false
                this@SalesUpdateActivity.findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t?.toString()} \n ")
                this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                if ((this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) == (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)) {
                    completeDownloadData()
                }
            }
            override fun onResponse(call: Call<LastSalesModel>, response: Response<LastSalesModel>) {
                if (response.isSuccessful) {
                    // A null body or null list writes no status line but still counts its step.
                    if (response.body()?.getLastSalesList?.toList() != null) {
                        if (response.body()?.getLastSalesList?.toList()!!.isNotEmpty()) {
                            this@SalesUpdateActivity.globalVariables.bufferLastSalesDatabaseController.insertData(
                                response.body()?.getLastSalesList?.toList(), this@SalesUpdateActivity.dbHelper.database
                            )
                            // The number is read before the increment. For example, progress 3 and
                            // max 5 gives "  4\5 LAST SALES".
                            val status = "  ${(this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1)}\\${(this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)} LAST SALES \n"
                            val spannableStringBuilder = SpannableStringBuilder(status)
                            // The first character, a leading space, is drawn as the imageDownload
                            // icon. The `!!` throws if that icon has not been set by then.
                            spannableStringBuilder.setSpan(
                                ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            this@SalesUpdateActivity.findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableStringBuilder)
                            this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if((this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) == (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)){
                                completeDownloadData()
                            }
                        }else{
                            // An empty list inserts nothing but reports and counts the step the
                            // same way as a filled one.
                            val status = "  ${(this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1)}\\${(this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)} LAST SALES \n"
                            val spannableStringBuilder = SpannableStringBuilder(status)
                            spannableStringBuilder.setSpan(
                                ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            this@SalesUpdateActivity.findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableStringBuilder)
                            this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if ((this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) == (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)) {
                                completeDownloadData()
                            }
                        }
                    } else {
                        this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                        if ((this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) == (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)) {
                            completeDownloadData()
                        }
                    }
                } else {
                    // A non-success HTTP status is handled like a network failure.
                    continueUpdate = false
                    this@SalesUpdateActivity.findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$${response.body()} \n ")
                    this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                    if ((this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) == (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)) {
                        completeDownloadData()
                    }
                }
            }
        })
    }

}
