package com.belnoria.orcaposmobile.SalesActivities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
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
import com.belnoria.orcaposmobile.MainActivity
import com.belnoria.orcaposmobile.R
import kotlinx.android.synthetic.main.activity_sales_update.*
import java.text.SimpleDateFormat
import java.util.Calendar

class SalesUpdateActivity : AppCompatActivity() {

    // Progress Parametre
    var progressBarDataControl: ProgressBar? = null
    var quickUpdate = false

    // Animations
    lateinit var clickAnim: Animation

    // Value
    var salesLineDiscount = false

    // Handler
    var handlerdata = Handler()
    var runnabledata = Runnable { }

    // Public Variables
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()

    // Database Variables
    var dbHelper = DBHelper.DatabaseConn

    // Retrofit
    var apiInterface: ApiInterface? = ApiClient.getClient()!!.create(ApiInterface::class.java)
    var managamentApiInterface: ManagamentApiInterface? =
        ManagamentApiClient.getClient()!!.create(ManagamentApiInterface::class.java)

    var backActivity = false

    //Flag
    var continueUpdate = true

    // Status images
    var imageSync: Drawable? = null
    var imageDownload: Drawable? = null
    var imageFinish: Drawable? = null

    //Mp3
    val player = MyMediaPlayer()

    //Message Info
    var lastMessage = ""
    var lastTitle = ""
    var lastSuccessValue = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_update)
        overridePendingTransition(
            R.anim.abc_slide_in_top,
            R.anim.abc_shrink_fade_out_from_bottom
        )

        //Animation
        clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)

        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // back button enable
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // scroll bar for pull down list
        textViewStatusShopUpdateActivity!!.movementMethod = ScrollingMovementMethod.getInstance()
        globalVariables.g_SalesUpdateActivity = this

        val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
        textViewCompanyNameUpdateActivity!!.text = company.companyName

        progressBarDataControl = findViewById(R.id.progressBarSalesUpdateData2)
        imageSync = ContextCompat.getDrawable(baseContext, R.drawable.twotone_sync_24)
        // Scales the icon to three quarters with integer math, dividing before multiplying: a 30
        // px width gives 30 / 4 = 7, then 7 * 3 = 21, not 22.5.
        imageSync!!.setBounds(
            0,
            0,
            imageSync!!.intrinsicWidth / 4 * 3,
            imageSync!!.intrinsicHeight / 4 * 3
        )

        imageDownload = ContextCompat.getDrawable(baseContext, R.drawable.twotone_arrow_downward_24)
        imageDownload!!.setBounds(
            0,
            0,
            imageDownload!!.intrinsicWidth / 4 * 3,
            imageDownload!!.intrinsicHeight / 4 * 3
        )

        imageFinish = ContextCompat.getDrawable(baseContext, R.drawable.white_cloud_done)
        // The finish icon keeps its full intrinsic size, unlike the sync and download icons.
        imageFinish!!.setBounds(
            0,
            0,
            imageFinish!!.intrinsicWidth ,
            imageFinish!!.intrinsicHeight
        )

        progressBarSalesUpdateData!!.setVisibility(View.INVISIBLE)
        //DataButton

        imageButtonEntryShopUpdateActivity.setOnClickListener {
            it.startAnimation(clickAnim)
            updateDataClickFunction()
        }

        //ImageButton
        imageButtonImageShopUpdateActivity.setOnClickListener {
            it.startAnimation(clickAnim)
            updateImageClickFunction()
        }


        imageViewBackShopUpdateActivity.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.startAnimation(clickAnim)
                // While a sync runs, back opens MainActivity instead of finishing, so this screen
                // stays on the stack. The flag makes onResume show the pending result when the
                // user returns.
                if (!globalVariables.continueSync) {
                    finish()
                } else {
                    val intent = Intent(this@SalesUpdateActivity, MainActivity::class.java)
                    startActivity(intent)
                    backActivity = true
                }
            }
        })
        progressBar2VisibileControl()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //Click Function
    fun updateDataClickFunction() {
        try {
            val mDialogFragment = SalesUpdateDialogFragment()
            val args = Bundle()
            // Both buttons open the same dialog class and tag. Only this argument value, "Data" or
            // "Image", differs.
            args.putString("updateVersion", "Data")
            mDialogFragment.arguments = args
            mDialogFragment.show(supportFragmentManager, "SalesUpdateDialogFragment")
        }catch (ex: Exception)
        {
            Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
        }
    }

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
        super.finish()
        // Any runnable still queued is dropped, so no update starts after the screen closes.
        handlerdata.removeCallbacks(runnabledata)
        overridePendingTransition(
            R.anim.abc_slide_in_top,
            R.anim.abc_shrink_fade_out_from_bottom
        )
    }

    override fun onResume() {
        super.onResume()
        try {
            // This greeting is appended on every resume while no sync runs.
            if (!globalVariables.continueSync) {
                textViewStatusShopUpdateActivityUserMessage!!.append(
                    "Hi, " + dbHelper.currentUser!!.name + "\nStart by updating Company entries and product photos.\n Let's Start!\n"
                )
            }
            // The stored result dialog is shown once and then cleared. An empty lastMessage means
            // no result is pending.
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
        try {
            // The user message is cleared first, so the onResume greeting is only added after this
            // runs in onCreate.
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
        try {
            // Each call replaces the runnable, so finish() can only remove the most recently
            // posted one.
            runnabledata = object : Runnable {
                override fun run() {
                    // Connectivity is checked when the runnable runs. Offline, nothing is updated
                    // and the back button stays visible.
                    if (globalFunctions.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                        // Back is hidden while the tables update.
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
            // Posting defers the work to the handler's thread on a later loop pass instead of
            // running it inside the current call.
            handlerdata.post(runnabledata)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateTables(quickUpdate: Boolean) {
        try {
            val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
            salesLineDiscount = company.salesLineDiscount
            // The parameter shadows the field, so it is copied into the field for later use.
            this.quickUpdate = quickUpdate
            // The quick path skips balance history, last sales, return reasons, sales headers and
            // lines, company information and the first-update flag. It also runs the discount step
            // before sales prices, while the full path runs it after.
            if (quickUpdate) {
                // Marking the sync as running makes back open MainActivity instead of finishing,
                // and shows the second progress bar.
                globalVariables.continueSync = true
                continueUpdate = true
                progressBar2VisibileControl()
                // Prosse Başl
                val dateFormat = SimpleDateFormat("d MMM yy HH:mm:ss")
                val cal = Calendar.getInstance()
                val statusText = dateFormat.format(cal.time)
                progressBarSalesUpdateData!!.visibility = View.VISIBLE
                // The bar's maximum is one higher when the sales line discount step is included.
                if (salesLineDiscount) progressBarSalesUpdateData!!.max = 9 else progressBarSalesUpdateData!!.max = 8
                textViewStatusShopUpdateActivity!!.append("\n START \n")
                textViewStatusShopUpdateActivity!!.append("$statusText \n")
                textViewStatusShopUpdateActivity!!.append("UPDATING \n")
                textViewStatusShopUpdateActivity!!.append("ENTRIES \n\n")
                // The two leading spaces matter: the span over index 0..1 puts the sync icon in
                // place of the first one, leaving one space before the text.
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
                if (salesLineDiscount) updateSalesLineDiscount()
                updateSalesPrice()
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
                updateBalanceHistory()
                updateLastSales()
                updateReturnReason()
                updateSalesHeader()
                updateSalesLine()
                updateCompanyInformation()
                updateFirstUpdate()
                getCompanyList()
                updateStock()
            }
        } catch (ex: Exception) {

        }
    }

    fun updateFirstUpdate() {
        try {
            // A null setup or a null firstUpdateSales throws here. It is caught below, and the
            // flag stays unchanged.
            val systemsetup = globalVariables.systemSetupDatabaseController.readData(dbHelper.database)!!
            if (systemsetup.id != null) {
                // The first sales update is marked done only once; later full updates leave it
                // alone.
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
}
