package com.belnoria.orcaposmobile

import android.os.Looper
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyDatabaseController
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.erp.ErpServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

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
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    Erp.server.reset()
    Robolectric.buildActivity(LoginActivity::class.java).setup()
    val company = company(flags)
    CompanyDatabaseController.insertData(company, DBHelper.database)
    Robolectric.buildActivity(ActivationControlActivity::class.java).create().get()
        .createDeviceAndNoSeries(company.companyCode!!, 1)
    idle()
    // the first start asked for activation: forget the screens started so far
    val app = RuntimeEnvironment.getApplication()
    while (shadowOf(app).nextStartedActivity != null) Unit
}

/** Lets the main looper run (Retrofit callbacks arrive on it) until the background calls have answered. */
fun idle(seconds: Long = 3) {
    repeat((seconds * 10).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
