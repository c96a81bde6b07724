/*
 * Runs the sales data update and the product image download for this device, logging each step
 * into a scrolling status text and a progress bar. Two buttons open SalesUpdateDialogFragment with
 * a "Data" or "Image" argument, and the public updateData and downloadImage start the two kinds of
 * run. updateTables clears each buffer table and enqueues one Retrofit request per table. Whatever
 * its outcome, every counted callback advances the shared progress bar by one, and the callback
 * that brings it to its maximum calls completeDownloadData, which copies the buffers into the main
 * tables in a fixed numbered order. continueUpdate collects failures from all steps, and
 * backActivity decides whether the result dialog opens at once or waits in lastTitle, lastMessage
 * and lastSuccessValue for onResume.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.JSONController.ManagamentApiClient
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.JSONController.OrcaApiClient
import com.belnoria.orcaposmobile.JSONController.OrcaApiInterface
import com.belnoria.orcaposmobile.MainActivity
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.BarcodeModel
import com.belnoria.orcaposmobile.Models.CategoryModel
import com.belnoria.orcaposmobile.Models.CompanyInformationModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.ItemModel
import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.Models.LastSalesModel
import com.belnoria.orcaposmobile.Models.ReturnReasonModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineDiscountModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.SalesPriceModel
import com.belnoria.orcaposmobile.Models.StockModel
import com.belnoria.orcaposmobile.Models.UserModel
import com.belnoria.orcaposmobile.R
import com.belnoria.orcaposmobile.R.id
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesUpdateMessageDialogFragment
import kotlinx.android.synthetic.main.activity_sales_update.*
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

/**
 * Silences deprecation warnings for the older platform calls this class relies on, such as the
 * no-argument Handler constructor used for handlerdata.
 */
@Suppress("DEPRECATION")
class SalesUpdateActivity : AppCompatActivity() {

    // Progress Parametre
    var progressBarDataControl: ProgressBar? = null
    /**
     * Mode of the current data run, set by updateTables. When true, only the catalogue tables are
     * downloaded and saved. When false, the run also covers balance history, last sales, return
     * reasons, sales headers, sales lines and company information. completeDownloadData runs later
     * from a network callback and has no mode parameter, so it reads this field to choose the
     * matching save sequence.
     */
    var quickUpdate = false

    // Animations
    lateinit var clickAnim: Animation

    // Value
    var salesLineDiscount = false

    // Handler
    var handlerdata = Handler()
    /**
     * Placeholder until updateData replaces it with the runnable that starts a run. finish removes
     * whatever runnable is stored here from handlerdata, so a run that was posted but has not
     * started yet does not begin after the screen closes.
     */
    var runnabledata = Runnable { }

    // Public Variables
    val globalVariables = GlobalVariables.Variables
    /**
     * Shared helper used for the network check before a run and for rebuilding the catalogue and
     * transfer lists once items have been saved.
     */
    val globalFunctions = GlobalFunctions()

    // Database Variables
    var dbHelper = DBHelper.DatabaseConn

    // Retrofit
    var apiInterface: ApiInterface = ApiClient.client!!.create(ApiInterface::class.java)
    /**
     * Separate client used only by getCompanyList; every buffer table download goes through
     * apiInterface above. Both clients are forced non-null while the activity is constructed, so a
     * missing client throws before onCreate runs.
     */
    var managamentApiInterface: ManagamentApiInterface =
        ManagamentApiClient.client!!.create(ManagamentApiInterface::class.java)

    /**
     * Set when the user leaves for MainActivity while a run is flagged as busy. The finishing code
     * then keeps the result in lastTitle, lastMessage and lastSuccessValue instead of opening a
     * dialog over a screen that is not shown. onResume clears the flag and shows the stored
     * result.
     */
    var backActivity = false

    //Flag
    var continueUpdate = true

    // Status images
    var imageSync: Drawable? = null
    /**
     * Download arrow drawn in place of the first character of each finished table or image line;
     * scaled in onCreate like imageSync.
     */
    var imageDownload: Drawable? = null
    /**
     * Cloud icon for the FINISHED line of a completed run; it keeps its full intrinsic size,
     * unlike the sync and download icons.
     */
    var imageFinish: Drawable? = null

    //Mp3
    val player = MyMediaPlayer()

    //Message Info
    var lastMessage = ""
    /**
     * Title kept with lastMessage for the deferred result dialog; it is either "Completed." or
     * "Failed." depending on the run.
     */
    var lastTitle = ""
    /**
     * Outcome kept for the deferred dialog. openFinisDialog uses it to pick the success or error
     * sound and passes it to the message fragment.
     */
    var lastSuccessValue = true

