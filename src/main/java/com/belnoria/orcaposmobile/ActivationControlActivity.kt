/*
 * Runs a two-page activation screen. Its button first moves to the second page; after that, when
 * the device is online, it checks the typed code against activation code, company and device lists
 * fetched from the management API. A matching unused code saves its company and hot-sales setting
 * locally, works out the next device id for that company, and writes four number series and the
 * active-company flag into the local system setup. It then posts the new device and the used code
 * to the API, and either post succeeding opens LoginActivity and finishes this screen. Each
 * Retrofit callback overwrites the fetched lists in fields, and the activity registers itself in
 * the shared globals from onCreate until onStop.
 */
package com.belnoria.orcaposmobile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.JSONController.ManagamentApiClient
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.Models.ActivationCodeModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.DeviceModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.ProjectAdapter.ActivationPagerAdapter
import com.belnoria.orcaposmobile.ProjectFragment.ActivationOneFragment
import com.belnoria.orcaposmobile.ProjectFragment.ActivationTwoFragment
import com.belnoria.orcaposmobile.ProjectListener.ActivationViewPagerListener
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment

import java.util.UUID

import kotlinx.android.synthetic.main.activity_activation_control.*

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationControlActivity : AppCompatActivity() {

    private lateinit var pagerAdapterView: ActivationPagerAdapter
    lateinit var clickAnim: Animation
    lateinit var activationOneFragment: ActivationOneFragment
    lateinit var activationTwoFragment: ActivationTwoFragment
    val globalVariables = GlobalVariables.Variables
    val globalFunctions = GlobalFunctions()
    var dbHelper = DBHelper.DatabaseConn

    /**
     * Created once per activity from the shared Retrofit client; the !! throws during construction
     * if that client is null.
     */
    var managamentApiInterface = ManagamentApiClient.client!!.create(ManagamentApiInterface::class.java)

    /**
     * These three lists start empty and are replaced only by successful responses with a non-null
     * list, so activeUser finds nothing until a fetch has completed.
     */
    var activationCodeList: List<ActivationCodeModel.ActivationCode> = ArrayList()
    var companyList: List<CompanyModel.Company> = ArrayList()
    var deviceList: List<DeviceModel.Device> = ArrayList()
    /**
     * True while the pager shows page 1; onPageSelected keeps it in step, and the button uses it
     * to choose between paging forward and activating.
     */
    var activateFragment = false
    val player = MyMediaPlayer()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_control)
        // Set here and cleared in onStop, so the shared reference points at this activity only
        // between those two calls.
        globalVariables.g_ActivationControl = this

        clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)

        // The lists are fetched on start so that a code typed later can be matched; offline, only
        // a warning dialog is shown and the lists stay empty.
        if (globalFunctions.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
            getActivationCodeList_2()
            getCompanyList_2()
            getDeviceList_2()
        } else {
            val alert = AlertMessageFragment()
            val bundle = Bundle().apply {
                putString("label", "WARNING!")
                putString("message", "Network connection does not exist.")
            }
            alert.arguments = bundle
            alert.show(supportFragmentManager, "AlertMessageFragment")
        }

        val fragmentManager: FragmentManager = supportFragmentManager
        pagerAdapterView = ActivationPagerAdapter(fragmentManager)
        // Both fragments are added before the adapter is set on the pager, so the pager has both
        // pages when it first asks the adapter for them.
        addPagerFragments()
        activationControlViewPager.adapter = pagerAdapterView
        activationControlViewPager.addOnPageChangeListener(ActivationViewPagerListener { onPageSelected(it) })

        buttonActivationControl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                v!!.startAnimation(clickAnim)

                // On page 0 the button only moves to page 1; activation runs only after
                // onPageSelected has flagged page 1.
                if (!activateFragment) {
                    activationControlViewPager.setCurrentItem(1, true)
                } else {
                    if (globalVariables.activationTwoFragment != null) {
                        if (globalFunctions.isNetworkAvailable(getSystemService(CONNECTIVITY_SERVICE))) {
                            // These fetches are enqueued and return at once, so activeUser below
                            // matches against lists stored by earlier responses, not by these
                            // calls.
                            getActivationCodeList_2()
                            getCompanyList_2()
                            getDeviceList_2()

                            // The code is read from the fragment held in the globals, not from
                            // this activity's activationTwoFragment field; the !! throws if its
                            // edit text is null.
                            val code: String = globalVariables.activationTwoFragment?.editTextActivation!!.text.toString()

                            activeUser(code)
                        } else {
                            val alert = AlertMessageFragment()
                            val bundle = Bundle().apply {
                                putString("label", "WARNING!")
                                putString("message", "Network connection does not exist.")
                            }
                            alert.arguments = bundle
                            alert.show(supportFragmentManager, "AlertMessageFragment")
                        }
                    }
                }
            }
        })
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {

    }

    override fun onStop() {
        globalVariables.g_ActivationControl = null
        super.onStop()
    }

    fun getActivationCodeList_2(){
        managamentApiInterface.getActivationCodeList().enqueue(object : Callback<ActivationCodeModel>{
            override fun onFailure(call: Call<ActivationCodeModel>?, t: Throwable?) {
                // A network failure shows only a short toast with the exception message, and the
                // stored list keeps its previous contents.
                Toast.makeText(this@ActivationControlActivity, t!!.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ActivationCodeModel>?, response: Response<ActivationCodeModel>?) {
                if (response!!.isSuccessful){
                    // A successful response whose body or list is null leaves the stored list
                    // unchanged and toasts the HTTP status message.
                    if (response.body()?.getActivationCodeList?.toList() != null){
                        activationCodeList = response.body()?.getActivationCodeList?.toList()!!
                    }else{
                        Toast.makeText(this@ActivationControlActivity, response.message(), Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this@ActivationControlActivity, response.message(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Same pattern as getActivationCodeList_2: replaces companyList on a successful non-null list,
     * otherwise toasts.
     */
    fun getCompanyList_2(){
        managamentApiInterface.getCompanyList().enqueue(object : Callback<CompanyModel>{
            override fun onFailure(call: Call<CompanyModel>?, t: Throwable?) {
                Toast.makeText(this@ActivationControlActivity, t!!.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<CompanyModel>?, response: Response<CompanyModel>?) {
                if (response!!.isSuccessful){
                    if (response.body()?.getCompanyList?.toList() != null){
                        companyList = response.body()?.getCompanyList?.toList()!!
                    }else{
                        Toast.makeText(this@ActivationControlActivity, response.message(), Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this@ActivationControlActivity, response.message(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Same pattern again for deviceList, which activeUser uses to pick the next device id.
     */
    fun getDeviceList_2(){
        managamentApiInterface.getDeviceList().enqueue(object : Callback<DeviceModel>{
            override fun onFailure(call: Call<DeviceModel>?, t: Throwable?) {
                Toast.makeText(this@ActivationControlActivity, t!!.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<DeviceModel>?, response: Response<DeviceModel>?) {
                if (response!!.isSuccessful){
                    if (response.body()?.getDeviceList?.toList() != null){
                        deviceList = response.body()?.getDeviceList?.toList()!!
                    }else{
                        Toast.makeText(this@ActivationControlActivity, response.message(), Toast.LENGTH_SHORT).show()
                    }
                }else{
                    Toast.makeText(this@ActivationControlActivity, response.message(), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Matches the typed code by exact string equality against activationCodeList and uses only the
     * first match. An unused code (active false) drives the whole local and remote setup. A
     * missing or already active code plays an alert sound and shows the same dialog in either
     * branch.
     */
    fun activeUser(code: String){
        val systemSetup = globalVariables.systemSetupDatabaseController.readData(dbHelper.database)
        var lastDeviceId = 0

        val firsActivationCode = activationCodeList.firstOrNull { x -> x.code == code }

        if(firsActivationCode != null) {

            if (!firsActivationCode.active){

                // The company is linked to the code by holding name, taking the first company in
                // the list with that name.
                val firstCompany = companyList.firstOrNull { it.holdingName == firsActivationCode.holdingName }

                globalVariables.companyDatabaseController.insertData(firstCompany, dbHelper.database)
                // Copies the company's hot-sales setting into the setup row read above and saves
                // that row.
                systemSetup!!.hotSales = firstCompany!!.hotSales
                globalVariables.systemSetupDatabaseController.updateSystemSetupHotSales(systemSetup, dbHelper.database)

                // The next device id is one above the highest id among this company's known
                // devices, matched by company name. For ids 2, 5 and 1 the sorted list is 1, 2, 5,
                // so lastDeviceId is 5 and the new device gets 6; with no devices it stays 0 and
                // the new id is 1.
                val filterList = deviceList.filter { it.companyName == firstCompany.companyName }

                val intList = ArrayList<Int>()
                filterList.forEach {
                    intList.add(it.deviceId)
                }

                intList.sort()

                if (intList.size > 0){
                    lastDeviceId = intList.last()
                }

                // Local series and setup are written first, then both posts are enqueued; they run
                // concurrently, and each calls active on success.
                createDeviceAndNoSeries(firstCompany.companyCode!!, lastDeviceId +1)
                newDeviceId(firstCompany, lastDeviceId +1)

                updateActivationCode(firsActivationCode)



            }else{
                player.play(this, R.raw.multimedia_alert_prompt)
                val myBuilder = AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                myBuilder.setTitle("Incorrect Code !")
                myBuilder.setMessage("Your code is invalid or already been used. Please check your code.")
                val myDialog = myBuilder.create()
                myDialog.show()
            }
        }else{
            player.play(this, R.raw.multimedia_alert_prompt)
            val myBuilder = AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
            myBuilder.setTitle("Incorrect Code !")
            myBuilder.setMessage("Your code is invalid or already been used. Please check your code.")
            val myDialog = myBuilder.create()
            myDialog.show()
        }
    }

    /**
     * Builds four number series whose codes combine the company code and device id, all starting
     * from last used number 10000. For code AB and device 3 they are AB3 (Order), ABI3 (Invoice),
     * PAB3 (Payment) and TAB3 (Transfer).
     */
    fun createDeviceAndNoSeries(code: String, deviceId: Int){
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        // This row comes from getSystemSetup, a separate read from the one activeUser updated with
        // hot sales. It is saved at the end through updateSystemActiveAndDevice.
        systemSetup.activeCompany = true
        systemSetup.deviceId = deviceId

        var LastUsedNumber: Int
        val noSeriesList: MutableList<NoSeries> = ArrayList()
        val noSeries_Order = NoSeries()
        var orderNoSeriesCode: String
        orderNoSeriesCode = code + deviceId.toString()
        noSeries_Order.noSeriesCode = orderNoSeriesCode
        // The also block copies the same 10000 into LastUsedNumber so the other three series reuse
        // it.
        noSeries_Order.lastUsedNo = 10000.also { LastUsedNumber = it }
        noSeries_Order.type = "Order"
        noSeriesList.add(noSeries_Order)
        val noSeries_Invoice = NoSeries()
        val proformaNoSeriesCode: String = code + "I" + deviceId.toString()
        noSeries_Invoice.noSeriesCode = proformaNoSeriesCode
        noSeries_Invoice.lastUsedNo = LastUsedNumber
        noSeries_Invoice.type = "Invoice"
        noSeriesList.add(noSeries_Invoice)
        val noSeries_Payment = NoSeries()
        val customerNoSeriesCode: String = "P" + code + deviceId.toString()
        noSeries_Payment.noSeriesCode = customerNoSeriesCode
        noSeries_Payment.lastUsedNo = LastUsedNumber
        noSeries_Payment.type = "Payment"
        noSeriesList.add(noSeries_Payment)
        val noSeries_Transfer = NoSeries()
        val storeTransferNoSeriesCode: String = "T" + code + deviceId.toString()
        noSeries_Transfer.noSeriesCode = storeTransferNoSeriesCode
        noSeries_Transfer.lastUsedNo = LastUsedNumber
        noSeries_Transfer.type = "Transfer"
        noSeriesList.add(noSeries_Transfer)

        // Both local writes run synchronously here, before activeUser enqueues the network posts.
        globalVariables.noSeriesDatabaseController.insertNoSeries(noSeriesList, dbHelper.database)
        globalVariables.systemSetupDatabaseController.updateSystemActiveAndDevice(systemSetup, dbHelper.database
        )
    }

    /**
     * Registers the new device with the API. It sends a fresh random UUID as Guid, the fixed name
     * Android Mobile, and LastUsedNo 10000, matching the start of the local series.
     */
    fun newDeviceId(company: CompanyModel.Company, deviceId: Int){
        val guid: String = UUID.randomUUID().toString()
        val jsonRootObject = JSONObject()
        jsonRootObject.put("CompanyCode", company.companyCode)
        jsonRootObject.put("CompanyName", company.companyName)
        jsonRootObject.put("DeviceId", deviceId)
        jsonRootObject.put("DeviceName", "Android Mobile")
        jsonRootObject.put("Guid", guid)
        jsonRootObject.put("LastUsedNo", 10000)

        // The JSON text is sent with a text/plain media type.
        val jsonBody = RequestBody.create(MediaType.parse("text/plain"), jsonRootObject.toString())
        val call = managamentApiInterface.postNewDevice(jsonBody)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    Log.d("DEVICE POST PROCESS", "Device save process successful.")

                    // On success the screen moves on to login. A non-successful response or a
                    // failure only logs, so the user stays on this screen.
                    active()
                } else {
                    Log.d("DEVICE POST PROCESS", "Device save process unsuccessful")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d("DEVICE POST PROCESS", "device save process fail. In save new device. " + t.message)
                t.stackTrace
            }
        })

    }

    /**
     * Posts the used code back to the API by Id and Code with an active field of false. Success
     * also calls active, so whichever of this post and newDeviceId succeeds first opens the login
     * screen.
     */
    fun updateActivationCode(activationCode: ActivationCodeModel.ActivationCode){
        val jsonRootObject = JSONObject()
        jsonRootObject.put("Id", activationCode.id)
        jsonRootObject.put("Code", activationCode.code)
        jsonRootObject.put("active", false)

        val jsonBody = RequestBody.create(MediaType.parse("text/plain"), jsonRootObject.toString())
        val call = managamentApiInterface.updateActivationCode(jsonBody)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    Log.d("DEVICE POST PROCESS", "Device save process successful.")

                    active()
                } else {
                    Log.d("DEVICE POST PROCESS", "Device save process unsuccessful")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d("DEVICE POST PROCESS", "device save process fail. In save new device. " + t.message)
                t.stackTrace
            }
        })
    }

    /**
     * Starts LoginActivity and finishes this one, so this screen is removed from the back stack.
     */
    fun active(){
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Updates the two page-indicator dots and the activateFragment flag; positions other than 0
     * and 1 change nothing.
     */
    private fun onPageSelected(position: Int){
        when(position){
            0 -> {
                activateFragment = false
                activationControlOneDotImageView.setImageResource(R.drawable.current_position_icon)
                activationControlTwoDotImageView.setImageResource(R.drawable.disable_position_icon)
            }
            1 -> {
                activateFragment = true
                activationControlOneDotImageView.setImageResource(R.drawable.disable_position_icon)
                activationControlTwoDotImageView.setImageResource(R.drawable.current_position_icon)
            }
        }
    }

    /**
     * Keeps both fragments in this activity's fields as well as handing them to the adapter,
     * adding the first page before the second.
     */
    private fun addPagerFragments(){
        activationOneFragment = ActivationOneFragment()
        pagerAdapterView.addFragments(activationOneFragment)

        activationTwoFragment = ActivationTwoFragment()
        pagerAdapterView.addFragments(activationTwoFragment)

    }
}
