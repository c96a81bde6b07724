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
import com.belnoria.orcaposmobile.Models.UserModel
import com.belnoria.orcaposmobile.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesUpdateActivity : AppCompatActivity() {

    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    private lateinit var apiInterface: ApiInterface

    var imageDownload: Drawable? = null

    // Clears the buffered users and downloads the user list again, advancing the progress display.
    private fun updateUser() {

        // The buffered users are deleted before the request is sent, so a failed or empty download
        // leaves the buffer empty.
        globalVariables.bufferUserDatabaseController
                .deleteAllData(dbHelper.database)

        val responseUser = apiInterface.getUsers()
        // On Android, Retrofit runs these callbacks on the main thread, which is why they can
        // update the views directly.
        responseUser.enqueue(object : Callback<UserModel> {

            override fun onResponse(call: Call<UserModel>?, response: Response<UserModel>?) {

                if (response!!.isSuccessful) {

                    if (response.body()?.getUserList!!.toList() != null) {
                        if (response.body()?.getUserList?.toList()!!.isNotEmpty()) {

                            // Keep the logged-in user in sync with the downloaded record of the same code
                            dbHelper.currentUser = response.body()?.getUserList?.filter {
                                // If no downloaded record has the current user's code, currentUser
                                // becomes null.
                                it.code == dbHelper.currentUser!!.code
                            }!!.firstOrNull()

                            globalVariables.bufferUserDatabaseController
                                    .insertData(response.body()?.getUserList?.toList(), dbHelper.database)

                            // The label shows the step before it is counted. For example, with
                            // progress 2 and max 5 the label is "  3\5 USER".
                            val ssBuilderUser = SpannableStringBuilder(
                                    "  ${(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1)
                                    }\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} USER \n")
                            // The image replaces the first leading space. imageDownload must
                            // already be set when the response arrives, or this line throws.
                            ssBuilderUser.setSpan(ImageSpan(imageDownload!!, 0), 0, 1,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(ssBuilderUser)

                            // Every outcome of this request advances the progress bar by exactly
                            // one step. completeDownloadData() runs only when progress equals max,
                            // so skipping or repeating a step would stop completion or trigger it
                            // early.
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }

                        } else {
                            // An empty user list is still reported and counted as a finished step,
                            // with the same label.
                            val ssBuilderUserFailed = SpannableStringBuilder(
                                    "  ${(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1)
                                    }\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} USER \n")
                            ssBuilderUserFailed.setSpan(ImageSpan(imageDownload!!, 0), 0, 1,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(ssBuilderUserFailed)

                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }
                        }
                    } else {
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                            completeDownloadData()
                        }
                    }

                } else {
                    // A failed request clears continueUpdate but still advances progress, so the
                    // run can reach completion.
                    continueUpdate = false
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${"$" + response.body().toString()} \n ")

                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }
            }

            override fun onFailure(call: Call<UserModel>?, t: Throwable?) {
                continueUpdate = false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity)
                        .append("${t?.toString()} \n ")

                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                    completeDownloadData()
                }
            }

        })
    }

}
