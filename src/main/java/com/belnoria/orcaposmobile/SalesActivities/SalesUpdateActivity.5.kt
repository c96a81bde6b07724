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
import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.Models.SalesPriceModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Downloads item unit and sales price data from the server, stores it in the local buffer
// tables and reports the progress of each step in the status text and progress bar.
@Suppress("DEPRECATION")
class SalesUpdateActivity : AppCompatActivity() {

    /**
     * Must be set before any successful response arrives, because the status lines dereference it
     * with !! to draw the icon.
     */
    var imageDownload: Drawable? = null
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Must be initialized before updateItemUnit or updateSalesPrice is called.
     */
    private lateinit var apiInterface: ApiInterface


    /**
     * Replaces the item unit buffer table with the server list and records the outcome as one
     * progress step.
     */
    private fun updateItemUnit(){
        // The table is emptied before the request is sent, so it stays empty if the request fails
        // or returns no rows.
        globalVariables.getBufferItemUnitDatabaseController().deleteAllData(dbHelper.getDatabase())
        apiInterface.getItemUnitList().enqueue(object :Callback<ItemUnitModel> {
            override fun onResponse(
                call: Call<ItemUnitModel>?,
                response: Response<ItemUnitModel>?
            ) {
                if(response!!.isSuccessful){
                    if(response.body()?.getGetItemUnitList()?.toList() != null){
                        if(response.body()?.getGetItemUnitList()?.toList()!!.isNotEmpty()){
                            globalVariables.getBufferItemUnitDatabaseController().insertData(
                                response.body()?.getGetItemUnitList()?.toList(),
                                dbHelper.getDatabase()
                            )
                            // The label is "progress+1\max" read before the increment below, so
                            // with max 2 the first finished step shows "1\2 ITEM UNIT" and the
                            // second "2\2". The leading two spaces leave character 0 for the icon
                            // span.
                            val sb = SpannableStringBuilder(
                                (
                                        "  " +
                                                (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) +
                                                "\\" +
                                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max +
                                                " ITEM UNIT\n"))
                            sb.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(sb)
                            // Every branch of both callbacks advances progress exactly once, so
                            // progress reaches max only after each started request has answered,
                            // in whatever order they arrive.
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                            // Completion is triggered by whichever callback brings progress up to
                            // max, so completeDownloadData runs once, after the last response.
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }else{
                            // An empty list inserts nothing but still logs the step as done.
                            val sb = SpannableStringBuilder(
                                (
                                        "  " +
                                                (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) +
                                                "\\" +
                                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max +
                                                " ITEM UNIT\n"))
                            sb.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(sb)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }
                    }else{
                        // A null list advances progress without writing a status line.
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                        if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                            completeDownloadData()
                        }
                    }
                }else{
                    // Clearing continueUpdate marks this step as failed. Progress still advances
                    // so completion is not blocked.
                    continueUpdate = false
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$" + response.body() + " \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                    if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }
            }

            // A network or conversion error counts as a finished step, like an unsuccessful
            // response.
            override fun onFailure(call: Call<ItemUnitModel>?, t: Throwable?) {
                continueUpdate = false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(t?.toString() + " \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                    completeDownloadData()
                }
            }

        })
    }

    /**
     * Replaces the sales price buffer table with the server list and records the outcome as one
     * progress step, in the same way as updateItemUnit.
     */
    private fun updateSalesPrice(){
        // The table is emptied before the request is sent, so it stays empty if the request fails
        // or returns no rows.
        globalVariables.getBufferSalesPriceDatabaseController().deleteAllData(dbHelper.getDatabase())
        apiInterface.getSalesPriceList().enqueue(object : Callback<SalesPriceModel> {
            override fun onResponse(
                call: Call<SalesPriceModel>?,
                response: Response<SalesPriceModel>?
            ) {
                if(response!!.isSuccessful){
                    if(response.body()?.getGetSalesPriceList()?.toList() != null){
                        if(response.body()?.getGetSalesPriceList()?.toList()!!.isNotEmpty()){
                            globalVariables.getBufferSalesPriceDatabaseController().insertData(
                                response.body()?.getGetSalesPriceList()?.toList()!!,
                                dbHelper.getDatabase()
                            )
                            // Uses the same "progress+1\max" label as the item unit step.
                            // Whichever request answers first gets number 1.
                            val sb = SpannableStringBuilder(
                                (
                                        "  " +
                                                (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) +
                                                "\\" +
                                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max +
                                                " SALES PRICE\n"))
                            sb.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(sb)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }else{
                            val sb = SpannableStringBuilder(
                                (
                                        "  " +
                                                (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) +
                                                "\\" +
                                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max +
                                                " SALES PRICE\n"))
                            sb.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(sb)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }
                    }else{
                        // A null list advances progress without writing a status line.
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                        if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                            completeDownloadData()
                        }
                    }
                }else{
                    // Clearing continueUpdate marks this step as failed. Progress still advances
                    // so completion is not blocked.
                    continueUpdate = false
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$" + response.body() + " \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                    if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }
            }

            override fun onFailure(call: Call<SalesPriceModel>?, t: Throwable?) {
                continueUpdate = false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(t?.toString() + " \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                    completeDownloadData()
                }
            }
        })
    }

}
