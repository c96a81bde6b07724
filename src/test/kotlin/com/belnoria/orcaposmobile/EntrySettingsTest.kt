package com.belnoria.orcaposmobile

import android.os.Environment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntrySettingsTest {
    @Test
    fun explore() {
        activatedDevice()
        val t0 = System.currentTimeMillis()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle()
        println("EXPLORE toast=" + ShadowToast.getTextOfLatestToast() + " shown=" + ShadowToast.shownToastCount() + " t=" + (System.currentTimeMillis() - t0))
        val app = RuntimeEnvironment.getApplication()
        println("EXPLORE dbpath=" + app.getDatabasePath("OrcaPOSMobileDB") + " data=" + Environment.getDataDirectory() + " ext=" + app.getExternalFilesDir(null))
        println("EXPLORE sqlite=" + DBHelper.database!!.rawQuery("select sqlite_version()", null).let { it.moveToFirst(); it.getString(0) })
    }
}
