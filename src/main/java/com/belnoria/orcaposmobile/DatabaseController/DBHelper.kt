/*
 * Opens the app's private SQLite database and keeps a metadata table holding the database name and
 * a schema version. The companion object holds shared state: a database handle and a current user
 * that other code assigns and reads. firstInsertData creates row Id 1, getDatabaseInformation
 * reads it back, and updateDatabaseVersion rewrites only that row through the shared handle. As a
 * result, the update does nothing until the row exists and database is set.
 */
package com.belnoria.orcaposmobile.DatabaseController

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.DatabaseInformation
import com.belnoria.orcaposmobile.Models.UserModel

import java.util.ArrayList

class DBHelper {
    companion object DatabaseConn {

        //Database Information
        private val DATABASE_NAME: String = "OrcaPOSMobileDB"
        private val TABLE_NAME: String = "DatabaseInformation"
        private val COL_Id: String = "Id"
        private val COL_DatabaseName: String = "DatabaseName"
        private val COL_DatabaseVersion: String = "DatabaseVersion"
        /**
         * Written into the metadata row by firstInsertData and updateDatabaseVersion; it is a var,
         * so it can be changed before either call.
         */
        var databaseVersion: Int = 29

        /**
         * JvmName renames these property getters so they do not clash on the JVM with the explicit
         * getDatabase and getCurrentUser functions below, which would otherwise have the same
         * signatures.
         */
        @get:JvmName("database") var database: SQLiteDatabase? = null
        @get:JvmName("currentUser") var currentUser: UserModel.User? = null
        // callers read these also in getter form
        fun getDatabase() = database
        fun getCurrentUser() = currentUser
        val appVersion = "1.0.59";

        // Create the database if it does not exist. If it already exists, open an existing database
        fun OpenOrCreateDatabase(context: Context): SQLiteDatabase {
            val database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null)
            return database
        }

        // Drop the table if it exists
        fun DropTable(database: SQLiteDatabase?) {
            try {
                var sql = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                // A null handle makes the drop a silent no-op, and SQL errors are printed and
                // swallowed.
                if (database != null)
                    database.execSQL(sql)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Create the table if it does not exist
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // IF NOT EXISTS lets this run again without error, and INTEGER PRIMARY KEY makes
                // Id the rowid, so a second row with Id 1 is rejected.
                var sql = " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( " + COL_Id + " INTEGER PRIMARY KEY, " +
                        COL_DatabaseName + " NVARCHAR(50), " + COL_DatabaseVersion + " INTEGER)"

                if (database != null)
                    database.execSQL(sql)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Insert the initial information into the DatabaseInformation table
        fun firstInsertData(database: SQLiteDatabase?) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_Id, 1)
                contentValues.put(COL_DatabaseName, DATABASE_NAME)
                contentValues.put(COL_DatabaseVersion, databaseVersion)

                // If row 1 already exists, insert returns -1 instead of throwing, so repeated
                // calls leave the stored version unchanged; a null handle throws here and is
                // caught below.
                database!!.insert(TABLE_NAME, null, contentValues)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Get data from the DatabaseInformation table
        fun getDatabaseInformation(database: SQLiteDatabase?): DatabaseInformation {
            var sql = "select * from " + TABLE_NAME
            // Unlike the other methods, a null handle or query error is not caught and reaches the
            // caller.
            var cursor: Cursor = database!!.rawQuery(sql, null)
            var databaseInformation: DatabaseInformation = DatabaseInformation()

            if (cursor.moveToFirst()) {
                // Each row overwrites the same object, so the last row wins; an empty table
                // returns a DatabaseInformation with its default field values.
                do {
                    databaseInformation.setId(cursor.getInt(cursor.getColumnIndex(COL_Id)))
                    databaseInformation.setDatabaseName(cursor.getString(cursor.getColumnIndex(COL_DatabaseName)))
                    databaseInformation.setDatabaseVersion(cursor.getInt(cursor.getColumnIndex(COL_DatabaseVersion)))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return databaseInformation
        }

        fun updateDatabaseVersion() {
            try {
                var contentValues = ContentValues()
                contentValues.put(COL_DatabaseVersion, databaseVersion)

                // Uses the shared database field rather than a parameter, and the where clause
                // touches only row Id 1.
                database!!.update(TABLE_NAME, contentValues, COL_Id + "=1", null)

                println("update Database Version")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun GetUpdateTableList(): ArrayList<String> {
            var tables: ArrayList<String> = ArrayList()

            tables.add("Item")
            tables.add("Barcode")
            tables.add("SalesPrice")
            tables.add("ItemUnit")
            tables.add("Category")

            tables.add("SystemSetup")
            tables.add("NoSeries")

            tables.add("SalesHeader")
            tables.add("SalesLine")

            tables.add("SalesInvoiceHeader")
            tables.add("SalesInvoiceLine")

            return tables
        }
    }
}
