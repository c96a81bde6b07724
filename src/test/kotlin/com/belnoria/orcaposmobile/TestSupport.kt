package com.belnoria.orcaposmobile

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyDatabaseController
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import com.belnoria.orcaposmobile.erp.ErpServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** One ERP replacement for the whole run: the app's ApiClient reads its base URL once per process. */
object Erp {
    val server: ErpServer by lazy {
        deliverRetrofitCallbacksOnMainThread()
        ErpServer.start().also { s -> Runtime.getRuntime().addShutdownHook(Thread { s.stop() }) }
    }
}

/** Retrofit picks its Android platform (callbacks on the main looper, as on a device) only on a Dalvik VM. */
fun deliverRetrofitCallbacksOnMainThread() {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
}

/** The company as the management server lists it, pointing the app at the ERP replacement. */
fun company(flags: Map<String, Any> = emptyMap()): CompanyModel.Company {
    val json = JsonObject()
    mapOf<String, Any>(
        "Id" to 1, "HoldingName" to "ABC Holding", "CompanyName" to "ABC Foods", "CompanyCode" to "ABC",
        "ImageUrl" to Erp.server.imageUrl, "ServerUrl" to Erp.server.url, "OrcaApiUrl" to "", "DecimalUnits" to "2",
        "AppVersion" to "1.0.59", "Advanced" to true, "SendPayment" to true, "Transfer" to true, "QuickUpdate" to false
    ).plus(flags).forEach { (k, v) -> if (v is Boolean) json.addProperty(k, v) else if (v is Number) json.addProperty(k, v) else json.addProperty(k, v.toString()) }
    return Gson().fromJson(json, CompanyModel.Company::class.java)
}

/**
 * Seeds the local database as an activated device has it (the licence check itself stays in force): the first start
 * creates the schema, then the code behind a successful activation writes the company, device and number series.
 */
fun activatedDevice(flags: Map<String, Any> = emptyMap()) {
    resetAppState()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    Erp.server.reset()
    Robolectric.buildActivity(LoginActivity::class.java).setup()
    val company = company(flags)
    CompanyDatabaseController.insertData(company, DBHelper.database)
    Robolectric.buildActivity(ActivationControlActivity::class.java).create().get()
        .createDeviceAndNoSeries(company.companyCode!!, 1)
    idle()
    // the first start asked for activation: forget the screens started so far
    drainStartedActivities()
}

/**
 * What the app keeps process-wide outlives a test (one JVM runs them all): the flags, lists and screen references of
 * GlobalVariables, the logged-in user, and the printer stand-in's output file. A test starts as a fresh process does.
 */
