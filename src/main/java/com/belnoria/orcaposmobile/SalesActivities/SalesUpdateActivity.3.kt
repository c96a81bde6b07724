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
import com.belnoria.orcaposmobile.Models.BarcodeModel
import com.belnoria.orcaposmobile.Models.StockModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {
    //Variables
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    private lateinit var apiInterface: ApiInterface

    var imageDownload: Drawable? = null

    // Fetches the stock list, stores it in the buffer table and advances the progress bar.
    private fun updateStock() {
        globalVariables.bufferStockDatabaseController.deleteAllData(dbHelper.database)

        apiInterface.getStockList().enqueue(object : Callback<StockModel> {
            override fun onFailure(call: Call<StockModel>, t: Throwable?) {
                continueUpdate = false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t?.toString()} \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                    completeDownloadData()
                }
            }

            override fun onResponse(
                call: Call<StockModel>,
                response: Response<StockModel>
            ) {
                if (response.isSuccessful) {
                    if (response.body()?.getStockList?.toList() != null) {
                        if (response.body()?.getStockList?.toList()!!.isNotEmpty()) {
                            globalVariables.bufferStockDatabaseController.insertData(
                                response.body()?.getStockList?.toList(),
                                dbHelper.database
                            )

                            val value = "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max + " STOCK \n"
                            val builder = SpannableStringBuilder(value)
                            val imageSpan = ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM)
                            builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }
                        } else {
                            val value =
                                "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    R.id.progressBarSalesUpdateData
                                ).max + " STOCK \n"
                            val builder = SpannableStringBuilder(value)
                            val imageSpan = ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM)
                            builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
                                builder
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
                    } else {
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                R.id.progressBarSalesUpdateData
                            ).max
                        ) {
                            completeDownloadData()
                        }
                    }
                } else {
                    continueUpdate = false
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
        })
    }

    // Fetches the barcode list, stores it in the buffer table and advances the progress bar.
    private fun updateBarcode() {
        globalVariables.bufferBarcodeDatabseController.deleteAllData(dbHelper.database)

        apiInterface.getBarcodeList().enqueue(object : Callback<BarcodeModel> {
            override fun onFailure(call: Call<BarcodeModel>, t: Throwable?) {
                continueUpdate = false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t?.toString()} \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                    completeDownloadData()
                }
            }

            override fun onResponse(
                call: Call<BarcodeModel>,
                response: Response<BarcodeModel>
            ) {
                if (response.isSuccessful) {
                    if (response.body()?.getBarcodeList?.toList() != null) {
                        if (response.body()?.getBarcodeList?.toList()!!.isNotEmpty()) {
                            globalVariables.bufferBarcodeDatabseController.insertData(
                                response.body()?.getBarcodeList?.toList(),
                                dbHelper.database
                            )

                            val value = "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max + " BARCODE \n"
                            val builder = SpannableStringBuilder(value)
                            val imageSpan = ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM)
                            builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
                                builder
                            )
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                    R.id.progressBarSalesUpdateData
                                ).max
                            ) {
                                completeDownloadData()
                            }
                        } else {
                            val value =
                                "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    R.id.progressBarSalesUpdateData
                                ).max + " BARCODE \n"
                            val builder = SpannableStringBuilder(value)
                            val imageSpan = ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM)
                            builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
                                builder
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
                    } else {
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                R.id.progressBarSalesUpdateData
                            ).max
                        ) {
                            completeDownloadData()
                        }
                    }
                } else {
                    continueUpdate = false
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
        })
    }

}
