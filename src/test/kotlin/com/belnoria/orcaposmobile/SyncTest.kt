package com.belnoria.orcaposmobile

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val db get() = DBHelper.database
    private val gv = GlobalVariables.Variables

    @Test
    fun fullUpdateFillsMainTablesAndCatalog() {
        val update = loginAndOpenUpdate()
        runDataUpdate(update)
        println(Erp.server.requests)
        println(update.findViewById<android.widget.TextView>(R.id.textViewStatusShopUpdateActivity).text)
        assertEquals(6, gv.itemDatabaseController.readData(db)!!.size)
    }

    /** Logs in as K01 on an activated device and opens the update screen from the dashboard's update button. */
    private fun loginAndOpenUpdate(flags: Map<String, Any> = emptyMap()): SalesUpdateActivity {
        activatedDevice(flags)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K01")
        login.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("1234")
        login.findViewById<Button>(R.id.buttonSignInLoginActivity).performClick()
        idle()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.buttonUpdateShopMainActivity).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SalesUpdateActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SalesUpdateActivity::class.java, intent).setup().get()
    }

    /** Clicks the data button, sets the dialog's switch and confirms; waits for the downloads. */
    private fun runDataUpdate(update: SalesUpdateActivity, quick: Boolean? = null) {
        update.findViewById<ImageButton>(R.id.imageButtonEntryShopUpdateActivity).performClick()
        idle(1)
        val dialog = update.supportFragmentManager.findFragmentByTag("SalesUpdateDialogFragment") as DialogFragment
        val switch = dialog.requireView().findViewById<Switch>(R.id.switchUDF)
        if (quick != null) switch.isChecked = quick
        dialog.requireView().findViewById<Button>(R.id.buttonYesUDF).performClick()
        idle(5)
    }
}