fun resetAppState() {
    val gv = GlobalVariables.Variables
    gv.continueSync = false
    gv.continueOrderPost = false
    gv.openOrderLineCard = false
    gv.searchDescStatus = false
    gv.printTransferReceipt = false
    gv.salesOrderLineCardLineType = "next"
    gv.selectFromPostOrder = null
    gv.postOrderCount = 0
    gv.postOrderErrorMessage = ""
    gv.g_SalesOrderCatalogActivity = null
    gv.g_ActivationControl = null
    gv.g_SalesOrderCatalogLeftMenuCatalog = null
    gv.g_SalesCollectionReportActivity = null
    gv.salesOrderPaymentFragment = null
    gv.g_SalesOrderCartActivity = null
    gv.g_SalesCustomerDetailsActivity = null
    gv.g_SalesOrderLinesActivity = null
    gv.g_SalesOrderCardActivity = null
    gv.g_SalesOrderLineCardOrderDetails = null
    gv.g_SalesSettingsActivity = null
    gv.g_SalesUpdateActivity = null
    gv.g_TransferActivity = null
    gv.g_CatalogList = null
    gv.g_BufferCatalogList = null
    gv.g_TransferList = null
    gv.g_CatalogListAdapter = null
    gv.activationTwoFragment = null
    gv.salesOrderPaymentUpdateFragment = null
    DBHelper.currentUser = null
    printerPort.delete()
    // FileProvider caches the roots it resolved for the first app it served: that test's storage folders
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** Robolectric keeps started intents app-wide, newest first: forget those of earlier screens. */
fun drainStartedActivities() {
    val app = RuntimeEnvironment.getApplication()
    while (shadowOf(app).nextStartedActivity != null) Unit
}

/** Activated device, K01 (password 1234) signed in on the login screen; users are downloaded from the ERP replacement. */
fun loginK01(flags: Map<String, Any> = emptyMap()): LoginActivity {
    activatedDevice(flags)
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K01")
    login.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("1234")
    login.findViewById<Button>(R.id.buttonSignInLoginActivity).performClick()
    idleUntil("login") { DBHelper.currentUser?.code == "K01" }
    return login
}

/** Opens the update screen from the dashboard's update button. */
fun openUpdate(main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): SalesUpdateActivity =
    startFrom(main, R.id.buttonUpdateShopMainActivity, SalesUpdateActivity::class.java)

/**
 * Activated device, K01 logged in, then a full data update run from the dashboard's update button (Quick Update off),
 * until its finish dialog is up and closed; returns the dashboard.
 */
fun loggedInWithData(flags: Map<String, Any> = emptyMap()): MainActivity {
    loginK01(flags)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val update = openUpdate(main)
    update.findViewById<View>(R.id.imageButtonEntryShopUpdateActivity).performClick()
    idle(1)
    val dialog = update.supportFragmentManager.findFragmentByTag("SalesUpdateDialogFragment") as DialogFragment
    dialog.requireView().findViewById<Switch>(R.id.switchUDF).isChecked = false
    dialog.requireView().findViewById<Button>(R.id.buttonYesUDF).performClick()
    var finish: DialogFragment? = null
    idleUntil("full update") {
        finish = update.supportFragmentManager.findFragmentByTag("SalesUpdateMessageDialogFragment") as DialogFragment?
        finish != null
    }
    finish!!.requireView().findViewById<Button>(R.id.buttonOKUpdateMessageDialogFragment).performClick()
    idle(1)
    assertEquals(6, GlobalVariables.g_CatalogList!!.size)
    drainStartedActivities()
    return main
}

/** Lets the main looper and the background calls run until [done], for at most a minute. */
fun idleUntil(what: String, done: () -> Boolean) {
    repeat(300) { if (done()) return; idle(1) }
    throw AssertionError("$what did not finish")
}

// ---- screens ----

/** Clicks [button] on [from] and starts the screen it asks for, checked to be [screen], as the system would. */
fun <T : Activity> startFrom(from: Activity, button: Int, screen: Class<T>): T {
    from.findViewById<View>(button).performClick()
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(screen.name, intent.component!!.className)
    return Robolectric.buildActivity(screen, intent).setup().get()
}

/** Customer details as the customer list's row starts it. */
fun detailsController(customerNo: String): ActivityController<SalesCustomerDetailsActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), SalesCustomerDetailsActivity::class.java)
        .putExtra("customerNo", customerNo).putExtra("customerName", customerNo)
    return Robolectric.buildActivity(SalesCustomerDetailsActivity::class.java, intent).setup()
}

fun customerDetails(customerNo: String): SalesCustomerDetailsActivity = detailsController(customerNo).get()

/** Opens the cart from the dashboard's cart button. */
fun openCart(): SalesOrderCartActivity {
    val cart = startFrom(Robolectric.buildActivity(MainActivity::class.java).setup().get(), R.id.buttonOrderCartShopMainActivity, SalesOrderCartActivity::class.java)
    idle(1)
    return cart
}

// ---- dialogs ----

/** Answers the latest AlertDialog (YES by default) and lets its work run. */
fun confirm(which: Int = DialogInterface.BUTTON_POSITIVE) {
    idle(1)
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    idle()
}

/** The message of the AlertMessageFragment the screen shows. */
fun alert(activity: FragmentActivity): String {
    idle(1)
    return (activity.supportFragmentManager.findFragmentByTag("AlertMessageFragment") as DialogFragment).requireArguments().getString("message")!!
}

fun dismissAlert(activity: FragmentActivity) {
    (activity.supportFragmentManager.findFragmentByTag("AlertMessageFragment") as DialogFragment).dismiss()
    idle(1)
}

/** Every text a dialog's window shows, top to bottom. */
fun texts(dialog: Dialog?): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    dialog?.window?.decorView?.let { walk(it) }
    return out
}

// ---- printer ----

/** Where the printer stand-in writes the bytes of the last print job. */
val printerPort = File(System.getProperty("java.io.tmpdir"), "stario-BT_Star_Micronics.prn")

