package com.belnoria.orcaposmobile

import android.widget.Button
import android.widget.EditText
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun firstLoginDownloadsUsersAndOpensDashboard() {
        activatedDevice()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.editTextUserNameLoginActivity).setText("K01")
        login.findViewById<EditText>(R.id.editTextUserPasswordLoginActivity).setText("1234")
        login.findViewById<Button>(R.id.buttonSignInLoginActivity).performClick()
        idle()
        assertEquals("K01", DBHelper.currentUser?.code)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
