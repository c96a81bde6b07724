/*
 * Keeps balance history records in an eleven-column SQLite buffer table and turns rows into
 * BalanceHistory objects and back. TableCreate and DropTable manage the table itself, insertData
 * writes a list of records in one transaction, and readData reads every row back. FullAlterTable
 * rebuilds the table in place. It creates a copy with the current layout, reads the old rows
 * through readDataForUpgradeTable, which fills only the columns the old table has, inserts them,
 * and then swaps the copy in for the old table. Callers pass in the database and own opening and
 * closing it.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel.BalanceHistory

class BufferBalanceHistoryDatabaseController {

    /**
     * Every member lives on the companion, so callers use the class name directly, for example
     * BufferBalanceHistoryDatabaseController.insertData(list, db).
     */
    companion object DatabaseController {


        /**
         * These names are shared by the create, rebuild, read and insert code. The positional
         * INSERT statements depend on the column order declared below matching bind indexes 1 to
         * 11.
         */
        private const val TABLE_NAME = "Buffer_BalanceHistory"
        private const val COL_EntryNo = "EntryNo"
        private const val COL_CustomerNo = "CustomerNo"
        private const val COL_DocumentAmount = "DocumentAmount"
        private const val COL_DocumentDate = "DocumentDate"
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_DocumentType = "DocumentType"
        private const val COL_PaymentType = "PaymentType"
        private const val COL_RemainingAmount = "RemainingAmount"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_CanceledPaymentNo = "CanceledPaymentNo"
        private const val COL_PrintPaymentReceipt = "PrintPaymentReceipt"

        /**
         * Makes the table only if it is missing. A null database makes the call do nothing, and
         * SQL errors are printed and swallowed, so the caller gets no sign of failure.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // SQLite maps the declared types by affinity, so NVARCHAR columns hold TEXT and
                // FLOAT columns hold REAL. EntryNo as INTEGER PRIMARY KEY becomes the rowid alias,
                // which gives each row a unique key.
                val sql= ("CREATE TABLE IF NOT EXISTS "+ TABLE_NAME + " (" +
                        COL_EntryNo + " INTEGER PRIMARY KEY," +
                        COL_CustomerNo + " NVARCHAR ," +
                        COL_DocumentAmount + " FLOAT," +
                        COL_DocumentDate + "  DATETIME," +
                        COL_DocumentNo + " NVARCHAR," +
                        COL_DocumentType + " NVARCHAR," +
                        COL_PaymentType + "  NVARCHAR," +
                        COL_RemainingAmount + " FLOAT," +
                        COL_SalesPersonCode + " NVARCHAR," +
                        COL_CanceledPaymentNo + " NVARCHAR," +
                        COL_PrintPaymentReceipt + " NVARCHAR)")
                database?.execSQL(sql)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        /**
         * Removes the table together with all its rows, with the same handling of null and errors
         * as TableCreate.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val sql= "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(sql)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The database must not be null, because the !! throws before any transaction starts.
         * Every later step runs inside one transaction so the swap is all or nothing.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            // Foreign key checks stay off while the table is rebuilt
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            // The copy is created inside the transaction, so a rollback removes it as well.
            // Because of IF NOT EXISTS, a New_ table already left in the database would be reused
            // as it is.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS ${"New_$TABLE_NAME"} ("+
                        COL_EntryNo + " INTEGER PRIMARY KEY,"+
                        COL_CustomerNo + " NVARCHAR ,"+
                        COL_DocumentAmount + " FLOAT,"+
                        COL_DocumentDate + "  DATETIME,"+
                        COL_DocumentNo + " NVARCHAR,"+
                        COL_DocumentType + " NVARCHAR,"+
                        COL_PaymentType + "  NVARCHAR,"+
                        COL_RemainingAmount + " FLOAT,"+
                        COL_SalesPersonCode + " NVARCHAR,"+
                        COL_CanceledPaymentNo + " NVARCHAR,"+
                        COL_PrintPaymentReceipt + " NVARCHAR)"
            )

            // The old rows have to be read now, while the old table still exists, because it is
            // dropped further down.
            val allData = readDataForUpgradeTable(database)

            val statement = database.compileStatement("INSERT INTO ${"New_$TABLE_NAME"} VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            try {
                for (insertData in allData) {
                    statement?.clearBindings()
                    // A null entryNo, documentAmount or remainingAmount makes the !! throw. The
                    // catch below prints the error, and the transaction ends without being marked
                    // successful, so the old table stays as it was.
                    statement?.bindDouble(1, insertData?.entryNo!!.toDouble())
                    statement?.bindString(2, insertData?.customerNo ?: "")
                    statement?.bindDouble(3, insertData?.documentAmount!!)
                    statement?.bindString(4, insertData?.documentDate ?: "")
                    statement?.bindString(5, insertData?.documentNo ?: "")
                    statement?.bindString(6, insertData?.documentType ?: "")
                    statement?.bindString(7, insertData?.paymentType ?: "")
                    statement?.bindDouble(8, insertData?.remainingAmount!!)
                    statement?.bindString(9, insertData?.salesPersonCode ?: "")
                    statement?.bindString(10,  insertData?.canceledPaymentNo  ?: "")
                    // The flag is stored as text, "true" or "false", which the readers turn back
                    // into a Boolean with toBoolean().
                    statement?.bindString(11,insertData?.printPaymentReceipt.toString())
                    statement?.executeInsert()
                }
                // The drop and the rename share the transaction with the inserts. Either the table
                // ends up with the new layout and every copied row, or nothing is committed.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                database.execSQL("ALTER TABLE ${"New_$TABLE_NAME"} RENAME TO $TABLE_NAME")
                // This step is reached only after every insert, the drop and the rename have
                // succeeded. endTransaction in finally then commits the work, and without this
                // call it rolls the work back.
                database.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                statement.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * The annotation silences the lint warning that getColumnIndex can return -1. In this
         * reader each lookup is guarded by a check of the column list.
         */
        @SuppressLint("Range")
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<BalanceHistory?> {

            val columns: MutableList<String> = ArrayList()

            // Query the column names of this table
            val query = "PRAGMA table_info($TABLE_NAME)"
            val cursor1 = database!!.rawQuery(query, null)!!
            if (cursor1.moveToFirst()) {
                do {
                    columns.add(cursor1.getString(cursor1.getColumnIndex("name")))
                } while (cursor1.moveToNext())
            }
            cursor1.close()

            val returnValue = ArrayList<BalanceHistory?>()
            val selectQuery = "select * from $TABLE_NAME"
            val cursor = database.rawQuery(selectQuery, null)!!
            if (cursor.moveToFirst()) {

                do {
                    val balanceHistory = BalanceHistory()
                    if(columns.contains(COL_EntryNo))  balanceHistory.entryNo = cursor.getInt(cursor.getColumnIndex(COL_EntryNo))
                    if(columns.contains(COL_CustomerNo))  balanceHistory.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                    if(columns.contains(COL_DocumentAmount))  balanceHistory.documentAmount = cursor.getDouble(cursor.getColumnIndex(COL_DocumentAmount))
                    if(columns.contains(COL_DocumentDate)) balanceHistory.documentDate = cursor.getString(cursor.getColumnIndex(COL_DocumentDate))
                    if(columns.contains(COL_DocumentNo))  balanceHistory.documentNo = cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                    if(columns.contains(COL_DocumentType))  balanceHistory.documentType = cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                    if(columns.contains(COL_PaymentType))    balanceHistory.paymentType = cursor.getString(cursor.getColumnIndex(COL_PaymentType))
                    if(columns.contains(COL_RemainingAmount))    balanceHistory.remainingAmount = cursor.getDouble(cursor.getColumnIndex(COL_RemainingAmount))
                    if(columns.contains(COL_SalesPersonCode))    balanceHistory.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    if(columns.contains(COL_CanceledPaymentNo))    balanceHistory.canceledPaymentNo = cursor.getString(cursor.getColumnIndex(COL_CanceledPaymentNo))
                    // toBoolean() gives true only for "true" in any letter case. Any other text,
                    // including a null value, gives false.
                    if(columns.contains(COL_PrintPaymentReceipt))    balanceHistory.printPaymentReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintPaymentReceipt)).toBoolean()
                    returnValue.add(balanceHistory)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return returnValue
        }

        /**
         * This reader assumes the table already has all eleven current columns. When an older
         * layout may be present, use readDataForUpgradeTable instead.
         */
        @SuppressLint("Range")
        fun readData(database: SQLiteDatabase?): ArrayList<BalanceHistory?> {

            val returnValue = ArrayList<BalanceHistory?>()

            val selectQuery = "select * from $TABLE_NAME"
            val cursor = database!!.rawQuery(selectQuery, null)!!

            // An empty table makes moveToFirst return false, so an empty list is returned.
            if (cursor.moveToFirst()) {

                do {
                    val balanceHistory = BalanceHistory()
                    balanceHistory.entryNo = cursor.getInt(cursor.getColumnIndex(COL_EntryNo))
                    balanceHistory.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                    balanceHistory.documentAmount = cursor.getDouble(cursor.getColumnIndex(COL_DocumentAmount))
                    balanceHistory.documentDate = cursor.getString(cursor.getColumnIndex(COL_DocumentDate))
                    balanceHistory.documentNo = cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                    balanceHistory.documentType = cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                    balanceHistory.paymentType = cursor.getString(cursor.getColumnIndex(COL_PaymentType))
                    balanceHistory.remainingAmount = cursor.getDouble(cursor.getColumnIndex(COL_RemainingAmount))
                    balanceHistory.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    balanceHistory.canceledPaymentNo = cursor.getString(cursor.getColumnIndex(COL_CanceledPaymentNo))
                    balanceHistory.printPaymentReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintPaymentReceipt)).toBoolean()
                    returnValue.add(balanceHistory)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return returnValue
        }

        /**
         * Returns true only when every record has been inserted and the transaction is marked
         * successful. Any exception, such as a null list hitting the !! or a duplicate EntryNo
         * breaking the primary key, is printed and gives false, and the whole batch rolls back.
         * With a null database every call is skipped and true is still returned.
         */
        fun insertData(balanceHistoryList: List<BalanceHistory>?, database: SQLiteDatabase?): Boolean {

            var statement: SQLiteStatement? = null
            statement = database?.compileStatement("INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            database?.beginTransaction()

            try {
                for (balanceHistory in balanceHistoryList!!) {
                    statement?.clearBindings()
                    statement?.bindDouble(1, balanceHistory.entryNo.toDouble())
                    statement?.bindString(2, balanceHistory.customerNo ?: "")
                    statement?.bindDouble(3, balanceHistory.documentAmount)
                    statement?.bindString(4, balanceHistory.documentDate ?: "")
                    statement?.bindString(5, balanceHistory.documentNo ?: "")
                    statement?.bindString(6, balanceHistory.documentType ?: "")
                    statement?.bindString(7, balanceHistory.paymentType ?: "")
                    statement?.bindDouble(8, balanceHistory.remainingAmount)
                    statement?.bindString(9, balanceHistory.salesPersonCode ?: "")
                    statement?.bindString(10, balanceHistory.canceledPaymentNo ?: "")
                    statement?.bindString(11, balanceHistory.printPaymentReceipt.toString())
                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The finally block still runs before the value reaches the caller. It closes the
                // statement, and endTransaction commits the batch.
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                statement?.close()
                database?.endTransaction()
            }
            return false
        }

        /**
         * Passing a null where clause deletes every row but keeps the table. A null database makes
         * the !! throw.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }

    }
}
