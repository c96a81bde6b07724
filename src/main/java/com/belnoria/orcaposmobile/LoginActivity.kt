/*
 * Runs the sign-in screen: on creation it opens the local database and creates or upgrades its
 * tables, checks device activation, and, when the network is up, refreshes the stored company's
 * details from the management API. Saved credentials in the activity's private preferences
 * pre-fill the form, and any edit to either field drops them. Sign-in reads users from the local
 * user table. If none exist, it downloads them into a buffer table and copies them across before
 * checking. Otherwise it first asks the management API whether this device is registered and
 * active, and sign-in falls through to the local check whenever that request fails or returns no
 * list. The mutable fields continueUpdate and firstUpdate carry state between updateUser,
 * completeDownloadData and loginProcess.
 */
package com.belnoria.orcaposmobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.UserDatabaseController
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Globals.MyMediaPlayer
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.JSONController.ManagamentApiClient
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.DeviceModel
import com.belnoria.orcaposmobile.Models.UserModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class LoginActivity : AppCompatActivity() {
    /**
     * Set to true only when Login finds no local users; it is never reset, and while it is true,
     * completeDownloadData goes on to loginProcess after copying the downloaded users.
     */
    private var firstUpdate: Boolean = false
    /**
     * Shared database holder; every read and write in this activity goes through its database
     * field, which onCreate assigns before anything else uses it.
     */
    var dbHelper = DBHelper.DatabaseConn
    val globalFunctions = GlobalFunctions()
    val globalVariables = GlobalVariables.Variables
    lateinit var clickAnim: Animation
    /**
     * Created when the activity is constructed, so ManagamentApiClient.client must already be
     * non-null at that point or the !! throws.
     */
    var managamentApiInterface = ManagamentApiClient.client!!.create(ManagamentApiInterface::class.java)

    /**
     * Success flag for one user download. updateUser sets it back to true, any failing step clears
     * it, and completeDownloadData reads it to decide whether to copy the buffer table.
     */
    var continueUpdate = true
    /**
     * Holds the most recent company list from the management API; it stays empty until
     * getCompanyList_2 gets a successful response.
     */
    var companyList: List<CompanyModel.Company> = ArrayList()
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_shrink_fade_out_from_bottom)

        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        clickAnim = AnimationUtils.loadAnimation(this, R.anim.image_click)

        // The database must be opened and its tables ensured before getDatabaseInformation and the
        // calls below, which all use dbHelper.database.
        dbHelper.database = dbHelper.OpenOrCreateDatabase(this)
        dbHelper.TableCreate(dbHelper.database)

        val databaseInformation = dbHelper.getDatabaseInformation(dbHelper.database)

        try {
            // A null id means no database information row exists yet, so every table is built from
            // scratch and seeded with initial data.
            if (databaseInformation.id == null) {
                globalFunctions.createBufferTables()
                globalFunctions.createTables()
                dbHelper.firstInsertData(dbHelper.database)
            } else {
                val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

                // Schema work runs only when the stored app version differs from
                // dbHelper.appVersion. For example, if the stored schema version is 3 and
                // dbHelper.databaseVersion is 4, upgradeDatabaseFunctions(3) runs, then the
                // version and app version are written.
                if (dbHelper.appVersion != systemSetup.appVersion) {
                    // A stored schema version of 1 is not upgraded step by step; all tables are
                    // dropped and recreated, so any local data is lost.
                    if (databaseInformation?.databaseVersion == 1) {
                        globalFunctions.dropAllTable()
                        globalFunctions.createBufferTables()
                        globalFunctions.createTables()

                        systemSetup.appVersion = dbHelper.appVersion
                        globalVariables.systemSetupDatabaseController.updateSystemSetupAppVersion(systemSetup, dbHelper.database)

                    } else if (databaseInformation?.databaseVersion == dbHelper.databaseVersion) {
                        systemSetup.appVersion = dbHelper.appVersion
                        globalVariables.systemSetupDatabaseController.updateSystemSetupAppVersion(systemSetup, dbHelper.database)
                    } else {
                        databaseInformation?.databaseVersion?.let { globalFunctions.upgradeDatabaseFunctions(it) }
                        dbHelper.updateDatabaseVersion()

                        systemSetup.appVersion = dbHelper.appVersion
                        globalVariables.systemSetupDatabaseController.updateSystemSetupAppVersion(systemSetup, dbHelper.database)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during setup is only logged, and the activity carries on with whatever
            // tables exist.
            Log.e("Error: ", e.message);
        }

        // The company refresh is skipped entirely when offline; the company name view keeps its
        // layout default.
        if (globalFunctions.isNetworkAvailable(this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            getCompanyList_2()
        }

        // The stored values are restored before the text watchers below are attached, so these
        // setText calls do not trigger the watchers that clear remembered credentials.
        if (sharedPreferences.getBoolean("checkedStatus", false)) {
            val userName = sharedPreferences.getString("userName", "")
            val userPassword = sharedPreferences.getString("userPassword", "")

            findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText(userName)
            findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText(userPassword)
            findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked = true
            findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).requestFocus()
        }

        // Saves or clears credentials only at the moment the box is ticked or unticked, so values
        // typed afterwards are not saved until the box is toggled again.
        findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).setOnClickListener {
            if (findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked) {
                editor.putString("userName", findViewById<EditText>(R.id.editTextUserNameLoginActivity).text.toString())
                editor.putString("userPassword", findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).text.toString())
                editor.putBoolean("checkedStatus", findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
                editor.commit()
            } else {
                // clear() wipes every key in this preferences file when committed, and only
                // checkedStatus = false is written back.
                editor.clear()
                editor.putBoolean("checkedStatus", findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
                editor.commit()
            }
        }

        findViewById<EditText>(R.id.editTextUserNameLoginActivity).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Editing the user name while credentials are remembered unticks the box, empties
                // the password and forgets the stored pair.
                if(findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked){
                    editor.clear()
                    // The box is unticked before the password is emptied. The nested onTextChanged
                    // fired by setText("") then sees it unchecked and does nothing, which avoids a
                    // second clear.
                    findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked=false
                    findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("")
                    editor.putBoolean("checkedStatus", findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
                    editor.commit()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Same rule for the password field: the first edit while remembered unticks the
                // box and empties the field.
                if(findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked){
                    editor.clear()
                    findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked=false
                    findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("")
                    editor.putBoolean("checkedStatus", findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
                    editor.commit()
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        findViewById<Button>(R.id.buttonSignInLoginActivity).setOnClickListener {
            it.startAnimation(clickAnim)

            // The user name is lowercased and only trailing whitespace is trimmed, so "Admin  "
            // becomes "admin" but " admin" keeps its leading space. The password is compared
            // exactly as typed.
            val username = findViewById<EditText>(R.id.editTextUserNameLoginActivity).text.toString().lowercase(Locale.getDefault()).trimEnd()
            val password = findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).text.toString()

            // An empty field stops sign-in here with an alert and sound, and no database or
            // network work starts.
            if (username == "" || password == "") {
                val alert = AlertMessageFragment()
                val bundle = Bundle()
                bundle.putString("label", "Sign In Fail")
                bundle.putString("message", "username or password can not be empty")
                alert.arguments = bundle
                val mFragmentManager = supportFragmentManager
                MyMediaPlayer().play(this, R.raw.multimedia_alert_prompt)
                alert.show(mFragmentManager, "AlertMessageFragment")
            } else {
                Login()
            }
        }

        // Runs after all listeners are attached. If the company is not active, the activation
        // screen opens on top of this one, which stays in the back stack.
        activationControl()

        val smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp

        // Tablet layouts have a separate label that flips the checkbox. Setting isChecked in code
        // does not fire the checkbox's click listener, so this handler repeats the save and clear
        // logic itself.
        if (smallestScreenWidthDp >= 600) {
            findViewById<TextView>(R.id.textViewRememberMeLoginActivityTabletLayout).setOnClickListener {
                findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked = !findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked

                if (findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked) {
                    editor.putString("userName", findViewById<EditText>(R.id.editTextUserNameLoginActivity).text.toString())
                    editor.putString("userPassword", findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).text.toString())
                    editor.putBoolean("checkedStatus", findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
                    editor.commit()
                } else {
                    editor.clear()
                    editor.putBoolean("checkedStatus", findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
                    editor.commit()
                }
            }
        }
    }
    /**
     * Looks up the locally stored company name and fetches the full company list. On an exact name
     * match, it shows the name in upper case, toggles the demo credential hints and writes the
     * fetched details back to the local company row.
     */
    fun getCompanyList_2() {
        try {
            // With no stored company name, no request is sent. Any exception in this method is
            // swallowed silently.
            val cmpName = globalVariables.companyDatabaseController.companyName(dbHelper.database)

            if (cmpName != null) {
                // Retrofit delivers these callbacks on the main thread, so the views can be
                // updated directly.
                managamentApiInterface.getCompanyList().enqueue(object : Callback<CompanyModel> {
                    override fun onFailure(call: Call<CompanyModel>?, t: Throwable?) {
                        Toast.makeText(this@LoginActivity, t!!.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call<CompanyModel>?, response: Response<CompanyModel>?) {
                        if (response!!.isSuccessful) {
                            if (response.body()?.getCompanyList?.toList() != null) {
                                companyList = response.body()?.getCompanyList?.toList()!!
                                val currentCompany = companyList.firstOrNull { it.companyName == cmpName }

                                if (currentCompany != null) {
                                    findViewById<TextView>(R.id.textViewCompanyNameLoginActivity).text = currentCompany.companyName?.uppercase(Locale.getDefault())

                                    // Demo user name and password hints are shown only for one
                                    // specific company name; for every other matched company they
                                    // are hidden but keep their space.
                                    if (currentCompany.companyName == "CRONUS UK Ltd") {
                                        findViewById<TextView>(R.id.textViewDemoUserNameLoginActivity).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.textViewDemoUserPasswordLoginActivity).visibility = View.VISIBLE

                                    } else {
                                        findViewById<TextView>(R.id.textViewDemoUserNameLoginActivity).visibility = View.INVISIBLE
                                        findViewById<TextView>(R.id.textViewDemoUserPasswordLoginActivity).visibility = View.INVISIBLE
                                    }

                                    globalVariables.companyDatabaseController.updateCommpanyInformation(currentCompany, dbHelper.database)
                                }

                            } else {
                                Toast.makeText(this@LoginActivity, response.message(), Toast.LENGTH_SHORT).show()
                            }

                        } else {
                            Toast.makeText(this@LoginActivity, response.message(), Toast.LENGTH_SHORT).show()

                        }
                    }
                })
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Plays the same enter and exit transition when the activity closes as when it opened.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_shrink_fade_out_from_bottom)
    }

    fun activationControl() {
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        // The !! throws if activeCompany was never stored; only an explicit false opens the
        // activation screen.
        if (!systemSetup.activeCompany!!) {
            val activationIntent = Intent(this, ActivationControlActivity::class.java)

            startActivity(activationIntent)
        }
    }

    /**
     * Sign-in entry point. If local users exist, it checks the device first. If the user table is
     * empty, it marks firstUpdate and downloads users, and completeDownloadData then continues to
     * loginProcess. Exceptions are swallowed.
     */
    fun Login() {
        try {
            val users = UserDatabaseController.DatabaseController.readData(dbHelper.database)

            if (users.size > 0) {
                userActivateControl(users)
            } else {
                firstUpdate = true
                updateUser()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Matches the typed name against each user's code, compared in lower case, and the password
     * exactly; the first match becomes dbHelper.currentUser.
     */
    fun loginProcess(users: ArrayList<UserModel.User>) {
        var result = false
        val username = findViewById<EditText>(R.id.editTextUserNameLoginActivity).text.toString().lowercase(Locale.getDefault()).trimEnd()

        for (item in users) {
            if (item.code!!.lowercase(Locale.getDefault()) == username && findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).text.toString() == item.password) {
                dbHelper.currentUser = item

                // When continueSync is false, a successful sign-in opens MainActivity. Otherwise
                // this screen simply closes and returns to whatever launched it.
                if (!globalVariables.continueSync) {
                    MyMediaPlayer().play(this, R.raw.positive)
                    val mainIntent = Intent(this, MainActivity::class.java)
                    startActivity(mainIntent)
                    finish()
                } else {
                    finish()
                }

                result = true
                break
            }
        }

        // On no match, both dialog buttons re-download the user list. Unless firstUpdate is
        // already true, completeDownloadData then only refreshes the table, and the user must
        // press sign in again.
        if (!result) {
            MyMediaPlayer().play(this, R.raw.multimedia_alert_prompt)
            val statement = "Please check your username or password. \n Are you a new user?"
            val heading = "Sign in fail!"

            val alert = globalFunctions.getAlertDialog(statement, heading, this)

            alert.setPositiveButton("YES") { dialog: DialogInterface, i: Int ->
                try {
                    updateUser()
                    dialog.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            alert.setNeutralButton("No") { dialog: DialogInterface, i: Int ->
                updateUser()
                dialog.dismiss()
            }

            alert.setCancelable(false)
            alert.show()
        }
    }

    /**
     * Back is ignored unless continueSync is true, so on first entry the user cannot leave this
     * screen without signing in.
     */
    override fun onBackPressed() {
        if (globalVariables.continueSync)
            super.onBackPressed()
    }

    /**
     * Downloads the user list into the buffer table. Every path, including request failure and
     * thrown exceptions, ends in completeDownloadData with continueUpdate showing whether the
     * buffer was filled.
     */
    private fun updateUser() {
        try {
            val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)
            continueUpdate = true

            // The buffer is emptied first so that it holds only the users from this download.
            globalVariables.bufferUserDatabaseController.deleteAllData(dbHelper.database)

            apiInterface.getUsers().enqueue(object : Callback<UserModel> {
                override fun onFailure(call: Call<UserModel>?, t: Throwable?) {
                    continueUpdate = false

                    completeDownloadData()
                }

                override fun onResponse(call: Call<UserModel>?, response: Response<UserModel>?) {
                    if (response!!.isSuccessful) {
                        if (response.body()?.getUserList!!.toList().isNotEmpty()) {
                            if (response.body()?.getUserList?.toList()!!.isNotEmpty()) {
                                // A failed buffer insert clears continueUpdate, so nothing is
                                // copied into the user table.
                                if (!globalVariables.bufferUserDatabaseController.insertData(response.body()?.getUserList?.toList(), dbHelper.database)) continueUpdate = false

                                completeDownloadData()
                            } else {
                                continueUpdate = false

                                completeDownloadData()
                            }

                        } else {
                            continueUpdate = false

                            completeDownloadData()
                        }
                    } else {
                        continueUpdate = false

                        completeDownloadData()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            continueUpdate = false
            completeDownloadData()
        }
    }

    /**
     * Copies the buffer users into the user table only when the download succeeded, and shows one
     * toast for both a failed download and a failed copy.
     */
    fun completeDownloadData() {
        if (continueUpdate) {
            val bufferusers = globalVariables.bufferUserDatabaseController.readData(dbHelper.database).toList()
            val insert = globalVariables.userDatabaseController.insertData(bufferusers, dbHelper.database)

            if (!insert) {
                Toast.makeText(this@LoginActivity, "Data Download Failed !", Toast.LENGTH_SHORT).show()

            } else if(firstUpdate) {
                val list = UserDatabaseController.DatabaseController.readData(dbHelper.database)

                loginProcess(list)
            }
        } else {
            Toast.makeText(this@LoginActivity, "Data Download Failed !", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks with the management API that this device is registered and active for the stored
     * company before running loginProcess.
     */
    fun userActivateControl(users: ArrayList<UserModel.User>){
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        val currentCompany = globalVariables.companyDatabaseController.readData(dbHelper.database)

        managamentApiInterface.getDeviceList().enqueue(object : Callback<DeviceModel> {
            override fun onFailure(call: Call<DeviceModel>?, t: Throwable?) {
                // A network failure still allows sign-in against local users; the toast shows only
                // the error message.
                Toast.makeText(this@LoginActivity, t!!.message, Toast.LENGTH_SHORT).show()
                loginProcess(users)
            }

            override fun onResponse(call: Call<DeviceModel>?, response: Response<DeviceModel>?) {
                if (response!!.isSuccessful) {
                    if (response.body()?.getDeviceList?.toList() != null) {
                        val deviceList = response.body()?.getDeviceList?.toList()!!
                        var currentDevice: DeviceModel.Device? = null

                        for (deviceItem in deviceList) {
                            // A device matches only if its id equals the stored, non-null device
                            // id and its company name equals the local company's name; the first
                            // match wins.
                            if (deviceItem.deviceId == systemSetup.deviceId && systemSetup.deviceId != null && deviceItem.companyName == currentCompany.companyName) {
                                currentDevice = deviceItem

                                break
                            }
                        }

                        // A device that is not registered for this company shows nothing
                        if (currentDevice != null) {
                            // Only an active registered device proceeds to the local credential
                            // check; an inactive one gets an alert and stops.
                            if (currentDevice.active)
                                loginProcess(users)
                            else {
                                val alert = AlertMessageFragment()
                                val bundle = Bundle()
                                bundle.putString("label", "Activate Fail")
                                bundle.putString("message", "Device is not active! ")
                                alert.arguments = bundle
                                val mFragmentManager = supportFragmentManager
                                MyMediaPlayer().play(this@LoginActivity, R.raw.multimedia_alert_prompt)
                                alert.show(mFragmentManager, "AlertMessageFragment")
                            }
                        }

                    } else {
                        // A null device list or an unsuccessful response skips the device check
                        // and goes straight to the local credential check.
                        loginProcess(users)
                    }

                } else {
                    loginProcess(users)
                }
            }
        })
    }
}
