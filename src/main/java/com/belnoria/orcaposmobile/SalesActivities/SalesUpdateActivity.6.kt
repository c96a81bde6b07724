package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.SalesLineDiscountModel
import kotlinx.android.synthetic.main.activity_sales_update.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {

    var imageDownload : Drawable? = null

    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    private lateinit var apiInterface: ApiInterface

    /**
     * Clears the local sales line discount table, then fetches the list from the API and refills
     * it. Every outcome below advances the progress bar by exactly one step. Whichever step
     * reaches max calls completeDownloadData, so each branch must keep that single increment.
     */
    private fun updateSalesLineDiscount(){

        // The table is emptied before the request is made, so after an HTTP error or a failure it
        // stays empty.
        globalVariables.bufferSalesLineDiscountDatabaseController.deleteAllData(dbHelper.database)

        val response = apiInterface.getSalesLineDiscountList()
        response.enqueue(object : Callback<SalesLineDiscountModel> {
            override fun onResponse(
                call: Call<SalesLineDiscountModel>?,
                response: Response<SalesLineDiscountModel>?
            ) {
                // Retrofit on Android delivers this callback on the main thread, so the branches
                // below can update the views directly.
                if (response!!.isSuccessful) {
                    if (response.body()?.getSalesLineDiscountList?.toList() != null) {
                        if (response.body()?.getSalesLineDiscountList?.toList()!!
                                .isNotEmpty()
                        ) {
                            val salesLineDiscountListBuffer =
                                globalVariables.bufferSalesLineDiscountDatabaseController
                            salesLineDiscountListBuffer.insertData(
                                response.body()?.getSalesLineDiscountList?.toList()!!,
                                dbHelper.database
                            )

                            // "\\" is a single backslash. With progress 2 and max 5 this reads "
                            // 3\5 SALES LINE DISCOUNT". The image span covers index 0 and draws
                            // the icon over the first leading space. imageDownload must already be
                            // set here.
                            val text_ = "  " + (progressBarSalesUpdateData.progress + 1) + "\\" + progressBarSalesUpdateData.max + " SALES LINE DISCOUNT" + "\n"
                            val builder = SpannableStringBuilder(text_)
                            builder.setSpan(
                                ImageSpan(
                                    imageDownload!!,
                                    ImageSpan.ALIGN_BOTTOM
                                ), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textViewStatusShopUpdateActivity.append(builder)
                            progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                            if (progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max) {
                                completeDownloadData()
                            }
                        }
                        else{
                            val text_ = "  " + (progressBarSalesUpdateData.progress + 1) + "\\" + progressBarSalesUpdateData.max + " SALES LINE DISCOUNT" + "\n"
                            val builder = SpannableStringBuilder(text_)
                            builder.setSpan(
                                ImageSpan(
                                    imageDownload!!,
                                    ImageSpan.ALIGN_BOTTOM
                                ), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textViewStatusShopUpdateActivity.append(builder)
                            progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                            if (progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max) {
                                completeDownloadData()
                            }
                        }
                    }
                    else{
                        // A null list appends no status line, but the step still counts as
                        // finished.
                        progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                        if (progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max) {
                            completeDownloadData()
                        }
                    }
                } else {
                    // Marks the run as failed. Progress still advances, so completeDownloadData is
                    // still reached.
                    continueUpdate = false
                    val text_ = "$" + response.body() + " \n "
                    textViewStatusShopUpdateActivity.append(text_)
                    progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                    if (progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max) {
                        completeDownloadData()
                    }
                }
            }
            override fun onFailure(call: Call<SalesLineDiscountModel>?, t: Throwable?) {
                continueUpdate = false
                val text_ = t?.toString() + " \n "
                textViewStatusShopUpdateActivity.append(text_)
                progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                if (progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max) {
                    completeDownloadData()
                }
            }
        })
    }
}
