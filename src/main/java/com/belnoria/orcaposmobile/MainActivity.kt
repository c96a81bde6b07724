/*
 * Serves as the sales home screen. On creation it loads the catalog and transfer lists into the
 * shared GlobalVariables, unless a sync is running, and greets the current user. Most menu
 * handlers play a click animation, queue a refresh of the remote device list, and then open their
 * screen only if userActivateControl allows it; otherwise they send the user to login. onResume
 * refreshes the order and payment badges, the first-update notice, the sync progress bar and the
 * logo, and queues a news request. Every handler reads the same dbHelper database, its current
 * user and the globalVariables singletons.
 */
package com.belnoria.orcaposmobile

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ManagamentApiClient
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.Models.DeviceModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesCollectionReportActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerListActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesSettingsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * onCreate dereferences both database and currentUser with !!, so both must be set before this
     * screen opens; if either is null, the catch shows the close-app dialog.
     */
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn
    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    /**
     * Assigned only at the end of onCreate's try block; if an earlier step throws, startAnimation
     * in the handlers throws UninitializedPropertyAccessException, which their own catch blocks
     * absorb.
     */
    lateinit var  clickAnim: Animation
    /**
     * Gates onBackPressed; only updateDataShow sets it, and only while a sync is running.
     */
    var clickLogOut =false
   val globalFunctions= GlobalFunctions()
    /**
     * Starts empty and is replaced only by a successful device-list response; while it is empty,
     * userActivateControl returns true.
     */
    var deviceList: List<DeviceModel.Device> = listOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        try {
            // Skipped while a sync is running, leaving the global lists as they are.
            if (!globalVariables.continueSync) {
                globalVariables.g_CatalogList=globalFunctions.getOrderCatalogListQuery(dbHelper.database!!)
                globalVariables.g_TransferList=globalFunctions.getTransferListQuery(dbHelper.database)
                // Assigns a reference, so the buffer and the catalog name the same list object.
                globalVariables.g_BufferCatalogList = globalVariables.g_CatalogList
            }
            findViewById<TextView>(R.id.textViewLogoutShopMainActivity).text="HI,"+dbHelper.currentUser!!.name
            overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_shrink_fade_out_from_bottom)
            clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)
        }catch (ex:Exception){
            // Shows a dialog that cannot be cancelled and offers to close the app.
            unKnownError(ex.message ?: ex.toString())
        }

    }

    /**
     * While no sync runs, this opens the update screen; during a sync it sets clickLogOut so that
     * the onBackPressed call below really goes back.
     */
    fun updateDataShow(v: View) {
        try {
            v.startAnimation(clickAnim)
            updateDeviceList()
            // This check sees only what an earlier response stored, because the request queued
            // above answers later on the main thread.
            if (userActivateControl()) {
                if (!globalVariables.continueSync) {
                    startActivity(Intent(v.context, SalesUpdateActivity::class.java))
                } else {
                    clickLogOut= true
                    onBackPressed()
                }
            } else {
                notActiveUser()
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun notActiveUser() {
        try {
            // MainActivity is not finished here, so it stays on the back stack under the login
            // screen.
            startActivity(Intent( this, LoginActivity::class.java))
            Toast.makeText(this, "Device is not active!", Toast.LENGTH_SHORT).show()
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun logOutUser(v: View) {
        try {
            v.startAnimation(clickAnim)
            val alertDialog= globalFunctions.getAlertDialog("The session is will be closed.",
                    "Are you sure\nyou want to logout?",this@MainActivity)
            // Specifying a listener allows you to take an action before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog button is clicked.
            alertDialog.setPositiveButton("YES") {dialog,_ ->
                try {
                    // Only the YES button leads anywhere; No just closes the dialog, and this
                    // activity is not finished in either case.
                    val intent = Intent(v.context, LoginActivity::class.java)
                    this@MainActivity.startActivity(intent)
                    dialog.dismiss()
                }catch (ex:Exception){
                    ex.printStackTrace()
                }
            }
            alertDialog.setNeutralButton("No") {dialog,_ ->
                dialog.dismiss()
            }
            alertDialog.show()
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }
    override fun onBackPressed() {
        // Back presses are ignored unless clickLogOut was set by updateDataShow during a sync.
        if(clickLogOut){
            super.onBackPressed()
        }
    }

    fun showSalesCustomerList(v: View) {
        try {
            v.startAnimation(clickAnim)
            updateDeviceList()
            if (userActivateControl()) {
                startActivity(Intent(v.context, SalesCustomerListActivity::class.java))
            } else {
                notActiveUser()
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun showSalesSettings(v: View) {
        try {
            v.startAnimation(clickAnim)
            startActivity(Intent(v.context, SalesSettingsActivity::class.java))
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun showSalesTransfer(v: View) {
        try {
                // Requires the company's transfer flag and skips the device check. The animation
                // and the screen change happen only when sortingTransferList, called with the
                // setup's sort order, returns true.
                if (globalVariables.companyDatabaseController.readData(dbHelper.database).transfer) {
                    val systemSetup=globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
                   if(globalFunctions.sortingTransferList(systemSetup.sortByAscending!!)){
                       v.startAnimation(clickAnim)
                       startActivity(Intent(v.context, TransferActivity::class.java))
                   }
                } else {
                    val alertMessageFragment= AlertMessageFragment()
                    val bundle= Bundle()
                    // The fragment reads its title and text from the label and message argument
                    // keys.
                    bundle.putString("label", "WARNING!")
                    bundle.putString("message", "You need to buy Use Warehouse License for this feature.")
                    alertMessageFragment.arguments=bundle
                    alertMessageFragment.show(supportFragmentManager, "AlertMessageFragment")
                }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }


    fun showOrderCart(v: View) {
        try {
            v.startAnimation(clickAnim)
            updateDeviceList()
            if (userActivateControl()) {
                startActivity(Intent(v.context, SalesOrderCartActivity::class.java))
            } else {
                notActiveUser()
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun showCollectionReport(v: View) {
        try {
            v.startAnimation(clickAnim)
            updateDeviceList()
            if (userActivateControl()) {
                startActivity(Intent(v.context, SalesCollectionReportActivity::class.java))
            } else {
                notActiveUser()
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // The badges and the notice are recomputed on every resume, so counts changed on other
            // screens show up when the user returns here.
            firstUpdateControl()
            orderCountControl()
            collectionCountControl()
            newscontrol()
            if (globalVariables.continueSync) {
                findViewById<ProgressBar>(R.id.progressBarUpdateDataMainActivity).visibility = View.VISIBLE
            } else {
                findViewById<ProgressBar>(R.id.progressBarUpdateDataMainActivity).visibility = View.INVISIBLE
            }
            // Looks for filesDir/Products/logo.png; if the file is missing, the layout's default
            // image stays.
            val path= File(filesDir, "Products")
            val file = File(path, "logo.png")
            if (file.exists()) {
                findViewById<ImageView>(R.id.imageViewLogoShopMainActivity).setImageBitmap(BitmapFactory.decodeFile(file.path))
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun orderCountControl() {
        try {
            // salesPersonCode is null when there is no current user; the count query receives that
            // null as is.
            val orderCount= globalVariables.salesHeaderDatabaseController.getOrdersCount(dbHelper.database,dbHelper.currentUser?.salesPersonCode)
            // A count of zero hides the badge; any other count is shown as text, for example 3
            // shows "3".
            if (orderCount == 0) {
                findViewById<TextView>(R.id.textViewShopMainActivityOrderCartBundle).visibility = View.INVISIBLE
            } else {
                findViewById<TextView>(R.id.textViewShopMainActivityOrderCartBundle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewShopMainActivityOrderCartBundle).text = orderCount.toString()
            }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    fun collectionCountControl() {
        try {
                // The company's documentLock flag decides which unposted-payment count query runs.
                val notPostedPayments : Int = if (globalVariables.companyDatabaseController.readData(dbHelper.database).documentLock) { globalVariables.paymentDatabaseController.getNotPostedPaymentCountForLock(dbHelper.database,dbHelper.currentUser?.salesPersonCode) } else { globalVariables.paymentDatabaseController.getNotPostedPaymentCount(dbHelper.database,dbHelper.currentUser?.salesPersonCode) }

                if (notPostedPayments == 0) {
                    findViewById<TextView>(R.id.textViewShopMainActivityCollectionBundle).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.textViewShopMainActivityCollectionBundle).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewShopMainActivityCollectionBundle).text = notPostedPayments.toString()
                }
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

   fun firstUpdateControl() {
        try {
                val systemSetup=globalVariables.systemSetupDatabaseController.readData(dbHelper.database)
                // Both !! operators throw on a null setup or flag, and the empty catch then leaves
                // the notice's visibility unchanged.
                val result: Boolean = systemSetup!!.firstUpdateSales!!
                // false means the first sales update has not been done yet, so the notice is
                // shown.
                if (!result) {
                    findViewById<TextView>(R.id.textViewFirstUpdateInformationShopMainActivity).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.textViewFirstUpdateInformationShopMainActivity).visibility = View.INVISIBLE
                }
        }catch (ex:Exception){

        }
    }
    /**
     * Returns at once; deviceList changes later, and only if a response arrives with a non-null
     * list.
     */
    fun updateDeviceList() {
        try {
            val retrofit = ManagamentApiClient.client!!
            val api = retrofit.create(ManagamentApiInterface::class.java)
            val call: Call<DeviceModel> = api.getDeviceList()


            call.enqueue(object : Callback<DeviceModel> {
                override fun onResponse(call: Call<DeviceModel>, response: Response<DeviceModel>) {
                    if (response.isSuccessful) {
                        // A successful response with no body or no list shows response.message()
                        // and keeps the previous deviceList.
                        if (response.body()?.getDeviceList?.toList() != null) {
                            deviceList = response.body()?.getDeviceList?.toList()!!
                        } else {
                            Toast.makeText(this@MainActivity, response.message(), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@MainActivity, response.message(), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<DeviceModel>, t: Throwable) {
                    // Network failures only show a toast, and deviceList keeps its last value.
                    Toast.makeText(this@MainActivity, t.message, Toast.LENGTH_SHORT).show()
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun userActivateControl(): Boolean {
        val systemSetup=globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
        // A device must match on both deviceId and companyName. For example, an entry with the
        // same id but another company name does not match, so the result is true.
        val device = deviceList.firstOrNull { it.deviceId == systemSetup.deviceId && it.companyName==company.companyName }
        return if (device != null) {
            // Only an entry that matches and has active false makes the handlers send the user to
            // login.
            device.active
        } else {
            true // A device missing from the list is treated as active
        }
    }

    private fun unKnownError(s: String) {
        try {
            val textMessage = "$s. \n Do you want to close app?"
            val alertDialog= globalFunctions.getAlertDialog(textMessage,
                    "Error!",this@MainActivity)
            // This is the only button, and setCancelable(false) blocks back and outside taps, so
            // YES is the only way to close the dialog.
            alertDialog.setPositiveButton("YES", UnknownErrorOnClickListener)
            alertDialog.setCancelable(false) //alert dissmiss control
            alertDialog.show()
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    private fun newscontrol() {
        // This method has no try block of its own; the !! on a null client throws into onResume's
        // catch, and the steps after it there are then skipped.
        val retrofit= ManagamentApiClient.client!!
        val api=retrofit.create(ManagamentApiInterface::class.java)
        val call= api.getCompanyList()


        // The callback is handed this activity, which a later dialog uses for its fragment
        // manager.
        call.enqueue(NewsControlCallback(this@MainActivity))
    }

}
