/*
 * Drives the app's entry screens under Robolectric: the launcher splash, the first-start schema
 * build and its upgrade branches, activation, login with local users, the dashboard, log out and
 * the settings screen. Each test first builds a device state with resetAppState or
 * activatedDevice, then builds activities, clicks their views and runs the main looper with idle.
 * It checks started intents, dialogs, AlertMessageFragment arguments, SQLite rows read through
 * DBHelper.database and the requests recorded by Erp.server. The open database and
 * GlobalVariables.Variables carry state from one activity to the next, so each test must set its
 * own state before any screen is built.
 */
package com.belnoria.orcaposmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.CustomerDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.PaymentDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.SystemSetupDatabaseController
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.JSONController.ManagamentApiClient
import com.belnoria.orcaposmobile.JSONController.ManagamentApiInterface
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AlertMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.AppCalculatorFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.LastSalesDateSelectFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SettingsChangePasswordFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesCollectionReportActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerListActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesSettingsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.super_rabbit.wheel_picker.WheelPicker
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Duration

/** Start, activation, login, dashboard, log out, and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class EntrySettingsTest {

    /**
     * gv is the shared holder of global lists; the settings test assigns g_CatalogList and
     * g_TransferList through it and reads them back after the screen finishes.
     */
    private val gv = GlobalVariables.Variables

    // ------------------------------------------------------------------ start-up

    @Test
    fun launcherSplashOpensLoginAfterItsTimer() {
        resetAppState() // these start before activation, which resets the rest
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry, so the next check pins
        // SplashActivityActivity as the app's entry point.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivityActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivityActivity::class.java, launch).setup().get()
        // Right after setup nothing has been started yet, so the move to login waits on a delayed
        // task rather than running in onCreate.
        assertNull(shadowOf(splash).nextStartedActivity)
        // idleFor moves the main looper's clock on by 600 ms and runs every task due by then; the
        // splash delay must fit in that window for the next check to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // back on the login screen leaves the app instead of returning to the splash
        assertTrue(splash.isFinishing)
    }

    /** The first start builds the schema, the default setup row and version 29, then asks for activation. */
    @Test
    fun firstStartCreatesDatabaseAndAsksForActivation() {
        resetAppState() // these start before activation, which resets the rest
        // Building the login screen is what opens and creates the database here, which is why
        // DBHelper.database is read only after setup.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val db = DBHelper.database!!
        // sqlite_master lists every schema object and type='table' keeps only tables; containsAll
        // lets other tables exist without failing the test.
        val tables = rows("select name from sqlite_master where type='table'").map { it[0] }
        assertTrue(tables.containsAll(listOf("Buffer_User", "Buffer_Item", "Buffer_Customer", "Buffer_SalesLineDiscount",
            "User", "Item", "Customer", "SalesHeader", "SalesLine", "Payment", "NoSeries", "Company", "SystemSetup",
            "TransferLine", "PostedTransferLine", "DatabaseInformation")))
        // 29 is the schema version written into DatabaseInformation on a first start.
        assertEquals(29, DBHelper.getDatabaseInformation(db).databaseVersion)
        // rows reads every column with getString, so the one SystemSetup row is compared as text:
        // Id 1, ActiveCompany "false", DeviceId 0, SEARCHDESC sort, CAMERA reader, grid size 9, 1
        // month of last sales and app version 1.0.59.
        assertEquals(listOf(listOf("1", "false", "0", "SEARCHDESC", "CAMERA", "9", "1", "1.0.59")),
            rows("select Id, ActiveCompany, DeviceId, SortSelection, BarcodeReader, CatalogGridSize, " +
                "LastSalesHowManyMonthsAgo, AppVersion from SystemSetup"))
        // With no active company, login hands over to the activation screen.
        assertEquals(ActivationControlActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /** Rule: another stored app version takes the branch of the stored database version. */
    @Test
    fun laterStartTakesUpgradeBranchOfStoredDatabaseVersion() {
        // The company rows left by activatedDevice, its name among them, let the rebuild branch be
        // checked for kept data.
        activatedDevice()
        val db = DBHelper.database!!
        // With this column gone, its return shows that the Company table was created again; its
        // absence shows that it was not.
        db.execSQL("ALTER TABLE Company DROP COLUMN CustomerSalesControl")

        // version 29: only the app version is stamped, no table is rebuilt
        storedVersions(29, "1.0.50")
        // Each buildActivity(...).setup() is a new start against the same open database, so the
        // versions stored just before it choose the branch.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("1.0.59", SystemSetupDatabaseController.getSystemSetup(db).appVersion)
        // The column is still missing, which proves nothing was rebuilt on the version-29 branch.
        assertFalse(columns("Company").contains("CustomerSalesControl"))

        // an older version: the tables changed since are rebuilt with their rows, the version becomes 29
        storedVersions(26, "1.0.50")
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The column is back and the company name survived, so the rebuild copied the old rows
        // into the new table.
        assertTrue(columns("Company").contains("CustomerSalesControl"))
        assertEquals("ABC Foods", CompanyDatabaseController.companyName(db))
        assertEquals(29, DBHelper.getDatabaseInformation(db).databaseVersion)
        assertEquals("1.0.59", SystemSetupDatabaseController.getSystemSetup(db).appVersion)
        // The company stays active on this branch, so no new activation is asked for.
        assertTrue(SystemSetupDatabaseController.getSystemSetup(db).activeCompany!!)

        // version 1: every table is dropped and created again, so the device must be activated again
        storedVersions(1, "1.0.50")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // count(*) comes back as the string "0" because rows reads every column as text.
        assertEquals(listOf(listOf("0")), rows("select count(*) from Company"))
        assertEquals(listOf(listOf("0")), rows("select count(*) from NoSeries"))
        assertFalse(SystemSetupDatabaseController.getSystemSetup(db).activeCompany!!)
        assertEquals("1.0.59", SystemSetupDatabaseController.getSystemSetup(db).appVersion)
        // After the full wipe the company is inactive again, so login sends the user to activation
        // as on a first start.
        assertEquals(ActivationControlActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /** The management server can't be reached; the login screen shows the failure and keeps the company. */
    @Test
    fun companyRefreshFailureIsShownAndLoginScreenCarriesOn() {
        activatedDevice()
        // Earlier toasts are cleared so that the latest toast can only come from this start.
        ShadowToast.reset()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The toast is checked after idle(), so work queued on the main looper by the refresh has
        // run first.
        idle()
        assertFalse(ShadowToast.getTextOfLatestToast().isNullOrEmpty())
        assertFalse(login.isFinishing)
        assertEquals("ABC Foods", CompanyDatabaseController.companyName(DBHelper.database))
        // The stored service URL still equals the test server's URL, so the failed refresh left
        // the company row as it was.
        assertEquals(Erp.server.url, CompanyDatabaseController.companyServiceUrl(DBHelper.database))
    }

    /** The pager, button and code field work; with no answer from the licence server a code is refused. */
    @Test
    fun activationCodeIsRefusedWhenLicenceServerGivesNothing() {
        resetAppState() // these start before activation, which resets the rest
        mediaPlayerReady()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Activation is built from the intent that login issued, so it gets whatever extras login
        // put on it.
        val activation = Robolectric.buildActivity(ActivationControlActivity::class.java,
            shadowOf(login).nextStartedActivity).setup().get()
        idle()
        val pager = activation.findViewById<ViewPager>(R.id.activationControlViewPager)
        val button = activation.findViewById<Button>(R.id.buttonActivationControl)
        assertEquals(0, pager.currentItem)
        // The first click moves the pager from page 0 to page 1, the page with the code field.
        button.performClick()
        assertEquals(1, pager.currentItem)
        // activationTwoFragment is the activity's field for the second page, so the code is typed
        // into that page's own EditText.
        activation.activationTwoFragment.editTextActivation.setText("ABC-123")
        button.performClick()
        idle()
        assertEquals("Incorrect Code !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(SystemSetupDatabaseController.getSystemSetup(DBHelper.database).activeCompany!!)
        // No NoSeries rows were written, so a refused code leaves the database as it was.
        assertEquals(listOf(listOf("0")), rows("select count(*) from NoSeries"))
        assertNull(shadowOf(activation).nextStartedActivity)
    }

    // ------------------------------------------------------------------ log in

    /** A wrong password is refused with the dialog; either answer only downloads the users again. */
    @Test
    fun wrongPasswordIsRefusedAndUsersAreDownloadedAgain() {
        activatedDevice()
        // logIn runs one good sign-in first, so the users are stored locally before the wrong
        // password is tried.
        logIn()
        val login = typeAndSignIn("K01", "9999")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Sign in fail!", shadowOf(dialog).title)
        assertNull(shadowOf(login).nextStartedActivity)
        // The downloads are counted before the dialog is dismissed, so the next check proves that
        // its positive button adds exactly one GET /getUserList.
        val downloads = Erp.server.requests.count { it == "GET /getUserList" }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(downloads + 1, Erp.server.requests.count { it == "GET /getUserList" })
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /** An empty field is refused before anything is asked of the server. */
    @Test
    fun emptyFieldIsRefused() {
        activatedDevice()
        val login = typeAndSignIn("K01", "")
        // alert finds the AlertMessageFragment by its tag, and the refusal text is read from that
        // fragment's arguments.
        assertEquals("username or password can not be empty", alert(login)!!.arguments!!.getString("message"))
        // No request path holds getUserList, so the empty field is refused before any network
        // call.
        assertFalse(Erp.server.requests.any { it.contains("getUserList") })
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /** Rule: "remember me" refills the fields; editing a refilled field forgets them. */
    @Test
    fun rememberMeRefillsFieldsOnNextStartUntilAFieldIsEdited() {
        activatedDevice()
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        first.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K01")
        first.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("1234")
        // performClick ticks the box while both fields are filled; the next start refills them
        // without any sign-in, so ticking alone stores them.
        first.findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).performClick()

        val second = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("K01", second.findViewById<EditText>(R.id.editTextUserNameLoginActivity).text.toString())
        assertEquals("1234", second.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).text.toString())
        assertTrue(second.findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)

        // setText fires the field's text watchers; editing the refilled name clears the tick and
        // the password field.
        second.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K02")
        assertFalse(second.findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
        assertEquals("", second.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).text.toString())

        // A third start shows empty fields and no tick, so clearing the tick also erased the
        // stored values.
        val third = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("", third.findViewById<EditText>(R.id.editTextUserNameLoginActivity).text.toString())
        assertFalse(third.findViewById<CheckBox>(R.id.checkBoxRememberMeLoginActivity).isChecked)
    }

    /**
     * Rule of LoginActivity.userActivateControl (login with local users): the management server's device list
     * decides; it only ever refuses here: an inactive device is refused, an unknown one gets no answer; no answer at all logs in.
     */
    @Test
    fun deviceActiveCheckDecidesLoginWithLocalUsers() {
        activatedDevice()
        logIn()

        // devices builds a client that answers only getDevices with this list; typeAndSignIn sets
        // it on the activity after setup and before the click.
        val inactive = typeAndSignIn("K01", "1234", devices("""[{"DeviceId":1,"CompanyName":"ABC Foods","Active":false}]"""))
        assertEquals("Device is not active! ", alert(inactive)!!.arguments!!.getString("message"))
        assertNull(shadowOf(inactive).nextStartedActivity)

        // This list holds only device 2, so no alert and no new screen follow.
        val unknown = typeAndSignIn("K01", "1234", devices("""[{"DeviceId":2,"CompanyName":"ABC Foods","Active":true}]"""))
        assertNull(alert(unknown))
        assertNull(shadowOf(unknown).nextStartedActivity)

        // No client is passed here, so the activity keeps its own, and the sign-in is expected to
        // reach MainActivity.
        val offline = typeAndSignIn("K01", "1234")
        assertEquals(MainActivity::class.java.name, shadowOf(offline).nextStartedActivity.component!!.className)
    }

    // ------------------------------------------------------------------ dashboard, log out

    /** Greeting, badges from the DB, and the six screen buttons. */
    @Test
    fun dashboardShowsUserBadgesAndOpensEachScreen() {
        activatedDevice()
        logIn()
        // One open order for C0001 and one payment below are what make each badge read "1".
        GlobalFunctions().newOrder("C0001")
        PaymentDatabaseController.newPayment(PaymentModel.Payment().apply {
            customerNo = "C0001"; documentAmount = 10.0; documentDate = "01/02/2024"; documentNo = "PABC110001"
            dueDate = ""; paymentNo = "PABC110001"; paymentType = "CASH"; salesPersonCode = "K01"
        }, DBHelper.database)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("HI,John Carter", main.findViewById<TextView>(R.id.textViewLogoutShopMainActivity).text.toString())
        val orders = main.findViewById<TextView>(R.id.textViewShopMainActivityOrderCartBundle)
        val payments = main.findViewById<TextView>(R.id.textViewShopMainActivityCollectionBundle)
        // Pairs let visibility and text be checked in one assertion, so a hidden badge with the
        // right text still fails.
        assertEquals(View.VISIBLE to "1", orders.visibility to orders.text.toString())
        assertEquals(View.VISIBLE to "1", payments.visibility to payments.text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textViewFirstUpdateInformationShopMainActivity).visibility)

        // nextStartedActivity takes the latest started intent off the queue, so each loop step
        // sees only the screen its own button opened.
        mapOf(
            R.id.buttonUpdateShopMainActivity to SalesUpdateActivity::class.java,
            R.id.buttonCustomersShopMainActivity to SalesCustomerListActivity::class.java,
            R.id.buttonOrderCartShopMainActivity to SalesOrderCartActivity::class.java,
            R.id.buttonCollectionShopMainActivity to SalesCollectionReportActivity::class.java,
            R.id.buttonSettingsShopMainActivity to SalesSettingsActivity::class.java,
            R.id.buttonTransferShopMainActivity to TransferActivity::class.java
        ).forEach { (button, screen) ->
            main.findViewById<View>(button).performClick()
            // Safe calls turn a button that started nothing into a failed comparison with null
            // rather than a crash.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
    }

    /** Rule: without the company's Transfer flag the transfer button only warns. */
    @Test
    fun transferNeedsTheCompanyTransferFlag() {
        // The override map sets the company's Transfer value to false for this device.
        activatedDevice(mapOf("Transfer" to false))
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonTransferShopMainActivity).performClick()
        idle(1)
        assertEquals("You need to buy Use Warehouse License for this feature.", alert(main)!!.arguments!!.getString("message"))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Log out asks first, then goes back to the login screen. */
    @Test
    fun logOutConfirmsAndReturnsToLogin() {
        activatedDevice()
        logIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonLogoutShopMainActivity).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Are you sure\nyou want to logout?", shadowOf(dialog).title)
        assertNull(shadowOf(main).nextStartedActivity)
        // Only the positive button of the confirm dialog leads back to login; before it, nothing
        // was started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    // ------------------------------------------------------------------ settings

    /** The screen shows device and version, stores a choice, and re-sorts the shared lists on leaving. */
    @Test
    fun settingsStoreChoicesAndResortListsOnLeaving() {
        activatedDevice()
        logIn()
        val settings = openSettings()
        // The device id and the app version are shown as text, the version being the 1.0.59 stored
        // in SystemSetup.
        assertEquals("ABC1", settings.findViewById<TextView>(R.id.textViewSalesSettingsDeviceId).text.toString())
        assertEquals("1.0.59", settings.findViewById<TextView>(R.id.textViewSalesSettingsAppVersion).text.toString())

        settings.findViewById<View>(R.id.textViewSalesSettingsItemNoSort).performClick()
        // The item-number sort and the switch are stored as ITEMNO with sortByAscending false, as
        // the check below shows.
        settings.findViewById<Switch>(R.id.switchSalesSettingsSortOptions).performClick()
        settings.findViewById<View>(R.id.constraintLayoutLastSales).performClick()
        idle(1)
        val months = settings.supportFragmentManager.findFragmentByTag("LastSalesDateSelectFragment") as LastSalesDateSelectFragment
        // scrollTo(2) moves the wheel to its third entry, which the screen then shows as 3 months:
        // index 2 gives 3 because the wheel begins at 1.
        months.requireView().findViewById<WheelPicker>(R.id.lastSalesPicker).scrollTo(2)
        months.requireView().findViewById<View>(R.id.buttonPrickerLastSalesFragmentApply).performClick()
        assertEquals("3", settings.findViewById<TextView>(R.id.textViewLastSales).text.toString())
        val setup = SystemSetupDatabaseController.getSystemSetup(DBHelper.database)
        // The three stored fields are checked at once as a list of mixed types.
        assertEquals(listOf("ITEMNO", false, 3), listOf(setup.sortSelection, setup.sortByAscending, setup.lastSalesHowManyMonthsAgo))
        // Apply on the wheel as it opens takes the month it shows
        settings.findViewById<View>(R.id.constraintLayoutLastSales).performClick()
        idle(1)
        (settings.supportFragmentManager.findFragmentByTag("LastSalesDateSelectFragment") as LastSalesDateSelectFragment)
            .requireView().findViewById<View>(R.id.buttonPrickerLastSalesFragmentApply).performClick()
        // Apply without scrolling gives "1", not the stored 3, so the wheel opens on its first
        // value.
        assertEquals("1", settings.findViewById<TextView>(R.id.textViewLastSales).text.toString())

        // The lists are set out of order (I2, I3, I1) to show the re-sort done on leaving: ITEMNO
        // with descending order gives I3, I2, I1.
        gv.g_CatalogList = arrayListOf("I2", "I3", "I1").mapTo(ArrayList()) { CatalogLineModel.CatalogLine().apply { itemNo = it } }
        gv.g_TransferList = arrayListOf("I2", "I3", "I1").mapTo(ArrayList()) { TransferViewModel.TransferLine().apply { itemNo = it } }
        // leaving ends in finish() (back and the toolbar's home both get there; Robolectric's own back
        // shortcut would finish without the screen's override, so finish is called as the framework does)
        settings.finish()
        // Both shared lists end in the same order, so leaving re-sorts each of them with the
        // stored choice.
        assertEquals(listOf("I3", "I2", "I1"), gv.g_CatalogList!!.map { it.itemNo })
        assertEquals(listOf("I3", "I2", "I1"), gv.g_TransferList!!.map { it.itemNo })
    }

    /** Rule: every option is stored in SystemSetup and shown again when the screen is opened anew. */
    @Test
    @Config(qualifiers = "sw600dp")
    fun everySettingIsShownAgainAfterRestartOfTheScreen() {
        // The test runs with the sw600dp resource qualifier, so the screen is laid out from the
        // large-screen resources when the tablet choice is clicked.
        activatedDevice()
        logIn()
        val settings = openSettings()
        // Each click picks the choice that is not the default in its group, so each group has a
        // stored change to show again.
        listOf(R.id.textViewSalesSettingsLastSalesSort, R.id.textViewSalesSettingsVertical,
            R.id.textViewSalesSettingsBarcodeDevice, R.id.textViewSalesSettingsCatalogGrid8Item,
            R.id.textViewSalesSettingsDeviceTablet).forEach { settings.findViewById<View>(it).performClick() }
        val switches = listOf(R.id.switchSalesSettingsHotSales, R.id.switchSalesSettingsLastSalesOnCatalog,
            R.id.switchSalesSettingsSearchDescOnCatalog, R.id.switchSalesSettingsTotalAmountOnReceipt,
            R.id.switchSalesSettingsLinePriceOnOrderReceipt, R.id.switchSalesSettingsLineOneLineReceipt)
        // The switch states are recorded first, so the check holds whatever the defaults are; each
        // click flips one switch.
        val before = switches.map { settings.findViewById<Switch>(it).isChecked }
        switches.forEach { settings.findViewById<Switch>(it).performClick() }
        settings.finish()

        // A new instance of the screen can only show these choices by reading them back from
        // SystemSetup.
        val again = Robolectric.buildActivity(SalesSettingsActivity::class.java).setup().get()
        listOf(R.id.textViewSalesSettingsLastSalesSort, R.id.textViewSalesSettingsVertical,
            R.id.textViewSalesSettingsBarcodeDevice, R.id.textViewSalesSettingsCatalogGrid8Item,
            R.id.textViewSalesSettingsDeviceTablet).forEach { assertTrue(highlighted(again, it)) }
        // The default choice of each group must have lost its highlight, so only one option per
        // group is marked.
        listOf(R.id.textViewSalesSettingsSearchDescSort, R.id.textViewSalesSettingsHorizontal,
            R.id.textViewSalesSettingsBarcodeCamera, R.id.textViewSalesSettingsCatalogGrid9Item,
            R.id.textViewSalesSettingsDeviceMobile).forEach { assertFalse(highlighted(again, it)) }
        assertEquals(before.map { !it }, switches.map { again.findViewById<Switch>(it).isChecked })

        val setup = SystemSetupDatabaseController.getSystemSetup(DBHelper.database)
        // listOf<Any?> lets strings and the Int grid size share one list.
        assertEquals(listOf<Any?>("LASTSALES", "VERTICAL", "DEVICEBARCODE", 8, "TABLET"),
            listOf(setup.sortSelection, setup.catalogUsageType, setup.barcodeReader, setup.catalogGridSize, setup.deviceType))
        assertEquals(before.map { !it }, listOf(setup.hotSales, setup.lastSalesOnCreditCatalog, setup.searchDesc2onCatalog,
            setup.totalAmountOnReturnReceipt, setup.linePriceOnOrderReceipt, setup.receiptSingleLineDesign))
    }

    /** The new password goes to the ERP when the old one matches. */
    @Test
    fun changePasswordSendsNewPasswordToErp() {
        activatedDevice()
        logIn()
        val settings = openSettings()
        val fragment = passwordFragment(settings)
        fillPassword(fragment, "1234", "9999", "9999")
        idle()
        // single() fails unless exactly one updateUserPassword post was recorded.
        val sent = Erp.server.posted("updateUserPassword").single()
        assertEquals("K01" to "9999", sent.get("Code").asString to sent.get("Password").asString)
        assertEquals("SUCCESS!", alert(settings)!!.arguments!!.getString("label"))
        // The fragment is removed once the change succeeds.
        assertFalse(fragment.isAdded)
    }

    /** Rule: a wrong or empty old password, or a confirmation that differs, is refused and nothing is sent. */
    @Test
    fun changePasswordRefusesWrongOrEmptyOldPasswordAndMismatch() {
        activatedDevice()
        logIn()
        val settings = openSettings()
        val fragment = passwordFragment(settings)
        // Three cases in turn: a wrong old password, an empty old password, and a confirmation
        // that differs; the index i counts the refusals so far.
        listOf(Triple("1111", "9999", "9999"), Triple("", "9999", "9999"), Triple("1234", "9999", "8888")).forEachIndexed { i, (old, new, confirm) ->
            fillPassword(fragment, old, new, confirm)
            idle(1)
            val refusals = settings.supportFragmentManager.fragments.filterIsInstance<AlertMessageFragment>()
            // The refusal fragments pile up rather than replace each other, so after case i there
            // are i + 1.
            assertEquals(i + 1, refusals.size)
            assertEquals("Password change fail!", refusals.last().arguments!!.getString("label"))
        }
        assertTrue(Erp.server.posted("updateUserPassword").isEmpty())
        // After three refusals the password fragment is still open.
        assertTrue(fragment.isAdded)
    }

    /** The database export offers the backup file for an e-mail to support. */
    @Test
    fun exportDatabaseOffersBackupByMail() {
        activatedDevice()
        logIn()
        val settings = openSettings()
        shadowOf(settings).clickMenuItem(R.id.salesSettingsMenuMail)
        // The export starts a chooser that wraps the real ACTION_SEND intent as EXTRA_INTENT.
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(listOf("support@vendor.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The subject is built from the company name and the user code, followed by "Local db ".
        assertEquals("ABC Foods-K01 Local db ", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Device Id : 1"))
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is a content URI under the app's provider authority, and its last segment
        // is the database file name.
        assertEquals("com.belnoria.orcaposmobile.provider", stream.authority)
        assertEquals("OrcaPOSMobileDB", stream.lastPathSegment)
    }

    /** The calculator opens from customer details and from the catalog and takes input. */
    @Test
    fun calculatorOpensFromCustomerDetailsAndCatalog() {
        activatedDevice()
        logIn()
        // The server's customers table is wrapped in the getCustomersResult shape and parsed with
        // Gson, then stored directly, so the customer list has rows without an update run.
        val customers = Gson().fromJson(JsonObject().apply {
            add("getCustomersResult", JsonArray().apply { Erp.server.table("customers").forEach { add(it) } })
        }, CustomerModel::class.java)
        CustomerDatabaseController.insertData(customers.getCustomerList, DBHelper.database)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonCustomersShopMainActivity).performClick()
        val list = Robolectric.buildActivity(SalesCustomerListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerViewSalesCustomerList)
        // Measuring and laying out the RecyclerView makes it bind view holders;
        // findViewHolderForAdapterPosition returns null until then.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = Robolectric.buildActivity(SalesCustomerDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()

        shadowOf(details).clickMenuItem(R.id.salesCustomerDetailsMenuCalculator)
        idle(1)
        calculatorTakesInput(details.supportFragmentManager.findFragmentByTag("AppCalculatorFragment") as AppCalculatorFragment)

        // New order opens the catalog, which offers the calculator a second time from its own
        // menu.
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails).performClick()
        idle(1)
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        shadowOf(catalog).clickMenuItem(R.id.salesOrderCatalogMenuCalculator)
        idle(1)
        calculatorTakesInput(catalog.supportFragmentManager.findFragmentByTag("AppCalculatorFragment") as AppCalculatorFragment)
    }

    // ------------------------------------------------------------------ helpers

    private fun calculatorTakesInput(calculator: AppCalculatorFragment) {
        val view = calculator.requireView()
        val display = view.findViewById<TextView>(R.id.textViewNumberAppCalculator)
        fun press(vararg ids: Int) = ids.forEach { view.findViewById<View>(it).performClick() }
        // 1, 2, dot, 5 and a second dot give "12.5", so a second dot is ignored.
        press(R.id.buttonOneAppCalculator, R.id.buttonTwoAppCalculator, R.id.buttonDotAppCalculator,
            R.id.buttonFiveAppCalculator, R.id.buttonDotAppCalculator)
        assertEquals("12.5", display.text.toString())
        // Delete drops the last character, which turns "12.5" into "12.".
        press(R.id.buttonDeleteAppCalculator)
        assertEquals("12.", display.text.toString())
        press(R.id.buttonClearAppCalculator)
        assertEquals("0", display.text.toString())
        // 5 divided by 0 is shown as "NAN" rather than failing.
        press(R.id.buttonFiveAppCalculator, R.id.buttonDivAppCalculator, R.id.buttonZeroAppCalculator, R.id.buttonEqualAppCalculator)
        assertEquals("NAN", display.text.toString())
    }

    /** Sounds need media info under Robolectric (activatedDevice sets it; the activation test starts before it). */
    private fun mediaPlayerReady() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }

    /** First login (users downloaded from the ERP replacement), as LoginTest does. */
    private fun logIn() {
        val login = typeAndSignIn("K01", "1234")
        // A good first sign-in must reach MainActivity; the later tests start from this logged-in
        // state.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /**
     * Each call builds a new login screen. The optional client replaces the activity's
     * managamentApiInterface after setup, before the click, so only the sign-in's calls use it.
     */
    private fun typeAndSignIn(user: String, password: String, management: ManagamentApiInterface? = null): LoginActivity {
        // drainStartedActivities runs before the screen is built, so a later nextStartedActivity
        // check sees only what this sign-in started.
        drainStartedActivities()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle(1)
        if (management != null) login.managamentApiInterface = management
        login.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText(user)
        login.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText(password)
        login.findViewById<Button>(R.id.buttonSignInLoginActivity).performClick()
        idle()
        return login
    }

    /** The management service answering getDevices with [list] (parsed by the app's own model); all else fails. */
    private fun devices(list: String): ManagamentApiInterface {
        // The interceptor throws IOException for any path not ending in /getDevices, so those
        // calls fail like a lost network; getDevices gets 200 with the list wrapped in
        // getDevicesResult.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (!chain.request().url().encodedPath().endsWith("/getDevices")) throw java.io.IOException("unreachable")
            okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), """{"getDevicesResult":$list}""")).build()
        }.build()
        // The app's own BASE_URL keeps request paths as the app builds them; the interceptor
        // answers before any request leaves.
        return Retrofit.Builder().baseUrl(ManagamentApiClient.BASE_URL).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ManagamentApiInterface::class.java)
    }

    /**
     * The cast to a nullable type gives null when no fragment has the tag, and tests read null as
     * no alert shown.
     */
    private fun alert(activity: FragmentActivity): AlertMessageFragment? =
        activity.supportFragmentManager.findFragmentByTag("AlertMessageFragment") as AlertMessageFragment?

    private fun openSettings(): SalesSettingsActivity =
        startFrom(Robolectric.buildActivity(MainActivity::class.java).setup().get(), R.id.buttonSettingsShopMainActivity, SalesSettingsActivity::class.java)

    /**
     * The lock menu item opens the password fragment; idle(1) lets the fragment transaction run
     * before it is looked up by tag.
     */
    private fun passwordFragment(settings: SalesSettingsActivity): SettingsChangePasswordFragment {
        shadowOf(settings).clickMenuItem(R.id.salesSettingsMenuLock)
        idle(1)
        return settings.supportFragmentManager.findFragmentByTag("SettingsChangePasswordFragment") as SettingsChangePasswordFragment
    }

    /**
     * All three fields are filled before the button is clicked, so every case goes through the
     * same check.
     */
    private fun fillPassword(fragment: SettingsChangePasswordFragment, old: String, new: String, confirm: String) {
        val view = fragment.requireView()
        view.findViewById<EditText>(R.id.editTextOldPasswordChangePasswordFragment).setText(old)
        view.findViewById<EditText>(R.id.editTextNewPasswordChangePasswordFragment).setText(new)
        view.findViewById<EditText>(R.id.editTextConfirmPasswordChangePasswordFragment).setText(confirm)
        view.findViewById<View>(R.id.buttonChangePasswordFragment).performClick()
    }

    /**
     * Only a ColorDrawable background of exactly this colour counts as highlighted; any other
     * drawable type gives null and so false.
     */
    private fun highlighted(activity: Activity, id: Int): Boolean =
        (activity.findViewById<View>(id).background as? ColorDrawable)?.color == Color.parseColor("#6AC3CB")

    /**
     * Both stored versions are written into row Id 1 with bind arguments, so the next login start
     * chooses its branch from them.
     */
    private fun storedVersions(databaseVersion: Int, appVersion: String) {
        DBHelper.database!!.execSQL("UPDATE DatabaseInformation SET DatabaseVersion=? WHERE Id=1", arrayOf(databaseVersion))
        DBHelper.database!!.execSQL("UPDATE SystemSetup SET AppVersion=? WHERE Id=1", arrayOf(appVersion))
    }

    private fun columns(table: String): List<String> = rows("PRAGMA table_info($table)").map { it[1]!! }

    /**
     * Every column is read with getString, so numbers and flags come back as text; the cursor is
     * closed after the last row.
     */
    private fun rows(sql: String): List<List<String?>> {
        val cursor = DBHelper.database!!.rawQuery(sql, null)
        val result = ArrayList<List<String?>>()
        while (cursor.moveToNext()) result.add((0 until cursor.columnCount).map { cursor.getString(it) })
        cursor.close()
        return result
    }
}
