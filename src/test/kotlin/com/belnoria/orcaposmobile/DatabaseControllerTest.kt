/*
 * Checks the two-step user import against a fresh database under Robolectric. It creates the
 * helper tables, the buffer user table and the user table, then runs the first insert, so the
 * stored database version can be compared. A JSON answer shaped like the server's user list is
 * parsed into UserModel, written to the buffer table, read back and copied into the user table.
 * Each step needs the tables and rows made by the steps before it.
 */
package com.belnoria.orcaposmobile

import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferUserDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.DatabaseController.TableController.UserDatabaseController
import com.belnoria.orcaposmobile.Models.UserModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseControllerTest {

    @Test
    fun usersDownloadedIntoBufferThenUserTable() {
        val db = DBHelper.OpenOrCreateDatabase(RuntimeEnvironment.getApplication())
        DBHelper.TableCreate(db)
        BufferUserDatabaseController.TableCreate(db)
        UserDatabaseController.TableCreate(db)
        DBHelper.firstInsertData(db)
        assertEquals(DBHelper.databaseVersion, DBHelper.getDatabaseInformation(db).databaseVersion)

        // the server's answer, parsed as Retrofit's Gson converter does
        val body = Gson().fromJson(
            """{"getUserListResult":[{"Code":"k01","Password":"1234","Name":"Kim","SalesPersonCode":"SP1","IsFreeItem":true},
               {"Code":"k02","Password":"abcd","Name":"Lee","CreditDiscountPercentage":2.5}]}""",
            UserModel::class.java)
        // getUserList holds the two parsed entries; the second one has no SalesPersonCode or
        // IsFreeItem, so the copy must accept missing fields.
        BufferUserDatabaseController.insertData(body.getUserList, db)
        val buffered = BufferUserDatabaseController.readData(db)
        // insertData returns a Boolean, and true is taken as a full copy from buffer to user
        // table.
        assertTrue(UserDatabaseController.insertData(buffered, db))

        // readData's row order is not relied on; sorting by code fixes index 0 to k01 and index 1
        // to k02.
        val users = UserDatabaseController.readData(db).sortedBy { it.code }
        assertEquals(listOf("k01", "k02"), users.map { it.code })
        assertEquals("1234", users[0].password)
        assertEquals("SP1", users[0].salesPersonCode)
        assertTrue(users[0].isFreeItem)
        // A delta of 0.0 asks for exact equality, which holds because 2.5 is exact in binary
        // floating point.
        assertEquals(2.5, users[1].creditDiscountPercentage, 0.0)
    }
}
