/*
 * Keeps a local SQLite table of return reasons, stored as six text columns, and maps its rows to
 * and from ReturnReasonModel.ReturnReason objects. TableCreate and DropTable set up or remove the
 * table, readData and insertData move whole lists in and out, and deleteAllData empties it.
 * FullAlterTable upgrades an existing table in place: readDataForUpgradeTable reads whichever
 * columns the old table actually has, the rows are copied into a freshly built table, and that
 * table then takes the old name. Both insert paths bind values by position, so the column order in
 * the CREATE statements must match the binding order.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.belnoria.orcaposmobile.Models.ReturnReasonModel

class BufferReturnReasonDatabaseController {
    /**
     * Everything lives in this companion object, so callers use the class name and no instance
     * holds state; each method gets the open database from its caller.
     */
    companion object DatabaseController {
        private const val TABLE_NAME = "Buffer_ReturnReason"

        /**Begin - Columns*/
        private const val COL_Code = "Code"
        private const val COL_Description = "Description"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_StockIn = "StockIn"
        private const val COL_StockOutCode = "StockOutCode"
        /**End - Columns*/

        fun TableCreate(App_Database: SQLiteDatabase?): Unit {
            // Errors are printed and swallowed, so the caller gets no sign that the table was not
            // created.
            try {
                // The six columns are declared in the order that the positional
                // VALUES(?,?,?,?,?,?) inserts bind them; StockIn holds a boolean as the text
                // "true" or "false".
                val StrQuery = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                        + COL_Code + " NVARCHAR PRIMARY KEY,"
                        + COL_Description + " NVARCHAR,"
                        + COL_BridgeNo + " NVARCHAR,"
                        + COL_TimeStamp + "  NVARCHAR,"
                        + COL_StockIn + "  NVARCHAR,"
                        + COL_StockOutCode + "  NVARCHAR )")
                App_Database?.execSQL(StrQuery)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun DropTable(App_Database: SQLiteDatabase?) {
            try {
                // IF EXISTS makes this a no-op when the table is absent rather than an error.
                val StrQuery = "DROP TABLE IF EXISTS $TABLE_NAME "
                App_Database?.execSQL(StrQuery)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table to the current column set while keeping its rows, which matters when
         * an older table lacks some of the six columns.
         */
        fun FullAlterTable(App_Database: SQLiteDatabase?) {
            // Android refuses to change the foreign key setting while a transaction is open, so it
            // is changed here before beginTransaction.
            App_Database!!.setForeignKeyConstraintsEnabled(false)
            App_Database.beginTransaction()
            //Create new table
            App_Database.execSQL("CREATE TABLE IF NOT EXISTS New_Buffer_ReturnReason ("
                    + COL_Code + " NVARCHAR PRIMARY KEY,"
                    + COL_Description + " NVARCHAR,"
                    + COL_BridgeNo + " NVARCHAR,"
                    + COL_TimeStamp + "  NVARCHAR,"
                    + COL_StockIn + "  NVARCHAR,"
                    + COL_StockOutCode + "  NVARCHAR )")

            //ReadExiting Table Details
            val Temp_List = readDataForUpgradeTable(App_Database)
            // Targets the temporary table with six positional values in the same order as its
            // CREATE statement.
            val sqlInsert = "INSERT INTO " + "New_Buffer_ReturnReason" + " VALUES(?,?,?,?,?,?)"
            val insertStatement: SQLiteStatement? = App_Database.compileStatement(sqlInsert)
            try {
                //StartInsert
                for (ReturnReason in Temp_List) {
                    insertStatement?.clearBindings()
                    // Null text fields become empty strings; stockin is written as "true" or
                    // "false", which readData turns back into a boolean.
                    insertStatement?.bindString(1, (ReturnReason.code ?: ""))
                    insertStatement?.bindString(2, (ReturnReason.description ?: ""))
                    insertStatement?.bindString(3, (ReturnReason.bridgeNo ?: ""))
                    insertStatement?.bindString(4, (ReturnReason.timeStamp ?: ""))
                    insertStatement?.bindString(5, ReturnReason.stockin.toString())
                    insertStatement?.bindString(6, ReturnReason.stockOutCode)
                    // Executing the instructions of the Sql Statement
                    insertStatement?.executeInsert()
                }
            } catch (e: Exception) {
                // An exception part way through the copy is only printed, and the finally block
                // still runs.
                e.printStackTrace()
            } finally {
                //Finally Statement For Insert
                insertStatement?.close()
                // The finally block commits in every case, so whatever rows reached
                // New_Buffer_ReturnReason replace the old table under TABLE_NAME, and the drop and
                // rename share the same transaction.
                val StrQuery = "DROP TABLE IF EXISTS $TABLE_NAME "
                App_Database.execSQL(StrQuery)
                App_Database.execSQL("ALTER TABLE New_Buffer_ReturnReason RENAME TO $TABLE_NAME")
                App_Database.setTransactionSuccessful()
                App_Database.endTransaction()
                App_Database.setForeignKeyConstraintsEnabled(false)
            }
        }

        fun readDataForUpgradeTable(App_Database: SQLiteDatabase?): ArrayList<ReturnReasonModel.ReturnReason> {
            val ExistTabelColumns: ArrayList<String> = ArrayList()

            val mCursor_Columns: Cursor = App_Database!!.rawQuery(("PRAGMA table_info($TABLE_NAME)"), null)
            if (mCursor_Columns.moveToFirst()) {
                do {
                    ExistTabelColumns.add(mCursor_Columns.getString(mCursor_Columns.getColumnIndex("name")))
                } while (mCursor_Columns.moveToNext())
            }
            mCursor_Columns.close()

            val Query = ("select * from " + TABLE_NAME)
            val ReasonList = ArrayList<ReturnReasonModel.ReturnReason>()
            val mCursor: Cursor = App_Database.rawQuery(Query, null)
            if (mCursor.moveToFirst()) {
                do {
                    val ReturnReason = ReturnReasonModel.ReturnReason()
                    // A missing column leaves the model's default for that field; for example, an
                    // old table without StockOutCode yields objects whose stockOutCode is whatever
                    // ReturnReason() sets.
                    if(ExistTabelColumns.contains(COL_Code)){
                        ReturnReason.code = mCursor.getString(mCursor.getColumnIndex(COL_Code))
                    }
                    if(ExistTabelColumns.contains(COL_Description)){
                        ReturnReason.description = mCursor.getString(mCursor.getColumnIndex(COL_Description))
                    }
                    if(ExistTabelColumns.contains(COL_BridgeNo)){
                        ReturnReason.bridgeNo = mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo))
                    }
                    if(ExistTabelColumns.contains(COL_TimeStamp)){
                        ReturnReason.timeStamp = mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp))
                    }
                    if(ExistTabelColumns.contains(COL_StockIn)){
                        // String.toBoolean gives true only for "true" in any letter case and false
                        // for any other text.
                        ReturnReason.stockin = mCursor.getString(mCursor.getColumnIndex(COL_StockIn)).toBoolean()
                    }
                    if(ExistTabelColumns.contains(COL_StockOutCode)){
                        ReturnReason.stockOutCode = mCursor.getString(mCursor.getColumnIndex(COL_StockOutCode))
                    }

                    ReasonList.add(ReturnReason)
                } while (mCursor.moveToNext())
            }
            mCursor.close()

            return ReasonList
        }

        /**
         * Unlike readDataForUpgradeTable, this method expects all six columns to exist, so it
         * relies on the table being created or upgraded to the current schema first.
         */
        fun readData(App_Database: SQLiteDatabase?): ArrayList<ReturnReasonModel.ReturnReason> {
            val Query = ("select * from " + TABLE_NAME)
            val ReasonList = ArrayList<ReturnReasonModel.ReturnReason>()
            val mCursor: Cursor = App_Database!!.rawQuery(Query, null)
            if (mCursor.moveToFirst()) {
                do {
                    val ReturnReason = ReturnReasonModel.ReturnReason()
                    ReturnReason.code = mCursor.getString(mCursor.getColumnIndex(COL_Code))
                    ReturnReason.description = mCursor.getString(mCursor.getColumnIndex(COL_Description))
                    ReturnReason.bridgeNo = mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo))
                    ReturnReason.timeStamp = mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp))
                    ReturnReason.stockin = mCursor.getString(mCursor.getColumnIndex(COL_StockIn)).toBoolean()
                    ReturnReason.stockOutCode = mCursor.getString(mCursor.getColumnIndex(COL_StockOutCode))

                    ReasonList.add(ReturnReason)
                } while (mCursor.moveToNext())
            }
            mCursor.close()

            return ReasonList
        }

        /**
         * Inserts the whole list in one transaction and returns true only when every row went in;
         * any exception skips setTransactionSuccessful, so endTransaction rolls back the whole
         * batch and the method returns false.
         */
        fun insertData(
            ReturnReason_List: List<ReturnReasonModel.ReturnReason>?,
            App_Database: SQLiteDatabase?
        ): Boolean {

            val sqlInsert = "INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,?,?)"
            val insertStatement: SQLiteStatement? = App_Database?.compileStatement(sqlInsert)
            App_Database?.beginTransaction()
            try {
                //StartInsert
                for (ReturnReason in ReturnReason_List!!) {
                    insertStatement?.clearBindings()
                    insertStatement?.bindString(1, ReturnReason.code ?: "")
                    insertStatement?.bindString(2, ReturnReason.description ?: "")
                    insertStatement?.bindString(3, ReturnReason.bridgeNo ?: "")
                    insertStatement?.bindString(4, ReturnReason.timeStamp ?: "")
                    insertStatement?.bindString(5, ReturnReason.stockin.toString())
                    insertStatement?.bindString(6, ReturnReason.stockOutCode)

                    // Executing the instructions of the Sql Statement
                    insertStatement?.executeInsert()
                }
                App_Database?.setTransactionSuccessful()
                // Returning inside try still runs the finally block, which closes the statement
                // and commits the transaction that was marked successful.
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                insertStatement?.close()
                App_Database?.endTransaction()
            }
            return false
        }

        fun deleteAllData(App_Database: SQLiteDatabase?) {
            // A null where clause deletes every row but keeps the table and its schema.
            App_Database!!.delete(TABLE_NAME, null, null)
        }
    }
}
