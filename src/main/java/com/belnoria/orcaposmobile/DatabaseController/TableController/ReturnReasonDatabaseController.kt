/*
 * Keeps the ReturnReason SQLite table of return reason records in step with
 * ReturnReasonModel.ReturnReason objects. A static companion creates or drops the table,
 * bulk-replaces its rows from a list, reads all rows or one row by code, and clears it.
 * FullAlterTable rebuilds the table under the current schema. It copies the old rows, read through
 * readDataForUpgradeTable (which reads only columns that exist), into a new table that is then
 * renamed. All inserts are positional, so the column order in the CREATE statements must match the
 * bind indexes 1 to 6.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.ReturnReasonModel

class ReturnReasonDatabaseController {
    companion object DatabaseController {
        /**
         * The two CREATE statements list these columns in this order, and the positional INSERTs
         * bind Code to index 1 through StockOutCode to index 6.
         */
        private val TABLE_NAME = "ReturnReason"
        private val COL_Code = "Code"
        private val COL_Description = "Description"
        private val COL_BridgeNo = "BridgeNo"
        private val COL_TimeStamp = "TimeStamp"
        private val COL_StockIn = "StockIn"
        private val COL_StockOutCode = "StockOutCode"


        /**
         * Creates the table only if it is missing, so calling it again leaves existing rows alone.
         * A null database does nothing, and SQL errors are printed, not thrown.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                val TABLE_CREATE = ("CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
                        + "$COL_Code NVARCHAR PRIMARY KEY,"
                        + "$COL_Description NVARCHAR,"
                        + "$COL_BridgeNo NVARCHAR,"
                        + "$COL_TimeStamp  NVARCHAR,"
                        + "$COL_StockIn  NVARCHAR,"
                        + "$COL_StockOutCode  NVARCHAR )")
                database?.execSQL(TABLE_CREATE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Removes the table and its rows. As in TableCreate, a null database is skipped and errors
         * are only printed.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val TABLE_CREATE = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(TABLE_CREATE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table with the current column set while keeping its rows, for when an
         * existing table may lack some columns. It requires a non-null database.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            // Android refuses to change the foreign key setting while a transaction is open, so
            // this call comes before beginTransaction.
            database!!.setForeignKeyConstraintsEnabled(false);
            database!!.beginTransaction(); // Starting Transaction.
            val CREATE_TABLE_NEW =
                "CREATE TABLE IF NOT EXISTS New_ReturnReason (" + "$COL_Code NVARCHAR PRIMARY KEY,"+
                        "$COL_Description NVARCHAR,"+
                        "$COL_BridgeNo NVARCHAR,"+
                        "$COL_TimeStamp  NVARCHAR,"+
                        "$COL_StockIn  NVARCHAR,"+
                        "$COL_StockOutCode  NVARCHAR )"
            database?.execSQL(CREATE_TABLE_NEW)// Creating new table with same structure.
            // Rows are read from the old table after the new one exists. If the old table is
            // missing, the list is empty and the rename still leaves an empty ReturnReason table.
            val productModelArrayList = readDataForUpgradeTable(database)//backup data
            val DELETE_COPY_TABLE = "INSERT INTO New_ReturnReason VALUES(?,?,?,?,?,?)"; //copy old data to new table
            val DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME "
            val RENAME_TABLE_QUERY = "ALTER TABLE New_ReturnReason RENAME TO $TABLE_NAME"
            val stmt: SQLiteStatement?
            stmt = database!!.compileStatement(DELETE_COPY_TABLE)
            try {
                for (returnReason in productModelArrayList) {
                    stmt?.clearBindings()
                    // Null fields become empty strings here, while insertData leaves them NULL. A
                    // null stockin is written as the text null, which the readers later turn into
                    // false.
                    stmt?.bindString(1, returnReason?.code ?: "")
                    stmt?.bindString(2, returnReason?.description ?: "")
                    stmt?.bindString(3, returnReason?.bridgeNo ?: "")
                    stmt?.bindString(4, returnReason?.timeStamp ?: "")
                    stmt?.bindString(5, returnReason?.stockin.toString())
                    stmt?.bindString(6, returnReason?.stockOutCode ?: "")
                    stmt?.executeInsert()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stmt?.close()
                database!!.execSQL(DROP_TABLE) //drop old table
                database!!.execSQL(RENAME_TABLE_QUERY) //rename new table to old table name
                database!!.setTransactionSuccessful()
                database!!.endTransaction()
                database!!.setForeignKeyConstraintsEnabled(false);
            }
        }

        fun readDataForUpgradeTable(db: SQLiteDatabase?): ArrayList<ReturnReasonModel.ReturnReason?> {
            val columnNamesList = ArrayList<String>()
            val SELECT_TABLE_QUERY = "PRAGMA table_info($TABLE_NAME)"
            val database = db!!
            val cursor = database.rawQuery(SELECT_TABLE_QUERY, null)
            if (cursor.moveToFirst()) {
                do {
                    val key = cursor.getString(cursor.getColumnIndex("name"))
                    columnNamesList.add(key)
                } while (cursor.moveToNext())
            }
            cursor.close()
            if (columnNamesList.isEmpty()) return ArrayList()
            val returnReasonList = ArrayList<ReturnReasonModel.ReturnReason?>()
            val SELECT_ALL_QUERY = "select * from $TABLE_NAME"
            val cursorData = database.rawQuery(SELECT_ALL_QUERY, null)
            if (cursorData.moveToFirst()) {
                do {
                    val returnReason = ReturnReasonModel.ReturnReason()
                    if (columnNamesList.contains(COL_Code)) {
                        returnReason.code = cursorData.getString(cursorData.getColumnIndex(COL_Code))
                    }
                    if (columnNamesList.contains(COL_Description)) {
                        returnReason.description = cursorData.getString(cursorData.getColumnIndex(COL_Description))
                    }
                    if (columnNamesList.contains(COL_BridgeNo)) {
                        returnReason.bridgeNo = cursorData.getString(cursorData.getColumnIndex(COL_BridgeNo))
                    }
                    if (columnNamesList.contains(COL_TimeStamp)) {
                        returnReason.timeStamp = cursorData.getString(cursorData.getColumnIndex(COL_TimeStamp))
                    }
                    if (columnNamesList.contains(COL_StockIn)) {
                        // The stored text true maps to true. Any other text, including the string
                        // null written for a missing value, maps to false.
                        returnReason.stockin = cursorData.getString(cursorData.getColumnIndex(COL_StockIn)).toBoolean()
                    }
                    if (columnNamesList.contains(COL_StockOutCode)) {
                        returnReason.stockOutCode = cursorData.getString(cursorData.getColumnIndex(COL_StockOutCode))
                    }

                    returnReasonList.add(returnReason)
                } while (cursorData.moveToNext())
            }
            cursorData.close()
            return returnReasonList
        }

        /**
         * Maps every row to a model and expects all six columns. Any exception is swallowed and
         * the rows collected so far are returned, so a missing table gives an empty list.
         */
        fun readData(db: SQLiteDatabase?): java.util.ArrayList<ReturnReasonModel.ReturnReason> {
            val returnReason_list: java.util.ArrayList<ReturnReasonModel.ReturnReason> = java.util.ArrayList()
            try {
                val query = "select * from $TABLE_NAME"
                val database = db!!
                val cursor: Cursor = database.rawQuery(query, null)
                if (cursor.moveToFirst()) {
                    do {
                        val returnReasonData = ReturnReasonModel.ReturnReason()
                        returnReasonData.code = cursor.getString(cursor.getColumnIndex(COL_Code))
                        returnReasonData.description = cursor.getString(cursor.getColumnIndex(COL_Description))
                        returnReasonData.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        returnReasonData.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        returnReasonData.stockin = cursor.getString(cursor.getColumnIndex(COL_StockIn)).toBoolean()
                        returnReasonData.stockOutCode = cursor.getString(cursor.getColumnIndex(COL_StockOutCode))
                        returnReason_list.add(returnReasonData)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return returnReason_list
        }
        /**
         * Looks up one row by its primary key using a bound argument. At most one row matches.
         * With no match, or on any swallowed exception, a new default model is returned rather
         * than null, so callers must check its fields.
         */
        fun getReturnReason(db: SQLiteDatabase?, code: String): ReturnReasonModel.ReturnReason {
            var returnReasonData:ReturnReasonModel.ReturnReason = ReturnReasonModel.ReturnReason()

            try {
                val query = "select * from $TABLE_NAME where $COL_Code=?"
                val database = db!!
                val cursor: Cursor = database.rawQuery(query, arrayOf(code))
                if (cursor.moveToFirst()) {
                    do {
                        returnReasonData.code = cursor.getString(cursor.getColumnIndex(COL_Code))
                        returnReasonData.description = cursor.getString(cursor.getColumnIndex(COL_Description))
                        returnReasonData.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        returnReasonData.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        returnReasonData.stockin = cursor.getString(cursor.getColumnIndex(COL_StockIn)).toBoolean()
                        returnReasonData.stockOutCode = cursor.getString(cursor.getColumnIndex(COL_StockOutCode))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return returnReasonData
        }

        /**
         * Replaces the whole table with data_list inside one transaction: delete all rows, then
         * insert each record. If anything throws, the method returns false and the transaction
         * rolls back, so the earlier rows stay. Causes include a null db, a null list, or two
         * records with the same code hitting the primary key.
         */
        fun insertData(
            data_list: List<ReturnReasonModel.ReturnReason?>?,
            db: SQLiteDatabase?
        ): Boolean {
            val stmt: SQLiteStatement?
            val NORMALIZE_SQL = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?)"
            stmt = db?.compileStatement(NORMALIZE_SQL)
            db?.beginTransaction()
            return try {
                db!!.delete(TABLE_NAME, null, null)
                for (recorddata in data_list!!) {
                    // clearBindings resets every index to NULL. A null field skipped by let is
                    // therefore stored as NULL rather than carrying over the previous record's
                    // value.
                    stmt?.clearBindings()
                    recorddata?.code?.let { stmt?.bindString(1, it) }
                    recorddata?.description?.let { stmt?.bindString(2, it) }
                    recorddata?.bridgeNo?.let { stmt?.bindString(3, it) }
                    recorddata?.timeStamp?.let { stmt?.bindString(4, it) }
                    // stockin is always bound as text: true, false, or null when absent.
                    stmt?.bindString(5, recorddata?.stockin.toString())
                    recorddata?.stockOutCode?.let { stmt?.bindString(6, it) }
                    stmt?.executeInsert()
                }
                // Only this call makes endTransaction commit; without it the delete and the
                // inserts are undone.
                db?.setTransactionSuccessful()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            } finally {
                stmt?.close()
                db?.endTransaction()
            }
        }


        /**
         * Deletes all rows but keeps the table, and does so outside any transaction. A null
         * database throws.
         */
        fun deleteAllData(dbwritable: SQLiteDatabase?) {
            dbwritable!!.delete(TABLE_NAME, null, null)
        }
    }

}