    /**
     * Builds the screen, loads and sizes the three status icons, stores this instance in the
     * shared globals and wires the two update buttons and the back image. It ends by showing or
     * hiding the secondary progress bar from the shared continueSync flag, so a screen reopened
     * while a run is still flagged shows as busy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_update)
        // Same slide-in and fade-out pair that finish uses, so the screen enters and leaves with
        // matching animations.
        overridePendingTransition(
            R.anim.abc_slide_in_top,
            R.anim.abc_shrink_fade_out_from_bottom
        )

        //Animation
        clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)

        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The default title is hidden; the company name read below is shown in its own text view
        // instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // back button enable
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // scroll bar for pull down list
        textViewStatusShopUpdateActivity!!.movementMethod = ScrollingMovementMethod.getInstance()
        // Stores this instance in the shared globals, where code outside this class can reach the
        // running activity.
        globalVariables.g_SalesUpdateActivity = this

        // Reads the stored company record once for the header; updateTables and downloadImage read
        // it again so they see later changes.
        val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
        textViewCompanyNameUpdateActivity!!.text = company.companyName

        // Keeps a handle on the secondary progress bar; progressBar2VisibileControl switches that
        // bar through its synthetic name.
        progressBarDataControl = findViewById(R.id.progressBarSalesUpdateData2)
        // ImageSpan draws a drawable at its bounds, so each icon needs bounds before it is used.
        // Integer division runs first: a 24-pixel icon becomes 24 / 4 * 3 = 18, and a 26-pixel
        // icon also becomes 6 * 3 = 18.
        imageSync = ContextCompat.getDrawable(baseContext, R.drawable.twotone_sync_24)
        imageSync!!.setBounds(
            0,
            0,
            imageSync!!.intrinsicWidth / 4 * 3,
            imageSync!!.intrinsicHeight / 4 * 3
        )

        // Download icon scaled the same way as the sync icon, to three quarters of its intrinsic
        // size after integer division.
        imageDownload = ContextCompat.getDrawable(baseContext, R.drawable.twotone_arrow_downward_24)
        imageDownload!!.setBounds(
            0,
            0,
            imageDownload!!.intrinsicWidth / 4 * 3,
            imageDownload!!.intrinsicHeight / 4 * 3
        )

        // The finish icon is bounded at its full intrinsic width and height, so the FINISHED line
        // shows a larger icon than the progress lines.
        imageFinish = ContextCompat.getDrawable(baseContext, R.drawable.white_cloud_done)
        imageFinish!!.setBounds(
            0,
            0,
            imageFinish!!.intrinsicWidth ,
            imageFinish!!.intrinsicHeight
        )

        // The main bar stays hidden until a run sets its maximum and makes it visible.
        progressBarSalesUpdateData!!.setVisibility(View.INVISIBLE)
        //DataButton

        imageButtonEntryShopUpdateActivity.setOnClickListener {
            // Plays the click animation, then opens the dialog that asks which kind of data run to
            // start.
            it.startAnimation(clickAnim)
            updateDataClickFunction()
        }

        //ImageButton
        imageButtonImageShopUpdateActivity.setOnClickListener {
            // Same pattern as the data button, but the dialog is opened for the image download.
            it.startAnimation(clickAnim)
            updateImageClickFunction()
        }


        // While no sync is flagged, the screen simply closes. During a sync it opens MainActivity
        // on top instead and sets backActivity. That leaves this activity alive, so the pending
        // callbacks can finish and store their result for onResume.
        imageViewBackShopUpdateActivity.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.startAnimation(clickAnim)
                if (!globalVariables.continueSync) {
                    finish()
                } else {
                    val intent = Intent(this@SalesUpdateActivity, MainActivity::class.java)
                    startActivity(intent)
                    backActivity = true
                }
            }
        })
        // Runs before onResume, which appends the greeting. This call clears the user message
        // text, so the greeting added afterwards survives.
        progressBar2VisibileControl()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //Click Function
    fun updateDataClickFunction() {
        // Passes "Data" under the updateVersion key and shows the dialog under a fixed tag; the
        // image button below uses the same key and tag with "Image". A failure to show the dialog
        // is reported as a toast with the exception message.
        try {
            val mDialogFragment = SalesUpdateDialogFragment()
            val args = Bundle()
            args.putString("updateVersion", "Data")
            mDialogFragment.arguments = args
            mDialogFragment.show(supportFragmentManager, "SalesUpdateDialogFragment")
        }catch (ex: Exception)
        {
            Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens SalesUpdateDialogFragment for the image download. Unlike the data button, a failure
     * here is only printed to the log.
     */
    fun updateImageClickFunction() {
        try {
            val mDialogFragment = SalesUpdateDialogFragment()
            val args = Bundle()
            args.putString("updateVersion", "Image")
            mDialogFragment.arguments = args
            mDialogFragment.show(supportFragmentManager, "SalesUpdateDialogFragment")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    override fun finish() {
        // super.finish runs first. Then any run still waiting in handlerdata is dropped, and the
        // exit animation replaces the default one.
        super.finish()
        // Only removes a run that has not started yet. A run already in progress keeps going
        // through its network callbacks.
        handlerdata.removeCallbacks(runnabledata)
        overridePendingTransition(
            R.anim.abc_slide_in_top,
            R.anim.abc_shrink_fade_out_from_bottom
        )
    }

    /**
     * Shows the greeting when the screen is idle, and shows a result that finished while the user
     * was in MainActivity. Exceptions, such as a missing current user, are printed and ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            // The greeting is only added while no run is flagged, so returning to a busy screen
            // does not add it to the log.
            if (!globalVariables.continueSync) {
                textViewStatusShopUpdateActivityUserMessage!!.append(
                    "Hi, " + dbHelper.currentUser!!.name + "\nStart by updating Company entries and product photos.\n Let's Start!\n"
                )
            }
            // The flag is cleared first, so results that arrive from now on open their dialog
            // directly. A result stored while the user was away is shown once, and the stored
            // fields are then reset so it is not shown again.
            if (backActivity) {
                backActivity = false
                if (lastMessage != "") {
                    openFinisDialog(lastTitle, lastMessage, lastSuccessValue)
                    lastMessage = ""
                    lastTitle = ""
                    lastSuccessValue = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Frees memory through the global helper when the activity is destroyed; any exception is only
     * printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            //Free Memory
            val globalFunctions = GlobalFunctions()
            globalFunctions.clearMemory(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Progressbar2 visibility control
    fun progressBar2VisibileControl() {
        // Every run calls this right after setting continueSync. The user message text is cleared,
        // and the secondary bar is visible exactly while the flag is set.
        try {
            textViewStatusShopUpdateActivityUserMessage!!.text = ""
            if (!globalVariables.continueSync) {
                progressBarSalesUpdateData2!!.visibility = View.INVISIBLE
            } else {
                progressBarSalesUpdateData2!!.visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //Update Data
    fun updateData(switch: Boolean) {
        // The work is posted to handlerdata instead of running inline, so it starts after the
        // current click or dialog callback returns. Keeping the runnable in runnabledata lets
        // finish cancel it. The switch argument becomes the quick-update flag for updateTables.
        try {
            runnabledata = object : Runnable {
                override fun run() {
                    // Without a network, only a toast appears: no buffer table is cleared and no
                    // request is made.
                    if (globalFunctions.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                        // The back image stays hidden for the whole run; the finishing code shows
                        // it again on both success and failure.
                        imageViewBackShopUpdateActivity!!.setVisibility(View.INVISIBLE)
                        updateTables(switch)

                    } else {
                        Toast.makeText(
                            this@SalesUpdateActivity,
                            "Network connection does not exist.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            handlerdata.post(runnabledata)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts every download for the chosen mode. The bar maximum set here must equal the number of
     * calls that advance the bar. Quick mode counts user, item, barcode, category, customer, item
     * unit, sales price and stock: 8, or 9 with sales line discount. Full mode adds balance
     * history, last sales, return reason, sales header, sales line and company information: 14 or
     * 15. getCompanyList and updateFirstUpdate never advance the bar.
     */
    fun updateTables(quickUpdate: Boolean) {
        try {
            // The discount setting is read fresh on each run. The bar maximum, the extra discount
            // download and the extra save step in completeDownloadData all depend on this one
            // value.
            val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
            salesLineDiscount = company.salesLineDiscount
            // Stored in the field because completeDownloadData runs later from a callback and
            // reads the mode from there.
            this.quickUpdate = quickUpdate
            if (quickUpdate) {
                // Set before the bar control call, so the secondary bar becomes visible and the
                // back image opens MainActivity instead of closing the screen.
                globalVariables.continueSync = true
                // Any failing step clears this flag. It is raised again here so a failure from an
                // earlier run does not carry into this one.
                continueUpdate = true
                progressBar2VisibileControl()
                // Prosse Başl
                val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
                val cal = Calendar.getInstance()
                val statusText = dateFormat.format(cal.time)
                progressBarSalesUpdateData!!.visibility = View.VISIBLE
                // One bar step per counted download in quick mode: eight tables, plus one when
                // sales line discounts are enabled.
                if (salesLineDiscount) progressBarSalesUpdateData!!.max = 9 else progressBarSalesUpdateData!!.max = 8
                textViewStatusShopUpdateActivity!!.append("\n START \n")
                textViewStatusShopUpdateActivity!!.append("$statusText \n")
                textViewStatusShopUpdateActivity!!.append("UPDATING \n")
                textViewStatusShopUpdateActivity!!.append("ENTRIES \n\n")
                // The leading space is the character the sync icon replaces. The span covers index
                // 0 to 1, so the line reads as the icon followed by the remaining space and the
                // text.
                val builder = SpannableStringBuilder("  Is being analyzed...\n")
                builder.setSpan(
                    ImageSpan(imageSync!!, DynamicDrawableSpan.ALIGN_BOTTOM),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                textViewStatusShopUpdateActivity!!.append(builder)

                // Android Retrofit posts callbacks to the main thread, which is busy running this
                // method, so all requests below are enqueued before any callback runs. The call
                // order only fixes the order in which requests are sent. Each log line shows the
                // count at its arrival, not its place in this list.
                updateUser()
                updateItem()
                updateBarcode()
                updateCategory()
                updateCustomer()
                updateItemUnit()
                // In quick mode the discount download is the only optional counted step, and it
                // matches the ninth bar step set above.
                if (salesLineDiscount) updateSalesLineDiscount()
                updateSalesPrice()
                // Not counted in the bar; its result only updates the stored company record and
                // never decides when the run completes.
                getCompanyList()
                updateStock()

            } else {
                globalVariables.continueSync = true
                continueUpdate = true
                progressBar2VisibileControl()
                // Proses Başlangıs
                val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
                val cal = Calendar.getInstance()
                val statusText = dateFormat.format(cal.time)
                progressBarSalesUpdateData!!.visibility = View.VISIBLE
                // Full mode has fourteen counted downloads, plus one when sales line discounts are
                // enabled.
                if (salesLineDiscount) progressBarSalesUpdateData!!.setMax(15) else progressBarSalesUpdateData!!.setMax(
                    14
                )
                textViewStatusShopUpdateActivity!!.append("\n START \n")
                textViewStatusShopUpdateActivity!!.append("$statusText \n")
                textViewStatusShopUpdateActivity!!.append("UPDATING \n")
                textViewStatusShopUpdateActivity!!.append("ENTRIES \n\n")
                val builder = SpannableStringBuilder("  Is being analyzed...\n")
                builder.setSpan(
                    ImageSpan(imageSync!!, DynamicDrawableSpan.ALIGN_BOTTOM),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                textViewStatusShopUpdateActivity!!.append(builder)
                updateUser()
                updateItem()
                updateBarcode()
                updateCategory()
                updateCustomer()
                updateItemUnit()
                updateSalesPrice()
                if (salesLineDiscount) updateSalesLineDiscount()
                // The steps from here are only part of full mode. Four of them send the current
                // user's code with the request.
                updateBalanceHistory()
                updateLastSales()
                updateReturnReason()
                updateSalesHeader()
                updateSalesLine()
                updateCompanyInformation()
                // Runs synchronously, before any download callback arrives, so the first-update
                // flag is written even when a download of this run later fails.
                updateFirstUpdate()
                getCompanyList()
                updateStock()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            continueUpdate = false
            completeDownloadData()
        }
    }

    /**
     * Marks the first sales update as done in the system setup row, and writes only when a row
     * with an id exists and the flag is still false, so the write happens once. Both the setup
     * record and firstUpdateSales are forced non-null; if either is missing, the exception is
     * printed and the run continues.
     */
    fun updateFirstUpdate() {
        try {
            val systemsetup = globalVariables.systemSetupDatabaseController.readData(dbHelper.database)!!
            if (systemsetup.id != null) {
                if (!systemsetup.firstUpdateSales!!) {
                    systemsetup.firstUpdateSales=true
                    globalVariables.systemSetupDatabaseController.updateSystemSetupFirstUpdate(
                        systemsetup,
                        dbHelper.database
                    )
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    //Get List
    fun getCompanyList(){
        // The local company is read before the request, so its name can be matched in the
        // callback. The first server entry with the same companyName is written back through
        // updateCommpanyInformation. No match leaves the local record unchanged. This call never
        // touches the bar or continueUpdate.
        val currentGetCompany = globalVariables.companyDatabaseController.readData(dbHelper.database)

        managamentApiInterface.getCompanyList().enqueue(object : Callback<CompanyModel>{
            override fun onResponse(
                call: Call<CompanyModel>?,
                response: Response<CompanyModel>?
            ) {
                if(response!!.isSuccessful){
                    // The list is converted once to test for null; the match below converts it
                    // again from the body.
                    val apiGetCompanyList = response.body()?.getCompanyList?.toList()
                    if(apiGetCompanyList != null){
                        val currentCompanyName = response.body()?.getCompanyList?.toList()!!.firstOrNull { data -> data.companyName == currentGetCompany.companyName }
                        if(currentCompanyName != null){
                            globalVariables.companyDatabaseController.updateCommpanyInformation(currentCompanyName,dbHelper.database)
                        }
                    }else{
                        // A successful response without a list shows the HTTP reason text as a
                        // toast, and the run itself is unaffected.
                        Toast.makeText(this@SalesUpdateActivity,response.message(),Toast.LENGTH_SHORT).show()
                    }
                }
                else{
                    Toast.makeText(this@SalesUpdateActivity,response.message(),Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<CompanyModel>?, t: Throwable?) {
                // Network failures are only shown as a toast. The throwable is forced non-null.
                Toast.makeText(this@SalesUpdateActivity,t!!.message,Toast.LENGTH_SHORT).show()
            }

        })
    }
    //Get Data
    private fun updateItem(){
        // The buffer is emptied before the request, so rows from an earlier run never mix with
        // this download. The main item table is only replaced later, in completeDownloadData.
        globalVariables.bufferItemDatabaseController.deleteAllData(dbHelper.database)
        apiInterface.getItemList().enqueue(object : Callback<ItemModel>{
            override fun onResponse(call: Call<ItemModel>?, response: Response<ItemModel>?) {
                if(response!!.isSuccessful){
                    if(response.body()?.getItemList?.toList() != null){
                        if(response.body()?.getItemList?.toList()!!.isNotEmpty()){
                            // A false result from insertData marks the whole run failed, but the
                            // bar still advances so the run can reach its maximum and report.
                            if (!globalVariables.bufferItemDatabaseController.insertData(response.body()?.getItemList?.toList(),dbHelper.database)) continueUpdate = false
                            // The log shows the step about to finish over the maximum. In a full
                            // run with discounts, max is 15; if three callbacks have arrived,
                            // progress is 3 and the line reads "4\15 ITEM" after the icon.
                            val item = progressBarSalesUpdateData.progress + 1
                            val item2 = progressBarSalesUpdateData.max
                            val ssb = SpannableStringBuilder("  $item\\$item2 ITEM \n")
                            // Alignment 0 is ImageSpan's bottom alignment, the same value the
                            // other steps pass by name.
                            ssb.setSpan(ImageSpan(imageDownload!!,0),0,1,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textViewStatusShopUpdateActivity.append(ssb)
                            progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                            if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                                completeDownloadData()
                            }
                        }else{
                            val item = progressBarSalesUpdateData.progress + 1
                            val item2 = progressBarSalesUpdateData.max
                            val ssb = SpannableStringBuilder("  $item\\$item2 ITEM \n")
                            ssb.setSpan(ImageSpan(imageDownload!!,0),0,1,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            textViewStatusShopUpdateActivity.append(ssb)
                            progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                            if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                                completeDownloadData()
                            }
                        }
                    }else{
                        // No item list in the body: only advance the progress
                        progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                        if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                            completeDownloadData()
                        }
                    }
                }else{
                    // An unsuccessful response fails the run. Retrofit gives no body for
                    // non-success codes, so the log line is usually a dollar sign followed by
                    // null.
                    continueUpdate = false
                    textViewStatusShopUpdateActivity.append("\$${response.body()} \n ")
                    progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                    if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                        completeDownloadData()
                    }
                }
            }

            // Network or conversion failure: the run is marked failed, the throwable is logged,
            // and the step is counted so the bar can still reach its maximum.
            override fun onFailure(call: Call<ItemModel>?, t: Throwable?) {
                continueUpdate = false
                textViewStatusShopUpdateActivity.append("${t} \n ")
                progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                if(progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max){
                    completeDownloadData()
                }
            }

        })
    }

    // Fetches the stock list, stores it in the buffer table and advances the progress bar.
    private fun updateStock() {
        // Same clear, download and count pattern as the item step. The views are fetched with
        // findViewById on each use and are the same objects the synthetic names refer to.
        globalVariables.bufferStockDatabaseController.deleteAllData(dbHelper.database)

        apiInterface.getStockList().enqueue(object : Callback<StockModel> {
            // t is nullable, so a missing throwable is logged as the text null.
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
                // Each outcome branch below advances the bar exactly once, and that keeps the step
                // count in line with the maximum set in updateTables.
                if (response.isSuccessful) {
                    if (response.body()?.getStockList?.toList() != null) {
                        if (response.body()?.getStockList?.toList()!!.isNotEmpty()) {
                            // The stock rows go into the buffer table only. The live stock table
                            // changes when completeDownloadData copies this buffer as save step
                            // two.
                            if (!globalVariables.bufferStockDatabaseController.insertData(
                                response.body()?.getStockList?.toList(),
                                dbHelper.database
                            )) continueUpdate = false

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
                    // A non-success status fails the whole run; the remaining steps still finish
                    // and count.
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
        // Barcodes are saved as step three in both modes. The buffer is cleared first so this
        // download fully replaces its contents.
        globalVariables.bufferBarcodeDatabseController.deleteAllData(dbHelper.database)

        apiInterface.getBarcodeList().enqueue(object : Callback<BarcodeModel> {
            // On failure the run is marked failed but still counted. The last arriving callback
            // then calls completeDownloadData, which sees the cleared flag and reports the
            // failure.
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
                            // A failed insert leaves the download counted but fails the run, so no
                            // buffer is copied to the main tables.
                            if (!globalVariables.bufferBarcodeDatabseController.insertData(
                                response.body()?.getBarcodeList?.toList(),
                                dbHelper.database
                            )) continueUpdate = false

                            // For example, in quick mode without discounts the max is 8; if this
                            // is the sixth callback to arrive, the line reads "6\8 BARCODE".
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
                    // A non-success status is logged with whatever body Retrofit returns and
                    // counted like every other outcome.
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

    /**
     * Categories are saved as step four. The buffer is read back with toMutableList when it is
     * copied.
     */
    private fun updateCategory() {
//        cleaning category
        globalVariables.bufferCategoryDatabaseController.deleteAllData(dbHelper.database)


        apiInterface.getCategoryList().enqueue(object :
            Callback<CategoryModel> {
            override fun onFailure(
                call: Call<CategoryModel>?,
                t: Throwable?
            ) {
                // The failure text is built by string concatenation, so a null throwable prints as
                // null.
                continueUpdate = false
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
                call: Call<CategoryModel>?,
                response: Response<CategoryModel>?
            ) {
//                        category
                if (response!!.isSuccessful) {
                    // The list is checked for null first, then for emptiness. Only a non-empty
                    // list is written to the buffer.
                    if (response.body()?.getCategoryList?.toList() != null) {
                        if (response.body()?.getCategoryList?.toList()!!
                                .isNotEmpty()
                        ) {
                            val bufferCategoryDatabaseController =
                                globalVariables.bufferCategoryDatabaseController
                            //                                adding category to database controller
                            if (!bufferCategoryDatabaseController.insertData(
                                response.body()?.getCategoryList?.toList(),
                                dbHelper.database
                            )) continueUpdate = false


//                                update progress
                            val progressText =
                                "  " + (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max + " CATEGORY\n"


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
                                ).max + " CATEGORY\n"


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
                        // No category list in the body: the step is counted silently, and the flag
                        // is unchanged.
                        findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1

                        if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                id.progressBarSalesUpdateData
                            ).max
                        )
                            completeDownloadData()
                    }
                } else {
                    continueUpdate = false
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
     * Customers are requested for the logged-in user's code, which is read when the call is built.
     * A missing user or code throws here, inside the try of updateTables, and that marks the run
     * failed.
     */
    private fun updateCustomer() {
        //        cleaning customer
        globalVariables.bufferCustomerDatabaseController.deleteAllData(dbHelper.database)

        apiInterface.getCustomerList(dbHelper.currentUser!!.code!!).enqueue(object :
            Callback<CustomerModel> {
            override fun onFailure(
                call: Call<CustomerModel>?,
                t: Throwable?
            ) {
                // Failure handling matches the other counted steps: mark failed, log, advance, and
                // finish if this was the last callback.
                continueUpdate = false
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
                    if (response.body()?.getCustomerList?.toList() != null) {
                        if (response.body()?.getCustomerList?.toList()!!.isNotEmpty()) {
                            val bufferCustomerDatabaseController =
                                globalVariables.bufferCustomerDatabaseController
                            //                                adding customer to database controller
                            if (!bufferCustomerDatabaseController.insertData(
                                response.body()?.getCustomerList?.toList(),
                                dbHelper.database
                            )) continueUpdate = false

//                                update progress
                            val progressText =
                                "  " + (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(
                                    id.progressBarSalesUpdateData
                                ).max + " CUSTOMER\n"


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
                        findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress + 1
                        if (findViewById<ProgressBar>(id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(
                                id.progressBarSalesUpdateData
                            ).max
                        )
                            completeDownloadData()
                    }

                } else {
                    // A non-success status fails the run, and the body text, usually null, is
                    // logged.
                    continueUpdate = false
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
     * Item units are saved as step six in both modes; the buffer is cleared before the request.
     */
    private fun updateItemUnit(){
        globalVariables.bufferItemUnitDatabaseController.deleteAllData(dbHelper.database)
        apiInterface.getItemUnitList().enqueue(object :Callback<ItemUnitModel> {
            override fun onResponse(
                call: Call<ItemUnitModel>?,
                response: Response<ItemUnitModel>?
            ) {
                if(response!!.isSuccessful){
                    if(response.body()?.getItemUnitList?.toList() != null){
                        if(response.body()?.getItemUnitList?.toList()!!.isNotEmpty()){
                            // Insert failure marks the run failed but does not stop the count.
                            if (!globalVariables.bufferItemUnitDatabaseController.insertData(
                                response.body()?.getItemUnitList?.toList(),
                                dbHelper.database
                            )) continueUpdate = false
                            val sb = SpannableStringBuilder(
                                (
                                        "  " +
                                                (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) +
                                                "\\" +
                                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max +
                                                " ITEM UNIT\n"))
                            sb.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(sb)
                            // Compound assignment reads progress, adds one and writes it back
                            // through the setter, just like the longer form used elsewhere.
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
                                                " ITEM UNIT\n"))
                            sb.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(sb)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }
                    }else{
                        // No unit list: counted silently so the remaining steps can still finish
                        // the run.
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                        if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                            completeDownloadData()
                        }
                    }
                }else{
                    continueUpdate = false
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$" + response.body() + " \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                    if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }
            }

            // Network failure fails the run and is counted like any other outcome.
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
     * Sales prices are saved as step seven in both modes; the buffer is cleared before the
     * request.
     */
    private fun updateSalesPrice(){
        globalVariables.bufferSalesPriceDatabaseController.deleteAllData(dbHelper.database)
        apiInterface.getSalesPriceList().enqueue(object : Callback<SalesPriceModel> {
            override fun onResponse(
                call: Call<SalesPriceModel>?,
                response: Response<SalesPriceModel>?
            ) {
                if(response!!.isSuccessful){
                    if(response.body()?.getSalesPriceList?.toList() != null){
                        if(response.body()?.getSalesPriceList?.toList()!!.isNotEmpty()){
                            // The list is forced non-null here, even though the branch already
                            // checked it.
                            if (!globalVariables.bufferSalesPriceDatabaseController.insertData(
                                response.body()?.getSalesPriceList?.toList()!!,
                                dbHelper.database
                            )) continueUpdate = false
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
                        // No price list in the body: counted without logging.
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress += 1
                        if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                            completeDownloadData()
                        }
                    }
                }else{
                    // A non-success status fails the run; the step still counts toward the
                    // maximum.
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

    /**
     * Only called when the company has sales line discounts enabled. It is the ninth counted step
     * in quick mode and the fifteenth in full mode, and completeDownloadData saves it last.
     */
    private fun updateSalesLineDiscount(){

        globalVariables.bufferSalesLineDiscountDatabaseController.deleteAllData(dbHelper.database)

        // This variable holds the call, not a response; the callback's response parameter shadows
        // it inside onResponse.
        val response = apiInterface.getSalesLineDiscountList()
        response.enqueue(object : Callback<SalesLineDiscountModel> {
            override fun onResponse(
                call: Call<SalesLineDiscountModel>?,
                response: Response<SalesLineDiscountModel>?
            ) {
                if (response!!.isSuccessful) {
                    if (response.body()?.getSalesLineDiscountList?.toList() != null) {
                        if (response.body()?.getSalesLineDiscountList?.toList()!!
                                .isNotEmpty()
                        ) {
                            val salesLineDiscountListBuffer =
                                globalVariables.bufferSalesLineDiscountDatabaseController
                            if (!salesLineDiscountListBuffer.insertData(
                                response.body()?.getSalesLineDiscountList?.toList()!!,
                                dbHelper.database
                            )) continueUpdate = false

                            // Built with the synthetic view names; the text has the same "k\max
                            // NAME" form as every other step.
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
                        // No discount list: counted without logging.
                        progressBarSalesUpdateData.progress = progressBarSalesUpdateData.progress + 1
                        if (progressBarSalesUpdateData.progress == progressBarSalesUpdateData.max) {
                            completeDownloadData()
                        }
                    }
                } else {
                    // A non-success status fails the run and logs a dollar sign before the body.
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

   //function that downloads the balance history data from server
   // funkcja, ktora pobiera dane balance history z serwera
   private fun updateBalanceHistory(){
      // The balance history is requested per user code and is part of full mode only. The buffer
      // is cleared first, and completeDownloadData saves it as step eight with null rows filtered
      // out.
      globalVariables.bufferBalanceHistoryDatabaseController.deleteAllData(dbHelper.database)

      apiInterface.getBalanceHistoryList(dbHelper.currentUser!!.code!!).enqueue(object :
         Callback<BalanceHistoryModel?> {
         override fun onFailure(call: Call<BalanceHistoryModel?>?, t: Throwable?) {
            //On failure, stop the update, show the error and count this step as done
            continueUpdate=false
            // Unlike most steps, the throwable is not null-checked before toString; a null
            // throwable prints as null.
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(
               t.toString() + " \n ")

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
               // The branches below match the other steps: insert when non-empty, log and count
               // when empty, count silently when the list is missing.
               if (response.body()?.getBalanceHistoryList?.toList()!= null) {
                  if (response.body()?.getBalanceHistoryList?.toList()!!.isNotEmpty()) {
                     if (!globalVariables
                        .bufferBalanceHistoryDatabaseController
                        .insertData(response.body()?.getBalanceHistoryList?.toList(), dbHelper.database)) continueUpdate = false

                     // For example, with progress 9 and max 14, the prefix is "10" and the postfix
                     // is "14 BALANCE HISTORY", giving "10\14 BALANCE HISTORY" after the icon.
                     val prefix = ( (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress)+1 ).toString()
                     val postfix =   (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max).toString() + " BALANCE HISTORY \n"
                     val textDisplay = "  " + prefix + "\\" + postfix
                     val spannableImageDownload = SpannableStringBuilder(textDisplay)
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
                  // No history list: the step is counted with no log line.
                  findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                     findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1

                  if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress
                     ==
                     findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                     completeDownloadData()
                  }
               }
            } else {
               // A non-success status fails the run, and the body text is logged.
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
      // Chooses between two sources. When the company record has an ORCA API URL, the request goes
      // there first. A network failure or a non-success response hands over to
      // updateLastSalesForCloud, which makes the counted cloud request instead. Only the path that
      // ends the step advances the bar, so the step still counts once.
      var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
      if(company.orcaapiurl!="") {

         val retrofit = OrcaApiClient.client!!
         val orcaApiInterface = retrofit.create(OrcaApiInterface::class.java)

         globalVariables.bufferLastSalesDatabaseController.deleteAllData(dbHelper.database)
         // The parameter joins the user code and the month count with a dash: code S01 with 6
         // months sends "S01-6". A null month count is rendered by the template as the text null.
         orcaApiInterface.getLastSales(dbHelper.currentUser!!.code + "-" + "${systemSetup.lastSalesHowManyMonthsAgo}").enqueue(
               object :
                  Callback<LastSalesModel?> {
                  // Nothing is logged and continueUpdate is left alone here; the outcome of the
                  // cloud request decides the step.
                  override fun onFailure(call: Call<LastSalesModel?>?, t: Throwable?) {
                     //On failure, fall back to the cloud source
                     updateLastSalesForCloud()
                  }

                  override fun onResponse(
                     call: Call<LastSalesModel?>?,
                     response: Response<LastSalesModel?>?
                  ) {

                     // A successful ORCA response ends the step here and advances the bar; the
                     // cloud source is not contacted.
                     if (response!!.isSuccessful) {
                        if (response.body()?.getLastSalesList?.toList() != null) {
                           if (response.body()?.getLastSalesList?.toList()!!.isNotEmpty()) {
                              // An insert failure marks the run failed. There is no fallback at
                              // this point, because the response itself succeeded.
                              if (!globalVariables.bufferLastSalesDatabaseController
                                 .insertData(
                                    response.body()?.getLastSalesList?.toList(),
                                    dbHelper.database
                                 )) continueUpdate = false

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
                           // A body without a list still ends the step: it is counted, and the
                           // cloud source is not tried.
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
                        // A non-success status from the ORCA server is not a failure of the run;
                        // the cloud request takes over the step.
                        updateLastSalesForCloud()
                     }
                  }
               }
            )
      }
      else{

         // No ORCA URL on the company record: the cloud source is used directly.
         updateLastSalesForCloud()
      }
   }

    // Downloads the last sales list for the current user into the buffer table and advances the progress display.
    private fun updateLastSalesForCloud() {
        // Clearing here as well makes the step self-contained when updateLastSales calls it
        // without first trying the ORCA server.
        globalVariables.bufferLastSalesDatabaseController.deleteAllData(dbHelper.database)
        // Requests the last sales for the logged-in user's code. The code is forced non-null when
        // the call is built inside an ORCA callback, which runs outside the try of updateTables.
        val call = this.apiInterface.getLastSalesList(this.dbHelper.currentUser!!.code!!)
        call.enqueue(object : Callback<LastSalesModel> {
            override fun onFailure(call: Call<LastSalesModel>, t: Throwable?) {
                // Failure of the cloud source fails the run; this is the final source for the
                // step.
                continueUpdate = false
                this@SalesUpdateActivity.findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t?.toString()} \n ")
                this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                if ((this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress) == (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)) {
                    completeDownloadData()
                }
            }
            override fun onResponse(call: Call<LastSalesModel>, response: Response<LastSalesModel>) {
                if (response.isSuccessful) {
                    if (response.body()?.getLastSalesList?.toList() != null) {
                        if (response.body()?.getLastSalesList?.toList()!!.isNotEmpty()) {
                            // Last sales are saved as step nine in full mode; quick mode never
                            // starts this step.
                            if (!this@SalesUpdateActivity.globalVariables.bufferLastSalesDatabaseController.insertData(
                                response.body()?.getLastSalesList?.toList(), this@SalesUpdateActivity.dbHelper.database
                            )) continueUpdate = false
                            // Same "k\max LAST SALES" line as the ORCA path, so the log looks the
                            // same whichever source answered.
                            val status = "  ${(this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1)}\\${(this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max)} LAST SALES \n"
                            val spannableStringBuilder = SpannableStringBuilder(status)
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
                    // A non-success status from the cloud source fails the run and is counted.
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

    // Clears the buffered return reasons, downloads them again and advances the progress bar
    private fun updateReturnReason(){
        // Return reasons are saved as step ten in full mode; the buffer is cleared before the
        // request.
        globalVariables.bufferReturnReasonDatabaseController.deleteAllData(dbHelper.database)

        val call=apiInterface.getReturnReasonList()

        call.enqueue(object: Callback<ReturnReasonModel?> {
            // Here the throwable parameter is non-null in the signature, so its text is always
            // logged.
            override fun onFailure(call: Call<ReturnReasonModel?>, t: Throwable) {
                continueUpdate=false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${t.toString()} \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                    completeDownloadData()
                }
            }

            override fun onResponse(call: Call<ReturnReasonModel?>, response: Response<ReturnReasonModel?>) {
                if (response.isSuccessful){
                    // From here on, the local response shadows the parameter and holds only the
                    // body. The unsuccessful branch below is outside this block and still reads
                    // the Retrofit response.
                    val response = response.body()
                    if(response?.getReturnReasonList?.toList()!=null){

                        // Comparing with true treats a null list the same as an empty one.
                        if (response.getReturnReasonList?.toList()?.isNotEmpty() == true) {
                            // Named arguments match the controller's own parameter names; the
                            // order of the two values does not matter here.
                            if (!globalVariables.bufferReturnReasonDatabaseController.insertData(App_Database = dbHelper.database, ReturnReason_List = response.getReturnReasonList?.toList())) continueUpdate = false

                            val imfice = android.text.SpannableStringBuilder("  ${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+1}\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} RETURN REASON \n")
                            imfice.setSpan(ImageSpan(imageDownload!!, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(imfice)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                            if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                                completeDownloadData()
                            }
                        }
                        else{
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
                        // No list in the body: counted without logging.
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress+=1
                        if(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress==findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
                            completeDownloadData()
                        }
                    }
                }
                else {
                    // A non-success status fails the run and is counted.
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

    /**
     * Sales headers for the logged-in user are saved as step eleven. In completeDownloadData,
     * sales lines are only copied when this save succeeds.
     */
    private fun updateSalesHeader() {
        //DELETE ALL DATA FROM THE Buffer SALES HEADER TABLE
        globalVariables.bufferSalesHeaderDatabaseController.deleteAllData(dbHelper.database)

        val callSalesHeaderList = apiInterface?.getSalesHeaderList(
            dbHelper.currentUser!!.code!!
        )

        // Retrofit on Android delivers these callbacks on
        // the main thread, which lets them update views directly.
        callSalesHeaderList!!.enqueue(object : Callback<SalesHeaderModel> {
            override fun onResponse(
                call: Call<SalesHeaderModel>,
                response: Response<SalesHeaderModel>
            ) {

                if (response.isSuccessful) {//check if the API call was successful

                    // The list is converted once here for the null check; the emptiness test and
                    // the insert each convert it again from the body.
                    val itemList = response.body()?.getSalesHeaderList?.toList()
                    if (itemList != null) {
                        //check if the returned list is empty
                        if (response.body()?.getSalesHeaderList?.toList()!!.isNotEmpty()) {

                            // An insert failure marks the run failed; the header buffer then holds
                            // whatever the controller managed to write.
                            if (!globalVariables.bufferSalesHeaderDatabaseController.insertData(
                                response.body()?.getSalesHeaderList?.toList(),
                                dbHelper.database
                            )) continueUpdate = false

                            val msg = "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max + " SALES HEADER \n"
                            val spannableString = SpannableStringBuilder(msg)
                            spannableString.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableString)
                            // The increment reads progress, adds one and writes it back, same as
                            // the longer forms in other steps.
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }

                        } else {
                            //the list is empty
                            val msg = "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max + " SALES HEADER \n"
                            val spannableString = SpannableStringBuilder(msg)
                            spannableString.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(spannableString)
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }
                        }
                    } else {
                        //no list was returned
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                            completeDownloadData()
                        }
                    }


                } else {//the API call was NOT successful
                    // A non-success status fails the run, and the logged body is usually null.
                    continueUpdate = false  //STOP UPDATING THE SYSTEM
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$" + response.body() + " \n ")
                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }

            }

            // Network failure is logged and counted like every other step, so the run can still
            // reach its maximum.
            override fun onFailure(call: Call<SalesHeaderModel>, t: Throwable?) {
                continueUpdate = false
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(t?.toString() + " \n ")
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress++
                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                    completeDownloadData()
                }
            }

        })


    }

    // Replaces the buffered sales lines with the current user's list from the API,
    // reporting each step in the status text and advancing the progress bar.
    private fun updateSalesLine(){
        // Sales lines are requested per user code. The buffer is cleared first, so a header and
        // line pair always comes from the same run.
        globalVariables.bufferSalesLineDatabaseController.deleteAllData(dbHelper.database)
        apiInterface.getSalesLineList(dbHelper.currentUser!!.code!!).enqueue(object : Callback<SalesLineModel?> {
            override fun onResponse(
                call: Call<SalesLineModel?>,
                response: Response<SalesLineModel?>
            ) {
                if (response.isSuccessful){
                    if (response.body()?.getSalesLineList?.toList() != null){
                            if (response.body()?.getSalesLineList?.toList()!!.isNotEmpty()) {
                                if (!globalVariables.bufferSalesLineDatabaseController.insertData(
                                    response.body()?.getSalesLineList
                                        ?.toList(), dbHelper.database
                                )) continueUpdate = false
                                // Here ImageSpan is built without an alignment, which gives its
                                // default bottom alignment; the result matches the other steps.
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

                        // No line list: counted silently.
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
                    // A non-success status fails the run and is counted.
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

            // Network failure fails the run and is counted.
            override fun onFailure(call: Call<SalesLineModel?>, t: Throwable?) {
                continueUpdate = false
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

    // Requests the company information list and, on each outcome, reports the result
    // and advances the download progress bar, finishing the download once it is full.
    private fun updateCompanyInformation() {
        // Company information is not scoped to a user. It is saved as step thirteen in full mode,
        // and the buffer is cleared through the same controller instance used in the callback.
        val database = dbHelper.database
        val globalVar = globalVariables.bufferCompanyInformationDatabaseController
        globalVar.deleteAllData(database)

        apiInterface.getCompanyInformationList()
                .enqueue(object : Callback<CompanyInformationModel> {
                    override fun onResponse(
                            call: Call<CompanyInformationModel>,
                            response: Response<CompanyInformationModel>
                    ) {
                        if (response.isSuccessful) {
                            if (response.body()?.getCompanyInformationList!!.toList() != null) {
                                // Only a non-empty list is inserted; an empty one is logged and
                                // counted.
                                if (!response.body()?.getCompanyInformationList!!.toList().isNullOrEmpty()) {
                                    if (!globalVariables.bufferCompanyInformationDatabaseController.insertData(
                                            response.body()?.getCompanyInformationList?.toList(),
                                            dbHelper.database
                                    )) continueUpdate = false
                                    val builder = SpannableStringBuilder(
                                        "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData)).max + " COMPANY INFORMATION \n"
                                    )
                                    builder.setSpan(
                                        ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM),
                                        0,
                                        1,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)

                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                        completeDownloadData()
                                    }
                                } else {
                                    val builder = SpannableStringBuilder(
                                        "  " + (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1) + "\\" + (this@SalesUpdateActivity.findViewById<ProgressBar>(R.id.progressBarSalesUpdateData)).max + " COMPANY INFORMATION \n"
                                    )
                                    builder.setSpan(
                                        ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM),
                                        0,
                                        1,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)

                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                        completeDownloadData()
                                    }
                                }
                            } else {
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                    completeDownloadData()
                                }
                            }
                        } else {
                            // A non-success status fails the run; the body is logged after a
                            // dollar sign.
                            continueUpdate = false
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("\$${(response.body())} \n ")
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }
                        }
                    }

                    // Network failure is logged with the throwable's text and counted.
                    override fun onFailure(call: Call<CompanyInformationModel>, t: Throwable?) {
                        continueUpdate = false
                        findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$t \n ")
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress =
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress ==
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                            completeDownloadData()
                        }
                    }


                })
    }

    // Clears the buffered users and downloads the user list again, advancing the progress display.
    private fun updateUser() {

        // Users are downloaded in both modes and saved as the last fixed step: step eight in quick
        // mode, step fourteen in full mode.
        globalVariables.bufferUserDatabaseController
                .deleteAllData(dbHelper.database)

        val responseUser = apiInterface.getUsers()
        responseUser.enqueue(object : Callback<UserModel> {

            override fun onResponse(call: Call<UserModel>?, response: Response<UserModel>?) {

                if (response!!.isSuccessful) {

                    if (response.body()?.getUserList!!.toList() != null) {
                        if (response.body()?.getUserList?.toList()!!.isNotEmpty()) {

                            // Keep the logged-in user in sync with the downloaded record of the same code
                            dbHelper.currentUser = response.body()?.getUserList?.filter {
                                // If no downloaded user has the logged-in code, currentUser
                                // becomes null. The other requests of this run read the code when
                                // they were enqueued, so they are unaffected, but later reads of
                                // currentUser are.
                                it.code == dbHelper.currentUser!!.code
                            }!!.firstOrNull()

                            // All users are buffered, not only the matching one.
                            if (!globalVariables.bufferUserDatabaseController
                                    .insertData(response.body()?.getUserList?.toList(), dbHelper.database)) continueUpdate = false

                            val ssBuilderUser = SpannableStringBuilder(
                                    "  ${(findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1)
                                    }\\${findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max} USER \n")
                            ssBuilderUser.setSpan(ImageSpan(imageDownload!!, 0), 0, 1,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(ssBuilderUser)

                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                completeDownloadData()
                            }

                        } else {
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
                        // A body without a user list is counted silently and leaves currentUser as
                        // it was.
                        findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                        if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                            completeDownloadData()
                        }
                    }

                } else {
                    // A non-success status fails the run, and the body is logged after a dollar
                    // sign.
                    continueUpdate = false
                    findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("${"$" + response.body().toString()} \n ")

                    findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                    if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                        completeDownloadData()
                    }
                }
            }

            // Network failure fails the run and is counted.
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

    //region DOWNLOAD THE DATA

    /**
     * Saves the downloaded entries from the buffer tables into the main tables.
     * Each saved table reports its step number to successfulUpdateMessage.
     * @method completeDownloadData
     */
    fun completeDownloadData(){
        // continueUpdate is tested once on entry. A copy failure further down clears it, but every
        // remaining table is still copied and reports its step number, so the last step always
        // reaches successfulUpdateMessage.
        if(continueUpdate){
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Entries Saving... "+ "\n\n")
            // The bar is reset here; from now on, progress is reported through step numbers passed
            // to successfulUpdateMessage, not through the bar.
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            if(quickUpdate){

                // Items are copied first. On success, the catalogue and transfer lists in the
                // globals are rebuilt from the database, and downloadImage later takes its item
                // numbers from g_CatalogList.
                if(globalVariables.itemDatabaseController.insertData(globalVariables.bufferItemDatabaseController.readData(dbHelper.database)!!.toList(),dbHelper.database)){
                    successfulUpdateMessage(1)

                    globalVariables.g_CatalogList= globalFunctions.getOrderCatalogListQuery(dbHelper.database!!)

                    globalVariables.g_TransferList= globalFunctions.getTransferListQuery( dbHelper.database)
                    // After this assignment, the buffer catalogue list and g_CatalogList refer to
                    // the same list object.
                    globalVariables.g_BufferCatalogList= globalVariables.g_CatalogList

                }else{
                    continueUpdate=false
                    // The step number is reported even on failure, so the final step can still
                    // equal the maximum and close the run.
                    successfulUpdateMessage(1)
                }

                // Quick mode copies eight tables in order: items, stock, barcodes, categories,
                // customers, units, prices and users, numbered 1 to 8.
                if(globalVariables.stockDatabaseController.insertData(globalVariables.bufferStockDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(2)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(2)
                }

                if(globalVariables.barcodeDatabseController.insertData(globalVariables.bufferBarcodeDatabseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(3)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(3)
                }

                if(globalVariables.categoryDatabaseController.insertData(globalVariables.bufferCategoryDatabaseController.readData(dbHelper.database).toMutableList(),dbHelper.database)){
                    successfulUpdateMessage(4)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(4)
                }

                if(globalVariables.customerDatabaseController.insertData(globalVariables.bufferCustomerDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(5)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(5)
                }

                if(globalVariables.itemUnitDatabaseController.insertData(globalVariables.bufferItemUnitDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(6)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(6)
                }

                if(globalVariables.salesPriceDatabaseController.insertData(globalVariables.bufferSalesPriceDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(7)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(7)
                }

                // Users are step 8, which equals the quick-mode maximum when discounts are off, so
                // this call closes the run in that case.
                if(globalVariables.userDatabaseController.insertData(globalVariables.bufferUserDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(8)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(8)
                }

                // With discounts on, the maximum is 9 and this copy is the closing step.
                if(salesLineDiscount == true){
                    if(globalVariables.salesLineDiscountDatabaseController.insertData(globalVariables.bufferSalesLineDiscountDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                        successfulUpdateMessage(9)
                    }else{
                        continueUpdate=false
                        successfulUpdateMessage(9)
                    }
                }

            }else{

                // Full mode keeps the same first seven steps as quick mode, then continues with
                // the sales history tables.
                if(globalVariables.itemDatabaseController.insertData(globalVariables.bufferItemDatabaseController.readData(dbHelper.database)!!.toList(),dbHelper.database)){
                    successfulUpdateMessage(1)

                    globalVariables.g_CatalogList= globalFunctions.getOrderCatalogListQuery(dbHelper.database!!)

                    globalVariables.g_TransferList= globalFunctions.getTransferListQuery(dbHelper.database)
                    globalVariables.g_BufferCatalogList= globalVariables.g_CatalogList
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(1)
                }

                if(globalVariables.stockDatabaseController.insertData(globalVariables.bufferStockDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(2)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(2)
                }

                if(globalVariables.barcodeDatabseController.insertData(globalVariables.bufferBarcodeDatabseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(3)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(3)
                }

                if(globalVariables.categoryDatabaseController.insertData(globalVariables.bufferCategoryDatabaseController.readData(dbHelper.database).toMutableList(),dbHelper.database)){
                    successfulUpdateMessage(4)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(4)
                }

                if(globalVariables.customerDatabaseController.insertData(globalVariables.bufferCustomerDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(5)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(5)
                }

                if(globalVariables.itemUnitDatabaseController.insertData(globalVariables.bufferItemUnitDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(6)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(6)
                }

                if(globalVariables.salesPriceDatabaseController.insertData(globalVariables.bufferSalesPriceDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(7)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(7)
                }

                // filterNotNull drops null rows read from the buffer before the copy.
                if(globalVariables.balanceHistoryDatabaseController.insertData(globalVariables.bufferBalanceHistoryDatabaseController.readData(dbHelper.database).filterNotNull(),dbHelper.database)){
                    successfulUpdateMessage(8)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(8)
                }

                if(globalVariables.lastSalesDatabaseController.insertData(globalVariables.bufferLastSalesDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(9)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(9)
                }

                if(globalVariables.returnReasonDatabaseController.insertData(globalVariables.bufferReturnReasonDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(10)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(10)
                }

                // Sales lines are only copied after their headers are saved. When the header copy
                // fails, step eleven is never reported and step twelve is reported directly, with
                // continueUpdate already cleared.
                if(globalVariables.salesHeaderDatabaseController.insertData(globalVariables.bufferSalesHeaderDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(11)
                    if(globalVariables.salesLineDatabaseController.insertData(globalVariables.bufferSalesLineDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                        successfulUpdateMessage(12)
                    }else{
                        continueUpdate=false
                        successfulUpdateMessage(12)
                    }
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(12)
                }

                // Company information is step thirteen.
                if(globalVariables.companyInformationDatabaseController.insertData(globalVariables.bufferCompanyInformationDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(13)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(13)
                }

                // Users are step fourteen, which equals the full-mode maximum when discounts are
                // off.
                if(globalVariables.userDatabaseController.insertData(globalVariables.bufferUserDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                    successfulUpdateMessage(14)
                }else{
                    continueUpdate=false
                    successfulUpdateMessage(14)
                }

                // With discounts on, the full-mode maximum is 15, and this copy closes the run.
                if(salesLineDiscount == true){
                    if(globalVariables.salesLineDiscountDatabaseController.insertData(globalVariables.bufferSalesLineDiscountDatabaseController.readData(dbHelper.database).toList(),dbHelper.database)){
                        successfulUpdateMessage(15)
                    }else{
                        continueUpdate=false
                        successfulUpdateMessage(15)
                    }
                }

            }
        }else{
            // continueUpdate was already false on entry, so nothing is saved and the failure
            // result is shown or stored straight away.
            findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Update Failed ! \n ")
            // On the failure path, the bar is reset and hidden right away, because
            // successfulUpdateMessage is never reached.
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.INVISIBLE
            // While the user is in MainActivity, the failure is kept for onResume instead of
            // opening a dialog.
            if(backActivity){
                lastTitle="Failed."
                lastMessage="Update Failed ! "
                lastSuccessValue=false
            }else{
                openFinisDialog("Failed.","Update Failed ! ",false)
            }
            // The back image, hidden when the run started, becomes usable again.
            findViewById<ImageView>(R.id.imageViewBackShopUpdateActivity).visibility = View.VISIBLE

        }
    }

    /**
     * Shows the result of the update once the last step has been saved,
     * that is when the counter reaches the progress bar maximum.
     * Then the back image is shown.
     * @method successfulUpdateMessage
     * @param counter Number of the step that has just been saved.
     */

    private fun successfulUpdateMessage(counter:Int){
        // Every step below the maximum returns at once. In a full run without discounts, calls 1
        // to 13 do nothing here, and call 14 hides the bar and reports.
        if(counter == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max){
            findViewById<ImageView>(R.id.imageViewBackShopUpdateActivity).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = 0
            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.INVISIBLE

            if(continueUpdate){

                // The last modified time in the system setup is only stamped when every step
                // succeeded.
                globalVariables.systemSetupDatabaseController.updateSystemSetupLastModifiedDateTime(dbHelper.database)



                // The count is the bar maximum, which is the number of table steps and not the
                // number of records. With max 15, the text reads "15 entry has been downloaded."
                // followed by " successfully.".
                var endMessage = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max.toString() + " entry has been downloaded."+"\n"+
                        " successfully."+"\n "
                val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
                val cal = Calendar.getInstance()
                var nowDateTime = dateFormat.format(cal.time)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Completed."+ "\n ")
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(endMessage)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(nowDateTime + " \n")

                var word = "  FINISHED \n"
                val builder = SpannableStringBuilder(word)
                builder.setSpan(
                    ImageSpan(imageFinish!!, ImageSpan.ALIGN_BOTTOM),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                // The FINISHED line uses the full-size cloud icon in place of its first character;
                // a dashed rule then separates this run from the next one in the log.
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(builder)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("----------------------------------")

                // If the user has left for MainActivity, the result waits in the last fields;
                // otherwise it opens at once with the success sound.
                if(backActivity){
                    lastTitle="Completed."
                    lastMessage=endMessage
                    lastSuccessValue=true
                }else{

                    openFinisDialog("Completed.",endMessage,true)
                }
            } else{
                // At least one copy failed. The log and the dialog say so, without naming the
                // step.
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Update Failed ! \n ")
                if(backActivity){
                    lastTitle="Failed."
                    lastMessage="Update Failed ! "
                    lastSuccessValue=false
                }else{

                    openFinisDialog("Failed.","Update Failed ! ",false)
                }
            }

        }
    }

    //endregion

    fun downloadImage(onlyNew: Boolean) {

        // The image URL is forced non-null. Retrofit rejects a base URL whose path does not end in
        // a slash, and file names are appended to this URL directly, so the stored value must end
        // with one.
        val imageUrl = globalVariables.companyDatabaseController.readData(dbHelper.database).imageUrl!!

        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(imageUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        // Images live in a Products folder under the app's private files directory. mkdir creates
        // that single level, which is enough because filesDir already exists.
        val map = baseContext.filesDir
        val fileDir = File(map, "Products")
        if (!fileDir.exists())
            fileDir.mkdir()

        val ai = retrofit.create(ApiInterface::class.java)

        // completeDownloadData fills this list once items are saved. Without it, only a toast is
        // shown and nothing is requested.
        val catalogList = globalVariables.g_CatalogList
        var itemNoList = ArrayList<String>()

        // statusCounter counts every finished image request, successCounter the ones decoded and
        // written, and errorCounter the rest. The callbacks run one at a time on the main thread,
        // so their updates to these shared counters never interleave.
        var statusCounter = 0
        var errorCounter = 0
        var successCounter = 0

        if (catalogList != null) {
            // Flags the sync as busy, so the secondary bar shows and the back image opens
            // MainActivity instead of closing the screen.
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
                messageStatus.setSpan(ImageSpan(imageSync!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(messageStatus)


                // Only items with no saved file are queued. With 120 catalogue items and 100 files
                // on disk, 20 requests are made.
                for (item in catalogList) {
                    // A catalogue entry without an item number throws here and ends the method
                    // before any request is sent.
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

                // All catalogue items are queued, and existing files are overwritten when their
                // downloads arrive.
                for (item in catalogList)
                    itemNoList.add(item!!.itemNo!!)


                val messageStatusDownload = SpannableStringBuilder("  ${itemNoList.size} images being downloaded...\n")
                messageStatusDownload.setSpan(ImageSpan(imageDownload!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(messageStatusDownload)
            }

            // The maximum equals the number of requests, so the bar reaches it only after every
            // image callback has run, whichever of the two callback methods handled it.
            if (itemNoList.size > 0) {
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max = itemNoList.size
                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).visibility = View.VISIBLE
                for (item: String in itemNoList) {

                    // Each request gets the full URL built from the base and the item number, so
                    // item 1001 is fetched as the base followed by 1001.jpg.
                    ai.getImage(imageUrl + item + ".jpg").enqueue(object : Callback<ResponseBody?> {
                        override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>?) {
                            try {
                                // Progress advances before decoding, so an image that fails to
                                // decode or write still counts toward the maximum.
                                findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                                val bOpt = BitmapFactory.Options()
                                // A sample size of 2 decodes at half the width and half the
                                // height: an 800×600 image is stored as 400×300.
                                bOpt.inSampleSize = 2
                                // use closes the response body after decoding. A null response,
                                // body or bitmap throws, and the catch below counts it as an
                                // error.
                                val bitmap = response!!.body()!!.use { BitmapFactory.decodeStream(it.byteStream(), null, bOpt) }!!


                                // Opening the stream truncates any existing file for the item, so
                                // a download replaces the stored photo.
                                val file = File(fileDir, "$item.jpg")
                                val fileOutputStream = FileOutputStream(file)

                                try {
                                    // Saved as JPEG at quality 70. On failure the partial file is
                                    // deleted, and the exception is rethrown so the outer catch
                                    // counts it.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream)
                                    fileOutputStream.flush()
                                } catch (e: Exception) {
                                    fileOutputStream.close()
                                    file.delete()
                                    throw e
                                }
                                fileOutputStream.close()


                                statusCounter++
                                successCounter++

                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                    // finishUpdateImage reports success only when this flag is
                                    // set. A data run that ended in failure would otherwise leave
                                    // it cleared.
                                    continueUpdate = true
                                    finishUpdateImage(successCounter,errorCounter,statusCounter)
                                }
                            } catch (e: Exception) {

                                statusCounter++
                                errorCounter++
                                e.printStackTrace()
                                // A failed image still counts toward the maximum, so a run where
                                // every request fails still reaches the summary.
                                if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                    continueUpdate = true
                                    finishUpdateImage(successCounter,errorCounter,statusCounter)
                                }
                            }
                        }

                        // Network failures advance the bar and are counted in statusCounter and
                        // errorCounter, like images that cannot be decoded.
                        override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                            Log.e("Error ", t?.message.toString())
                            findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress = findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress + 1
                            statusCounter++
                            errorCounter++

                            // Whichever callback brings progress to max calls the finish step, and
                            // the summary reports the counts whatever the order of arrival.
                            if (findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).progress == findViewById<ProgressBar>(R.id.progressBarSalesUpdateData).max) {
                                continueUpdate = true
                                finishUpdateImage(successCounter,errorCounter,statusCounter)
                            }
                        }

                    })
                }
                // The logo request is counted neither in the bar nor in the counters, so it never
                // decides when the run finishes. It is written as logo.png in the same folder;
                // failures are only logged, and a missing body simply returns.
                ai.getImage("${imageUrl}logo.png").enqueue(object : Callback<ResponseBody?> {
                    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                        val bOpt = BitmapFactory.Options()
                        val bitmap = response.body()?.use { BitmapFactory.decodeStream(it.byteStream(), null, bOpt) } ?: return
                        bOpt.inSampleSize = 2


                        val file = File(fileDir, "logo.png")
                        val fileOutputStream = FileOutputStream(file)

                        try {
                            bitmap!!.compress(Bitmap.CompressFormat.PNG, 70, fileOutputStream)
                            fileOutputStream.flush()
                        } catch (e: Exception) {
                            // A failed compress closes the stream and deletes the partial logo
                            // file.
                            fileOutputStream.close()
                            file.delete()
                            return
                        }
                        fileOutputStream.close()
                    }

                    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                        Log.e("Error ", t.message.toString())

                    }
                })


            } else {
                // An empty list ends with this toast and no requests. This happens, for example,
                // in only-new mode when every image is already on disk.
                Toast.makeText(this, "Please update the data first !", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Please update the data first !", Toast.LENGTH_SHORT).show()
        }

    }


    /**
     * Closes an image run: the bar is reset and hidden, then the counts are logged and shown. With
     * 20 requests and 2 failures, the text reads "18/20 images has been downloaded." followed by "
     * successfully." and "2 Images Not Found". Network failures are counted under Not Found too.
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
                // Log lines are appended in the same order as for a data run: Completed, the
                // counts, the time, the FINISHED icon line and a dashed rule.
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("Completed.\n ")
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(consoleMessage)

                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("$dateFormatted \n")


                val image = SpannableStringBuilder("  FINISHED \n")
                image.setSpan(ImageSpan(imageFinish!!, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)


                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append(image)
                findViewById<TextView>(R.id.textViewStatusShopUpdateActivity).append("----------------------------------")
                // While the user is in MainActivity, the result is stored for onResume instead of
                // opening a dialog.
                if (backActivity){
                    lastMessage = consoleMessage
                    lastSuccessValue = true
                    lastTitle = "Completed."
                }else{
                    openFinisDialog("Completed.", consoleMessage, true)
                }
            } else {

                // Failure branch: the log line and the stored or shown message match the data
                // run's failure text.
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
     * Plays the success or error sound, then shows SalesUpdateMessageDialogFragment with the
     * label, message and success flag under fixed keys. Apart from the sound, both branches build
     * the same dialog. Exceptions, such as showing the dialog after the state is saved, are only
     * printed.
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
     * The system back action is consumed and does nothing, so the screen can only be left through
     * the back image, which takes the sync state into account.
     */
    override fun onBackPressed() {

    }
}
