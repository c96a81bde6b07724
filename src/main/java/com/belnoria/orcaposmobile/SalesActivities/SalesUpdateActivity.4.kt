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
import com.belnoria.orcaposmobile.Models.CategoryModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.R.id
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen that refreshes the local category and customer tables from the server. Every request
 * shares one progress bar, so its max must equal the number of requests started, or
 * completeDownloadData never runs.
 */
class SalesUpdateActivity : AppCompatActivity() {
    /**
     * Must be set before any successful response arrives, because each status line dereferences it
     * with !! and throws if it is still null.
     */
    var imageDownload: Drawable? = null

    //    controller
    var dbHelper = DBHelper.DatabaseConn
    val globalVariables = GlobalVariables.Variables

    //    JSON
    private lateinit var apiInterface: ApiInterface


    /**
     * Clears the local category table before the request is sent. On failure or an error response,
     * the table stays empty until the next update.
     */
    private fun updateCategory() {
//        cleaning category
        globalVariables.bufferCategoryDatabaseController.deleteAllData(dbHelper.database)


        // Every branch below adds exactly one to the progress bar and then checks it against max.
        // A new branch that skips this leaves the update unfinished.
        apiInterface.getCategoryList().enqueue(object :
            Callback<CategoryModel> {
            // Network or conversion failure. This counts as a finished step, so the remaining
            // requests can still reach completion.
            override fun onFailure(
                call: Call<CategoryModel>?,
                t: Throwable?
            ) {
                // Tells the rest of the update flow that this run did not succeed, even though
                // progress keeps counting.
                setContinueUpdate(false)
                findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                    t?.toString() + " \n "
                )
                findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                    findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1

                // Whichever request finishes last triggers completion, so the order in which the
                // callbacks arrive does not matter.
                if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                        id.progressBarSalesUpdateData
                    ).max
                )
                    completeDownloadData()
            }

            override fun onResponse(
                call: Call<CategoryModel>?,
                response: Response<CategoryModel>?
            ) {
//                        category
                if (response!!.isSuccessful) {
                    // A missing list is treated differently from an empty one: it still counts
                    // toward progress but writes no status line.
                    if (response.body()?.getCategoryList?.toList() != null) {
                        if (response.body()?.getCategoryList?.toList()!!
                                .isNotEmpty()
                        ) {
                            val bufferCategoryDatabaseController =
                                globalVariables.bufferCategoryDatabaseController
                            //                                adding category to database controller
                            bufferCategoryDatabaseController.insertData(
                                response.body()?.getCategoryList?.toList(),
                                dbHelper.database
                            )


//                                update progress
                            val progressText =
                                "  " + (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max + " CATEGORY\n"


                            // The count is read before the increment, so it shows this step's
                            // number. With progress 0 and max 2 the line reads "  1\2 CATEGORY"
                            // (the "\\" literal is one backslash).
                            val spannableStringBuilder = SpannableStringBuilder(progressText)
                            // The icon covers index 0 to 1, which is the first of the two leading
                            // spaces, so the text must keep that space at the start.
                            spannableStringBuilder.setSpan(
                                ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                                spannableStringBuilder
                            )
                            // The increment comes after the status line is built, so the displayed
                            // number and the bar agree.
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max
                            )
                                completeDownloadData()
                        }
                        else {
                            //                                update progress
                            val progressText =
                                "  " + (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max + " CATEGORY\n"


                            // An empty list still reports the step as done, in the same format as
                            // a list that was stored.
                            val spannableStringBuilder = SpannableStringBuilder(progressText)
                            spannableStringBuilder.setSpan(
                                ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                                spannableStringBuilder
                            )
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max
                            )
                                completeDownloadData()
                        }
                    } else {
                        // No status line is written here, but the step must still count toward
                        // max.
                        findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1

                        if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                id.progressBarSalesUpdateData
                            ).max
                        )
                            completeDownloadData()
                    }
                } else {
                    // A non-2xx response is handled like a failure: the update is marked as not
                    // continuing, and the step still counts.
                    setContinueUpdate(false)
                    findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                        "$" + response.body() + " \n "
                    )
                    findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                        findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1

                    if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                            id.progressBarSalesUpdateData
                        ).max
                    )
                        completeDownloadData()
                }
            }

        })
    }

    /**
     * Clears the local customer table before the request, with the same empty-on-failure result as
     * updateCategory.
     */
    private fun updateCustomer() {
        //        cleaning customer
        globalVariables.bufferCustomerDatabaseController.deleteAllData(dbHelper.database)

        // Requires a logged-in user with a non-null code; otherwise this throws before any request
        // is sent, and the progress bar never reaches max.
        apiInterface.getCustomerList(dbHelper.currentUser!!.code!!).enqueue(object :
            Callback<CustomerModel> {
            // Same accounting as the category failure: one step counted and completion checked.
            override fun onFailure(
                call: Call<CustomerModel>?,
                t: Throwable?
            ) {
                setContinueUpdate(false)
                findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                    t?.toString() + " \n "
                )
                findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                    findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1

                if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                        id.progressBarSalesUpdateData
                    ).max
                )
                    completeDownloadData()
            }

            override fun onResponse(
                call: Call<CustomerModel>?,
                response: Response<CustomerModel>?
            ) {
//                        customer
                if (response!!.isSuccessful) {
                    // A missing customer list skips the status line, but the step is still
                    // counted.
                    if (response.body()?.getCustomerList?.toList() != null) {
                        if (response.body()?.getCustomerList?.toList()!!.isNotEmpty()) {
                            val bufferCustomerDatabaseController =
                                globalVariables.bufferCustomerDatabaseController
                            //                                adding customer to database controller
                            bufferCustomerDatabaseController.insertData(
                                response.body()?.getCustomerList?.toList(),
                                dbHelper.database
                            )

//                                update progress
                            val progressText =
                                "  " + (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max + " CUSTOMER\n"


                            // Same rules as the category line: the count comes before the
                            // increment, and the icon replaces the first leading space.
                            val spannableStringBuilder = SpannableStringBuilder(progressText)
                            spannableStringBuilder.setSpan(
                                ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                                spannableStringBuilder
                            )
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max
                            )
                                completeDownloadData()
                        }
                        else {
                            //                                update progress
                            val progressText =
                                "  " + (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max + " CUSTOMER\n"


                            // An empty customer list is reported the same way as one that was
                            // stored.
                            val spannableStringBuilder = SpannableStringBuilder(progressText)
                            spannableStringBuilder.setSpan(
                                ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                                spannableStringBuilder
                            )
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max
                            )
                                completeDownloadData()
                        }
                    } else {
                        // The step is counted with no status line, so the text may show fewer
                        // lines than max.
                        findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                        if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                id.progressBarSalesUpdateData
                            ).max
                        )
                            completeDownloadData()
                    }

                } else {
                    // A non-2xx response stops further updating, while keeping progress consistent
                    // so completion can still fire.
                    setContinueUpdate(false)
                    findViewById<TextView>(id.textViewStatusShopUpdateActivity).append(
                        "$" + response.body() + " \n "
                    )
                    findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                        findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                    if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                            id.progressBarSalesUpdateData
                        ).max
                    )
                        completeDownloadData()
                }
            }
        })
    }

}
