/*
 * Stores customer balance and payment entries in one SQLite table, keyed by entry number, and maps
 * each row to and from a BalanceHistory object. All functions live in the companion object, so
 * callers reach them through the class name and pass in an open database; no state is kept between
 * calls. The table is created with TableCreate, and FullAlterTable rebuilds it in place when the
 * schema changes, copying rows read by readDataForUpgradeTable. Bulk and single inserts use a
 * compiled statement with eleven positional values, in the same order as the CREATE TABLE columns.
 * Reads, lookups and updates select rows by customer number or document number.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.belnoria.orcaposmobile.Models.BalanceHistoryModel.BalanceHistory

class BalanceHistoryDatabaseController {
    companion object DatabaseController {

        /**
         * Every query, update and delete below builds its SQL from this name and the column names
         * that follow, so renaming one here renames it everywhere in this object.
         */
        private val TABLE_NAME = "BalanceHistory"

        private val COL_CustomerNo = "CustomerNo"
        private val COL_DocumentAmount = "DocumentAmount"
        private val COL_DocumentDate = "DocumentDate"
        private val COL_DocumentNo = "DocumentNo"
        private val COL_DocumentType = "DocumentType"
        private val COL_EntryNo = "EntryNo"
        private val COL_PaymentType = "PaymentType"
        private val COL_RemainingAmount = "RemainingAmount"
        private val COL_SalesPersonCode = "SalesPersonCode"
        private val COL_CanceledPaymentNo = "CanceledPaymentNo"
        private val COL_PrintPaymentReceipt = "PrintPaymentReceipt"


        /**
         * Builds the schema from the column constants; IF NOT EXISTS makes repeated calls
         * harmless. A null database does nothing, and any SQL error is printed and swallowed, so
         * the caller cannot tell whether the table exists afterwards.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            val CREATE_TABLE ="CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("+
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
                    COL_PrintPaymentReceipt + " NVARCHAR" +
                    ")"
            try {
                database?.execSQL(CREATE_TABLE)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }
        /**
         * Removes the table and all its rows; IF EXISTS keeps a missing table from raising an
         * error, and other errors are printed and swallowed.
         */
        fun DropTable(database: SQLiteDatabase?){
            val DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
            try {
                database?.execSQL(DROP_TABLE)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }
        ////Update Table/////

        ///Use only for  upgrade table!
        fun FullAlterTable(database: SQLiteDatabase?){
            // The whole rebuild runs in one transaction: build New_BalanceHistory, copy the old
            // rows into it, drop the old table, then rename the new one. If any step fails,
            // setTransactionSuccessful is skipped and endTransaction rolls everything back,
            // leaving the old table as it was.
            database!!.setForeignKeyConstraintsEnabled(false)
            database!!.beginTransaction()
            try {

            // This column list must match the one in TableCreate, because the rebuilt table takes
            // the place of the one TableCreate makes.
            val CREATE_TEMPORARY_TABLE =("CREATE TABLE IF NOT EXISTS " + "New_"+TABLE_NAME + " ("
                    + COL_EntryNo + " INTEGER PRIMARY KEY,"
                    + COL_CustomerNo + " NVARCHAR ,"
                    + COL_DocumentAmount + " FLOAT,"
                    + COL_DocumentDate + "  DATETIME,"
                    + COL_DocumentNo + " NVARCHAR,"
                    + COL_DocumentType + " NVARCHAR,"
                    + COL_PaymentType + "  NVARCHAR,"
                    + COL_RemainingAmount + " FLOAT,"
                    + COL_SalesPersonCode + " NVARCHAR,"
                    + COL_CanceledPaymentNo + " NVARCHAR,"
                    + COL_PrintPaymentReceipt + " NVARCHAR" + ")")
            database!!.execSQL(CREATE_TEMPORARY_TABLE)

            // Reads the old table while its schema may still lack some columns;
            // readDataForUpgradeTable fills only the columns it finds.
            var arrayList = readDataForUpgradeTable(database)

            var sqliteStatement: SQLiteStatement
            // The eleven placeholders follow the column order of the CREATE statement above, so
            // the bind indexes below must follow that order too.
            sqliteStatement = database.compileStatement("INSERT INTO ".plus("New_"+TABLE_NAME).plus(" VALUES(?,?,?,?,?,?,?,?,?,?,?)"))

            try {
                // With no old rows the copy is skipped, but the drop and rename still run, leaving
                // an empty table with the new schema.
                if (arrayList != null && arrayList.isNotEmpty()) {
                    arrayList.forEach {
                        sqliteStatement.clearBindings()
                        sqliteStatement.bindDouble(1, it.entryNo.toDouble())
                        // Null strings are stored as empty strings here, because bindString does
                        // not accept null.
                        sqliteStatement.bindString(2, it.customerNo ?: "")
                        sqliteStatement.bindDouble(3, it.documentAmount)
                        sqliteStatement.bindString(4, it.documentDate ?: "")
                        sqliteStatement.bindString(5, it.documentNo ?: "")
                        sqliteStatement.bindString(6, it.documentType ?: "")
                        sqliteStatement.bindString(7, it.paymentType ?: "")
                        sqliteStatement.bindDouble(8, it.remainingAmount)
                        sqliteStatement.bindString(9, it.salesPersonCode ?: "")
                        sqliteStatement.bindString(10, it.canceledPaymentNo ?: "")
                        // The flag is stored as the text "true" or "false"; the readers turn it
                        // back into a Boolean with toBoolean().
                        sqliteStatement.bindString(11, it.printPaymentReceipt.toString())
                        sqliteStatement.executeInsert()
                    }
                }
                // The old table is dropped only after every row has been copied, so the rename
                // below can take its name.
                database!!.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + " ")

                var DML = "ALTER TABLE ".plus("New_"+TABLE_NAME).plus(" RENAME TO ").plus(TABLE_NAME)
                database!!.execSQL(DML)
                database!!.setTransactionSuccessful()
            }
            catch (e: Exception){
                // A failure here is only printed; the outer finally still ends the transaction,
                // which then rolls back.
                e.printStackTrace()
            }
            finally {
                // Closes the compiled statement on success and on failure, before the transaction
                // ends.
                sqliteStatement.close()
            }
            }
            finally {
                database!!.endTransaction()
                database!!.setForeignKeyConstraintsEnabled(false)
            }
        }

        ///Read data from table for upgrade table!
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<BalanceHistory> {
            val columns = ArrayList<String>()
            var cursor = database!!.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null)

            if (cursor!!.moveToFirst()) {
                do {
                    // Each row of table_info describes one column, and its "name" field holds the
                    // column name.
                    columns.add(cursor.getString(cursor.getColumnIndex("name")))
                }
                while (cursor.moveToNext())
            }
            cursor.close();

            var balanceHistoryList = ArrayList<BalanceHistory>()

            cursor = database!!.rawQuery("select * from $TABLE_NAME", null)
            if (cursor!!.moveToFirst()) {
                do {
                    val balanceHistory = BalanceHistory()
                    if (columns.contains(COL_EntryNo)) balanceHistory.entryNo = cursor.getInt(cursor.getColumnIndex(COL_EntryNo))
                    if (columns.contains(COL_CustomerNo)) balanceHistory.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                    if (columns.contains(COL_DocumentAmount)) balanceHistory.documentAmount = cursor.getDouble(cursor.getColumnIndex(COL_DocumentAmount))
                    if (columns.contains(COL_DocumentDate)) balanceHistory.documentDate = cursor.getString(cursor.getColumnIndex(COL_DocumentDate))
                    if (columns.contains(COL_DocumentNo)) balanceHistory.documentNo = cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                    if (columns.contains(COL_DocumentType)) balanceHistory.documentType = cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                    if (columns.contains(COL_PaymentType)) balanceHistory.paymentType = cursor.getString(cursor.getColumnIndex(COL_PaymentType))
                    if (columns.contains(COL_RemainingAmount)) balanceHistory.remainingAmount = cursor.getDouble(cursor.getColumnIndex(COL_RemainingAmount))
                    if (columns.contains(COL_SalesPersonCode)) balanceHistory.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    if (columns.contains(COL_CanceledPaymentNo)) balanceHistory.canceledPaymentNo = cursor.getString(cursor.getColumnIndex(COL_CanceledPaymentNo))
                    if (columns.contains(COL_PrintPaymentReceipt)) balanceHistory.printPaymentReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintPaymentReceipt))!!.toBoolean()
                    balanceHistoryList.add(balanceHistory)
                }
                while (cursor.moveToNext())
            }
            cursor.close()
            return balanceHistoryList
        }

        /**
         * Returns every row in table order. Any exception is printed, and the rows read so far are
         * returned, so an empty list can mean an empty table or a failed read.
         */
        fun readData(database: SQLiteDatabase?) :ArrayList<BalanceHistory>{
            val balanceHistoryList  = ArrayList<BalanceHistory>()
            try {
                val SELECT_TABLE="select * from " + TABLE_NAME
                val cursor = database!!.rawQuery(SELECT_TABLE,null)
                if (cursor!!.moveToFirst()){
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
                        // toBoolean() gives true only for the text "true" in any letter case;
                        // "false" or any other text gives false.
                        balanceHistory.printPaymentReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintPaymentReceipt))!!.toBoolean()
                        balanceHistoryList.add(balanceHistory)
                    }
                    while (cursor.moveToNext())
                }
                cursor.close()
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            return balanceHistoryList
        }

        /**
         * Returns one customer's entries, sorted by payment type in descending text order, then
         * newest entry number first inside each payment type. Errors are printed and give the rows
         * read so far.
         */
        fun getCustomerBalances(database: SQLiteDatabase?, customerNo: String?): ArrayList<BalanceHistory>{
            val balanceHistoryList  = ArrayList<BalanceHistory>()
            try {
                val SELECT_TABLE="select * from " + TABLE_NAME +
                        " where $COL_CustomerNo=? " +
                        "order by $COL_PaymentType desc," +
                        "$COL_EntryNo desc"

                // The string template turns a null customerNo into the text "null", so a null
                // matches only rows stored with that exact text.
                val cursor = database!!.rawQuery(SELECT_TABLE, arrayOf("$customerNo"))
                if (cursor!!.moveToFirst()){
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
                        balanceHistory.printPaymentReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintPaymentReceipt))!!.toBoolean()
                        balanceHistoryList.add(balanceHistory)
                    }
                    while (cursor.moveToNext())
                }
                cursor.close()
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            return balanceHistoryList
        }

        /**
         * Replaces staged rows in one transaction. It first deletes rows whose PaymentType is the
         * empty string (not NULL), then inserts every entry in the list. Any failure, such as an
         * entry number that already exists, breaks the PRIMARY KEY rule. Other failures include a
         * null list or a null string field, which bindString rejects. Each of these returns false
         * and rolls back the whole batch, including the delete. It returns true only after all
         * inserts have run.
         */
        fun insertData(balanceHistoryList: List<BalanceHistory>?, database: SQLiteDatabase? ): Boolean {
            var sqliteStatement: SQLiteStatement? = null
            sqliteStatement = database?.compileStatement("INSERT INTO ".plus(TABLE_NAME).plus(" VALUES(?,?,?,?,?,?,?,?,?,?,?)"))
            database?.beginTransaction()
            try {
                ///Delete entries without a payment type
                database!!.delete(TABLE_NAME, "$COL_PaymentType=''", null)


                balanceHistoryList!!.forEach {
                    sqliteStatement!!.clearBindings()
                    // The entry number is bound as a double to suit bindDouble; the INTEGER
                    // PRIMARY KEY column keeps it as the row key.
                    sqliteStatement.bindDouble(1, it.entryNo.toDouble())
                    sqliteStatement.bindString(2, it.customerNo)
                    sqliteStatement.bindDouble(3, it.documentAmount)
                    sqliteStatement.bindString(4, it.documentDate)
                    sqliteStatement.bindString(5, it.documentNo)
                    sqliteStatement.bindString(6, it.documentType)
                    sqliteStatement.bindString(7, it.paymentType)
                    sqliteStatement.bindDouble(8, it.remainingAmount)
                    sqliteStatement.bindString(9, it.salesPersonCode)
                    sqliteStatement.bindString(10, it.canceledPaymentNo)
                    sqliteStatement.bindString(11, it.printPaymentReceipt.toString())
                    sqliteStatement.executeInsert()
                }

                database?.setTransactionSuccessful()
            }
            catch (e :Exception){
                e.printStackTrace()
                return false
            }
            finally {
                sqliteStatement!!.close()
                database?.endTransaction()
            }
            return true
        }
        /**
         * Inserts a single entry in its own transaction and returns false if the insert fails. For
         * example, an entryNo already in the table fails the primary key, and the row is rolled
         * back.
         */
        fun newBalance(balanceHistory: BalanceHistory?, database: SQLiteDatabase? ): Boolean {
            var sqliteStatement: SQLiteStatement? = null
            sqliteStatement = database?.compileStatement("INSERT INTO ".plus(TABLE_NAME).plus(" VALUES(?,?,?,?,?,?,?,?,?,?,?)"))
            database?.beginTransaction()
            try {
                // The statement is freshly compiled, so clearing its bindings only matches the
                // insertData loop.
                sqliteStatement!!.clearBindings()
                sqliteStatement.bindDouble(1, balanceHistory!!.entryNo.toDouble())
                sqliteStatement.bindString(2, balanceHistory!!.customerNo)
                sqliteStatement.bindDouble(3, balanceHistory!!.documentAmount)
                sqliteStatement.bindString(4, balanceHistory!!.documentDate)
                sqliteStatement.bindString(5, balanceHistory!!.documentNo)
                sqliteStatement.bindString(6, balanceHistory!!.documentType)
                sqliteStatement.bindString(7, balanceHistory!!.paymentType)
                sqliteStatement.bindDouble(8, balanceHistory!!.remainingAmount)
                sqliteStatement.bindString(9, balanceHistory!!.salesPersonCode)
                sqliteStatement.bindString(10, balanceHistory!!.canceledPaymentNo)
                sqliteStatement.bindString(11, balanceHistory!!.printPaymentReceipt.toString())
                sqliteStatement.executeInsert()

                database!!.setTransactionSuccessful()
            }
            catch (e :Exception){
                e.printStackTrace()
                return false
            }
            finally {
                sqliteStatement!!.close()
                database?.endTransaction()
            }
            return true
        }

        /**
         * Looks up by document number and always returns an object. With no match it is a new
         * BalanceHistory with default fields. With several matches, each row overwrites the same
         * object, so the last row from the cursor wins. Errors are printed and return whatever
         * fields were filled.
         */
        fun getBalance(database: SQLiteDatabase?, documentNo: String?): BalanceHistory{
            val balanceHistory = BalanceHistory()
            try {
                val SELECT_TABLE="select * from " + TABLE_NAME +
                        " where $COL_DocumentNo=?"

                val cursor = database!!.rawQuery(SELECT_TABLE, arrayOf("$documentNo"))
                if (cursor!!.moveToFirst()){
                    do {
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
                        balanceHistory.printPaymentReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintPaymentReceipt))!!.toBoolean()
                    }
                    while (cursor.moveToNext())
                }
                cursor.close()
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            return balanceHistory
        }


        /**
         * Changes only the amount, date, payment type and salesperson of rows whose DocumentNo
         * matches. It returns true even when no row matches, because the count from update is
         * ignored; false means an exception was thrown.
         */
        fun updateBalance(balanceHistory: BalanceHistory, database: SQLiteDatabase? ):Boolean{
            return try {
                val values = ContentValues()
                values.put(COL_DocumentAmount, balanceHistory.documentAmount)
                values.put(COL_DocumentDate, balanceHistory.documentDate)
                values.put(COL_PaymentType, balanceHistory.paymentType)
                values.put(COL_SalesPersonCode, balanceHistory.salesPersonCode)

                database!!.update(TABLE_NAME, values, "$COL_DocumentNo=?", arrayOf("${balanceHistory.documentNo}"))
                true
            }
            catch (e: Exception){
                e.printStackTrace()
                false
            }
        }


        /**
         * Marks the receipt as printed by storing the text "true", which readers turn back into
         * true through toBoolean().
         */
        fun updatePrintPaymentReceipt(paymentNo: String, database: SQLiteDatabase? ){
            try {
                val values = ContentValues()
                values.put(COL_PrintPaymentReceipt, true.toString())

                database!!.update(TABLE_NAME, values, "$COL_DocumentNo=?", arrayOf(paymentNo))
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }

        /**
         * Writes paymentNo into the CanceledPaymentNo column of the row whose DocumentNo is
         * cancelPaymentNo. This links the cancelled document to the payment that cancels it.
         */
        fun updateCanceledPaymentNo(paymentNo: String, cancelPaymentNo: String, database: SQLiteDatabase? ){
            try {
                val values = ContentValues()
                values.put(COL_CanceledPaymentNo, paymentNo)

                database!!.update(TABLE_NAME, values, "$COL_DocumentNo=?", arrayOf(cancelPaymentNo))
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }

        /**
         * Deletes every row with this document number; no exception is caught, so SQL errors and a
         * null database reach the caller.
         */
        fun deleteData(database: SQLiteDatabase?, documentNo: String){
            database!!.delete(TABLE_NAME, "$COL_DocumentNo=?", arrayOf(documentNo))
        }

        fun deleteAllData(database: SQLiteDatabase?) {
            // A null where clause deletes all rows but keeps the table and its schema, unlike
            // DropTable.
            database!!.delete(TABLE_NAME, null,null)
        }
    }
}