/** Bluetooth on, nothing printed yet. */
fun printerReady() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    printerPort.delete()
}

/** What the printer stand-in received for the last print job. */
fun receipt(): String = if (printerPort.exists()) String(printerPort.readBytes(), Charsets.ISO_8859_1) else ""

fun assertPrinted(receipt: String, vararg parts: String) =
    parts.forEach { assertTrue("'$it' in:\n$receipt", receipt.contains(it)) }

// ---- data ----

/** Today, as the app writes dates (dd/MM/yyyy). */
fun today(): String = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Calendar.getInstance().time)

/** A cash payment of K01 as the payment screen stores it: Payment row, BalanceHistory row, next Payment number. */
fun payment(amount: Double, customerNo: String = "C0001"): String {
    val gv = GlobalVariables.Variables
    val db = DBHelper.database
    val series = gv.noSeriesDatabaseController.getPaymentNoSeries(db)
    series.lastUsedNo = series.lastUsedNo!! + 1
    val payment = PaymentModel.Payment().apply {
        this.customerNo = customerNo; documentAmount = amount; documentDate = today(); dueDate = today()
        paymentType = "CASH"; documentNo = ""; paymentNo = series.noSeriesCode + series.lastUsedNo; salesPersonCode = "K01"
    }
    assertTrue(gv.paymentDatabaseController.newPayment(payment, db))
    gv.noSeriesDatabaseController.updateLastUsedNo(series, db)
    assertTrue(gv.balanceHistoryDatabaseController.newBalance(BalanceHistoryModel.BalanceHistory().apply {
        this.customerNo = customerNo; documentAmount = amount; documentDate = today(); documentNo = payment.paymentNo
        entryNo = gv.paymentDatabaseController.getLastEntryNo(db, payment.paymentNo!!); documentType = "Payment"
        paymentType = "CASH"; remainingAmount = 0.0; salesPersonCode = "K01"
    }, db))
    return payment.paymentNo!!
}

// ---- gestures ----

/** A finger tap on the upper or lower half of a view (a wheel picker steps back or on). */
fun tap(v: View, lower: Boolean) {
    val x = v.width / 2f
    val y = if (lower) v.height * 0.8f else v.height * 0.2f
    val t = SystemClock.uptimeMillis()
    MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0).let { v.dispatchTouchEvent(it); it.recycle() }
    MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0).let { v.dispatchTouchEvent(it); it.recycle() }
    idle(1)
}

/** Records the texts a list draws (its swipe buttons' labels) and where they are drawn. */
private class LabelCanvas(bitmap: Bitmap) : Canvas(bitmap) {
    val labels = HashMap<String, Float>()
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        labels[text] = x
        super.drawText(text, x, y, paint)
    }
}

/** Swipes row [pos] of [list] to the left with a finger, as a user does, then taps the button labelled [label]. */
fun swipeTap(list: RecyclerView, pos: Int, label: String) {
    list.scrollToPosition(pos)
    idle(1)
    val row = list.findViewHolderForAdapterPosition(pos)!!.itemView
    val y = (row.top + row.bottom) / 2f
    val w = list.width.toFloat()
    val t0 = SystemClock.uptimeMillis()
    fun touch(action: Int, x: Float, t: Long) =
        MotionEvent.obtain(t0, t, action, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
    val canvas = LabelCanvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888))
    touch(MotionEvent.ACTION_DOWN, w * 0.95f, t0)
    for (i in 1..9) touch(MotionEvent.ACTION_MOVE, w * (0.95f - 0.1f * i), t0 + 16L * i)
    list.draw(canvas)
    touch(MotionEvent.ACTION_UP, w * 0.05f, t0 + 160)
    idle(1)
    list.draw(canvas)
    val x = canvas.labels.getValue(label) + 2f
    val t1 = SystemClock.uptimeMillis()
    MotionEvent.obtain(t1, t1, MotionEvent.ACTION_DOWN, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
    MotionEvent.obtain(t1, t1 + 50, MotionEvent.ACTION_UP, x, y, 0).let { list.dispatchTouchEvent(it); it.recycle() }
    idle(1)
}

/** Lets the main looper run (Retrofit callbacks arrive on it) until the background calls have answered. */
fun idle(seconds: Long = 3) {
    repeat((seconds * 10).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
