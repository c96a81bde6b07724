/*
 * Logs in with loginK01, then checks that the current user in DBHelper has code K01 and that the
 * next activity the login screen started is MainActivity.
 */
package com.belnoria.orcaposmobile

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun firstLoginDownloadsUsersAndOpensDashboard() {
        val login = loginK01()
        assertEquals("K01", DBHelper.currentUser?.code)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
