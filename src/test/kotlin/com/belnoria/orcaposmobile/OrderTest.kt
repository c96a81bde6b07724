package com.belnoria.orcaposmobile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderTest {

    private val gv = GlobalVariables.Variables
    private val db get() = DBHelper.database

    @Test
    fun explore() {
        loggedInWithData()
        println("ITEMS=" + gv.itemDatabaseController.readData(db).size + " catalog=" + gv.g_CatalogList?.size)
        val details = customerDetails("C0001")
        details.findViewById<View>(R.id.textViewNewOrderCustomerDetails)?.performClick()
        val started = shadowOf(details).nextStartedActivity
        println("STARTED=" + started?.component + " " + started?.extras)
        val catalog = Robolectric.buildActivity(SalesOrderCatalogActivity::class.java, started).setup().get()
        println("catalog items=" + catalog.myAdapter.itemCount)
    }

    // ---- private helpers ----

    /** Activated device, K01 logged in, then a full data update through the update screen. */
    private fun loggedInWithData(flags: Map<String, Any> = emptyMap()) {
        activatedDevice(flags)
        resetGlobals()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K01")
        login.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("1234")
        login.findViewById<Button>(R.id.buttonSignInLoginActivity).performClick()
        idle()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.buttonUpdateShopMainActivity).performClick()
        val update = Robolectric.buildActivity(SalesUpdateActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        update.findViewById<View>(R.id.imageButtonEntryShopUpdateActivity).performClick()
        idle(1)
        val dialog = update.supportFragmentManager.findFragmentByTag("SalesUpdateDialogFragment") as DialogFragment
        dialog.requireView().findViewById<Button>(R.id.buttonYesUDF).performClick()
        idle(8)
    }

    private fun resetGlobals() {
        gv.openOrderLineCard = false
        gv.searchDescStatus = false
        gv.g_SalesOrderCatalogActivity = null
        gv.g_SalesOrderLinesActivity = null
        gv.g_SalesOrderCardActivity = null
        gv.g_SalesOrderLineCardOrderDetails = null
        gv.g_SalesCustomerDetailsActivity = null
        gv.g_CatalogListAdapter = null
    }

    private fun customerDetails(customerNo: String): SalesCustomerDetailsActivity {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), SalesCustomerDetailsActivity::class.java)
            .putExtra("customerNo", customerNo).putExtra("customerName", customerNo)
        return Robolectric.buildActivity(SalesCustomerDetailsActivity::class.java, intent).setup().get()
    }
}
