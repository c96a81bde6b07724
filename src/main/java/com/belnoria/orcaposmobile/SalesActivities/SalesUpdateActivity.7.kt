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
import com.belnoria.orcaposmobile.JSONController.OrcaApiClient
import com.belnoria.orcaposmobile.JSONController.OrcaApiInterface
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.LastSalesModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {
   val globalVariables= GlobalVariables.Variables
   var dbHelper= DBHelper.DatabaseConn
   private lateinit var apiInterface : ApiInterface
   var imageDownload : Drawable? = null

   //function that downloads the balance history data from server
   // funkcja, ktora pobiera dane balance history z serwera
   private fun updateBalanceHistory(){
      // The buffer is cleared before the request, so after a failure or an empty reply it stays
      // empty rather than holding old rows.
      globalVariables.bufferBalanceHistoryDatabaseController.deleteAllData(dbHelper.database)

      // Both apiInterface and a current user with a non-null code are required here; either
      // missing throws before any request is sent.
      apiInterface.getBalanceHistoryList(dbHelper.currentUser!!.code!!).enqueue(object :
         Callback<BalanceHistoryModel?> {
         override fun onFailure(call: Call<BalanceHistoryModel?>?, t: Throwable?) {
            //On failure, stop the update, show the error and count this step as done
            continueUpdate=false
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
               t.toString() + " \n ")

            // The progress bar doubles as the step counter: every outcome of this request must add
            // exactly one, and whichever step reaches max calls completeDownloadData, so a branch
            // that skips the increment leaves the update unfinished.
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
               findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
               ==
               findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max
            ){
               completeDownloadData()
            }
         }

         override fun onResponse(call: Call<BalanceHistoryModel?>?, response: Response<BalanceHistoryModel?>?) {
            if (response!!.isSuccessful) {
               if (response.body()?.getBalanceHistoryList?.toList()!= null) {
                  if (response.body()?.getBalanceHistoryList?.toList()!!.isNotEmpty()) {
                     globalVariables
                        .bufferBalanceHistoryDatabaseController
                        .insertData(response.body()?.getBalanceHistoryList?.toList(), dbHelper.database)

                     // The label is built before the increment, so it shows the step now
                     // finishing; with progress 2 and max 5 the text is "  3\5 BALANCE HISTORY".
                     val prefix = ( (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress)+1 ).toString()
                     val postfix =   (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max).toString() + " BALANCE HISTORY \n"
                     val textDisplay = "  " + prefix + "\\" + postfix
                     val spannableImageDownload = SpannableStringBuilder(textDisplay)
                     // The image replaces the first leading space (0 to 1). imageDownload must be
                     // set before any successful response arrives, or this throws.
                     spannableImageDownload.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                     findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableImageDownload)

                     findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                     if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                        ==
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                        completeDownloadData()
                     }
                  } else {

                     // An empty list still logs the step and advances progress, so an empty reply
                     // is treated as success with nothing to insert.
                     val prefix = ( (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress)+1 ).toString()
                     val postfix =   (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max).toString() + " BALANCE HISTORY \n"
                     val textDisplay = "  " + prefix + "\\" + postfix
                     val spannableImageDownload = SpannableStringBuilder(textDisplay)
                     spannableImageDownload.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                     findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableImageDownload)

                     findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                     if(
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                        ==
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max
                     ){
                        completeDownloadData()
                     }
                  }
               } else {
                  // A missing list counts the step as done without a status line and leaves
                  // continueUpdate unchanged, unlike a failed response.
                  findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                     findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                  if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                     ==
                     findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                     completeDownloadData()
                  }
               }
            } else {
               // An unsuccessful HTTP status is handled like a network failure: the update is
               // stopped and the step still counts toward max.
               continueUpdate=false
               findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
                  "$" + response.body() + " \n ")

               findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                  findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

               if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                  ==
                  findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                  completeDownloadData()
               }
            }
         }
      })
   }


   //function that downloads the last sales data from ORCA API server
   // funkcja, ktora pobiera dane last sales z ORCA API serwer
   private fun updateLastSales(){
      //Check if orcaapi available
      //Sprawdz czy orcaapi dostepna
      var company = globalVariables.companyDatabaseController.readData(dbHelper.database)
      var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
      // An empty orcaapiurl means the ORCA API is not configured, so the step goes straight to the
      // cloud source.
      if(company.orcaapiurl!="") {

         val retrofit = OrcaApiClient.client!!
         val orcaApiInterface = retrofit.create(OrcaApiInterface::class.java)

         // The buffer is cleared only when the ORCA API is used. Every fallback to the cloud
         // happens after this clear has already run.
         globalVariables.bufferLastSalesDatabaseController.deleteAllData(dbHelper.database)
         // The key joins the user code and the month count, e.g. code K01 with 3 months gives
         // "K01-3".
         orcaApiInterface.getLastSales(dbHelper.currentUser!!.code + "-" + "${systemSetup.lastSalesHowManyMonthsAgo}").enqueue(
               object :
                  Callback<LastSalesModel?> {
                  override fun onFailure(call: Call<LastSalesModel?>?, t: Throwable?) {
                     //On failure, fall back to the cloud source
                     updateLastSalesForCloud()
                  }

                  override fun onResponse(
                     call: Call<LastSalesModel?>?,
                     response: Response<LastSalesModel?>?
                  ) {

                     if (response!!.isSuccessful) {
                        // As with balance history, a missing list counts the step without logging,
                        // while an empty list logs it.
                        if (response.body()?.getLastSalesList?.toList() != null) {
                           if (response.body()?.getLastSalesList?.toList()!!.isNotEmpty()) {
                              globalVariables.bufferLastSalesDatabaseController
                                 .insertData(
                                    response.body()?.getLastSalesList?.toList(),
                                    dbHelper.database
                                 )

                              val prefix =
                                 ((findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) + 1).toString()
                              val postfix =
                                 (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max).toString() + " LAST SALES \n"
                              val textDisplay = "  " + prefix + "\\" + postfix
                              val spannableImageDownload = SpannableStringBuilder(textDisplay)
                              spannableImageDownload.setSpan(
                                 ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM),
                                 0,
                                 1,
                                 Spannable.SPAN_INCLUSIVE_INCLUSIVE
                              )
                              findViewById<TextView>(R.id.textViewStatusShopUpdateActivity)
                                 .append(spannableImageDownload)

                              findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                 findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                              if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                                 ==
                                 findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max
                              ) {
                                 completeDownloadData()
                              }
                           } else {
                              val prefix =
                                 ((findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) + 1).toString()
                              val postfix =
                                 (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max).toString() + " LAST SALES \n"
                              val textDisplay = "  " + prefix + "\\" + postfix
                              val spannableImageDownload = SpannableStringBuilder(textDisplay)
                              spannableImageDownload.setSpan(
                                 ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM),
                                 0,
                                 1,
                                 Spannable.SPAN_INCLUSIVE_INCLUSIVE
                              )
                              findViewById<TextView>(R.id.textViewStatusShopUpdateActivity)
                                 .append(spannableImageDownload)

                              findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                 findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                              if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                                 ==
                                 findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max
                              ) {
                                 completeDownloadData()
                              }
                           }
                        } else {
                           findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                              findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                           if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                              ==
                              findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max
                           ) {
                              completeDownloadData()
                           }
                        }
                     } else {
                        // Failure here does not advance the progress bar; the step is handed to
                        // the cloud path instead.
                        updateLastSalesForCloud()
                     }
                  }
               }
            )
      }
      else{

         updateLastSalesForCloud()
      }
   }

}
