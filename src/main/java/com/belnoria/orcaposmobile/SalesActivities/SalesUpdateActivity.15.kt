package com.belnoria.orcaposmobile.SalesActivities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesUpdateMessageDialogFragment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

// Holds the image download flow and the helpers that finish the update and show the result dialog.
class SalesUpdateActivity : AppCompatActivity() {

    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn
    var continueUpdate = false
    private var backActivity = false
    private lateinit var player: MyMediaPlayer
    private var imageDownload: Drawable? = null
    private var imageSync: Drawable? = null
    private var imageFinish: Drawable? = null

    private var lastSuccessValue = false
    private var lastMessage : String? = null
    private var lastTitle:String? = null



    fun downloadImage(onlyNew: Boolean) {

        // Throws if the company record has no image URL.
        val imageUrl = globalVariables.companyDatabaseController.readData(dbHelper.database).imageUrl!!

        // Retrofit rejects a base URL that does not end in a slash, and the same string is reused
        // below as the prefix of each full image URL.
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(imageUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        val map = baseContext.filesDir
        val fileDir = File(map, "Products")
        if (!fileDir.exists())
            fileDir.mkdir()

        val ai = retrofit.create(ApiInterface::class.java)

        val catalogList = globalVariables.g_CatalogList
        var itemNoList = ArrayList<String>()

        var statusCounter = 0
        var errorCounter = 0
        var successCounter = 0

        if (catalogList != null) {
            globalVariables.continueSync = true
            progressBar2VisibileControl()

            val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
            val dateCurrent = Calendar.getInstance().time
            val dateFormatted = dateFormat.format(dateCurrent)
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("\n START \n")
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$dateFormatted \n")
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("UPDATING \n")

            if (onlyNew) {

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("ONLY NEW IMAGES \n\n")

                // The first character is replaced by the icon
                val messageStatus = SpannableStringBuilder("  Is being analyzed...\n")
                // The span covers index 0 only, so the first space becomes the icon and the second
                // stays as a gap before the text.
                messageStatus.setSpan(ImageSpan(imageSync!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(messageStatus)


                // Only items with no saved file are queued. File names come from the item number,
                // so two items with the same number share one file.
                for (item in catalogList) {
                    // A null item or item number throws here and stops the whole download before
                    // any request is sent.
                    val fileCheck = File(fileDir, item!!.itemNo!! + ".jpg")

                    if (!fileCheck.exists())
                        itemNoList.add(item.itemNo!!)
                }

                val messageStatusDownload = SpannableStringBuilder("  ${itemNoList.size} images being downloaded...\n")
                messageStatusDownload.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(messageStatusDownload)

            } else {

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("ALL IMAGES \n\n")

                // The first character is replaced by the icon
                val messageStatus = SpannableStringBuilder("  Is being analyzed...\n")
                messageStatus.setSpan(ImageSpan(imageSync!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(messageStatus)

                for (item in catalogList)
                    itemNoList.add(item!!.itemNo!!)


                val messageStatusDownload = SpannableStringBuilder("  ${itemNoList.size} images being downloaded...\n")
                messageStatusDownload.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(messageStatusDownload)
            }

            // With onlyNew and every image already on disk the list is empty, and the same toast
            // as for missing catalog data is shown.
            if (itemNoList.size > 0) {
                // Max equals the number of queued requests, and completion is detected by progress
                // reaching it.
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max = itemNoList.size
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.VISIBLE
                for (item: String in itemNoList) {

                    // Retrofit on Android delivers these callbacks on the main thread, so the
                    // shared counters and the progress bar are only changed from one thread.
                    ai.getImage(imageUrl + item + ".jpg").enqueue(object : Callback<ResponseBody?> {
                        override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>?) {
                            try {
                                // Progress advances before decoding, so a failed decode or write
                                // still moves the bar toward max and the last callback to arrive
                                // still ends the run.
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                val bOpt = BitmapFactory.Options()
                                val bitmap = BitmapFactory.decodeStream(response!!.body()!!.byteStream(), null, bOpt)!!
                                bOpt.inSampleSize = 2


                                // An existing file with the same name is overwritten. Images are
                                // re-encoded as JPEG at quality 70.
                                val file = File(fileDir, "$item.jpg")
                                val fileOutputStream = FileOutputStream(file)

                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream)


                                fileOutputStream.flush()
                                fileOutputStream.close()


                                statusCounter++
                                successCounter++

                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                    continueUpdate = true
                                    finishUpdateImage(successCounter,errorCounter,statusCounter)
                                }
                            } catch (e: Exception) {

                                statusCounter++
                                errorCounter++
                                e.printStackTrace()
                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                    continueUpdate = true
                                    finishUpdateImage(successCounter,errorCounter,statusCounter)
                                }
                            }
                        }

                        // Network failures advance the bar but are counted in neither
                        // statusCounter nor errorCounter. With 10 items, 8 saved, 1 undecodable
                        // and 1 network failure, progress reaches 10 but statusCounter is 9.
                        override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                            Log.e("Error ", t?.message.toString())
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                            // Whichever callback brings progress to max calls the finish step, so
                            // a network failure on the last arriving item reports the whole run as
                            // failed even if others succeeded.
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                continueUpdate = false
                                finishUpdateImage(successCounter,errorCounter,statusCounter)
                            }
                        }

                    })
                }
                // The logo is requested only when at least one product image is, and it is not
                // counted in the progress bar or the totals.
                ai.getImage("${imageUrl}logo.png").enqueue(object : Callback<ResponseBody?> {
                    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                        val bOpt = BitmapFactory.Options()
                        val bitmap = BitmapFactory.decodeStream(response.body()!!.byteStream(), null, bOpt)
                        bOpt.inSampleSize = 2


                        val file = File(fileDir, "logo.png")
                        val fileOutputStream = FileOutputStream(file)

                        bitmap!!.compress(Bitmap.CompressFormat.PNG, 70, fileOutputStream)


                        fileOutputStream.flush()
                        fileOutputStream.close()
                    }

                    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                        Log.e("Error ", t.message.toString())

                    }
                })


            } else {
                Toast.makeText(this, "Please update the data first !", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Please update the data first !", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Resets the bar for the next run, appends the summary, then shows the dialog or stores the
     * result in the last* fields. With 8 saved out of 9 responses and 1 error, the text reads "8/9
     * images has been downloaded. successfully. 1 Images Not Found".
     */
    private fun finishUpdateImage(successCounter: Int, errorCounter: Int, statusCounter: Int) {
        try {
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.INVISIBLE
            if (continueUpdate) {
                val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
                val dateCurrent = Calendar.getInstance().time
                val dateFormatted = dateFormat.format(dateCurrent)

                val consoleMessage = "$successCounter/$statusCounter images has been downloaded.\n"+
                        " successfully. \n $errorCounter Images Not Found \n "
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Completed.\n ")
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(consoleMessage)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$dateFormatted \n")


                val image = SpannableStringBuilder("  FINISHED \n")
                image.setSpan(ImageSpan(imageFinish!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)


                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(image)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("----------------------------------")
                // When backActivity is set, no dialog is shown. Title, message and success flag
                // are kept in the last* fields instead.
                if (backActivity){
                    lastMessage = consoleMessage
                    lastSuccessValue = true
                    lastTitle = "Completed."
                }else{
                    openFinisDialog("Completed.", consoleMessage, true)
                }
            } else {

                val consoleMessage = "Update Failed ! \n "
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(consoleMessage)

                if (backActivity){
                    lastMessage = "Update Failed ! "
                    lastSuccessValue = false
                    lastTitle = "Failed."
                }else{
                    openFinisDialog("Failed.", "Update Failed ! ", false)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The success flag picks the sound. The dialog receives the title, message and flag under the
     * keys label, message and success.
     */
    private fun openFinisDialog(title: String, message: String, success: Boolean){
        try {
            if (success){
                player.play(this,com.belnoria.orcaposmobile.R.raw.success)
                val dialog = SalesUpdateMessageDialogFragment()
                val bundle =  Bundle()
                bundle.putString("label", title)
                bundle.putString("message",message)
                bundle.putBoolean("success",success)
                dialog.arguments = bundle
                dialog.show(supportFragmentManager, "SalesUpdateMessageDialogFragment")
            }else{
                player.play(this,com.belnoria.orcaposmobile.R.raw.error)
                val dialog = SalesUpdateMessageDialogFragment()
                val bundle =  Bundle()
                bundle.putString("label", title)
                bundle.putString("message",message)
                bundle.putBoolean("success",success)
                dialog.arguments = bundle
                dialog.show(supportFragmentManager, "SalesUpdateMessageDialogFragment")
            }


        }catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Without a call to super, the back button does nothing on this screen.
     */
    override fun onBackPressed() {

    }
}
