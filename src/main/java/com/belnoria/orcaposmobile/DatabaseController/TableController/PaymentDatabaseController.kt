/*
 * Stores payment records in one SQLite table and reads them back as PaymentModel.Payment objects.
 * Every method takes the caller's SQLiteDatabase instead of holding one. TableCreate and
 * FullAlterTable create or rebuild the schema. newPayment inserts rows, the update methods change
 * them by PaymentNo, and the readers filter by salesperson, text flags and DocumentDate ranges.
 * PrintStatus, PostedPayment and PrintPaymentReceipt hold the strings 'true' and 'false', so
 * writers must store Boolean.toString() output for the read filters to match.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Models.PaymentModel

/**
 * Holds no instance state. All behaviour sits in the companion, so callers write
 * PaymentDatabaseController.readData(...) and so on without creating an instance.
 */
class PaymentDatabaseController {
    /**
     * The companion is named DatabaseController, so its members can be reached through the class
     * name and also through PaymentDatabaseController.DatabaseController.
     */
    companion object DatabaseController {
        /**
         * One shared ExtensionFunctions instance supplies the date conversions.
         * changeDateFormatForSql runs before dates are written, and changeDateFormatForApp runs
         * when getPayment reads them back. It is public, so other code can use it through this
         * companion.
         */
        val extensionFunctions = ExtensionFunctions()
        /**
         * Table and column names are pasted straight into SQL strings, so renaming a constant
         * changes every statement here at once. An existing table keeps its old column name, and
         * FullAlterTable copies only the columns whose current names appear in the old table.
         */
        private const val TABLE_NAME = "Payment"
        private const val COL_CustomerNo = "CustomerNo"
        private const val COL_DocumentAmount = "DocumentAmount"
        private const val COL_DocumentDate = "DocumentDate"
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_DueDate = "DueDate"
        private const val COL_EntryNo = "EntryNo"
        private const val COL_PaymentNo = "PaymentNo"
        private const val COL_PaymentType = "PaymentType"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        /**
         * These three flag columns are NVARCHAR and hold the text 'true' or 'false'. Reads turn
         * them back with toBoolean, which gives true only for 'true' in any letter case, so any
         * other stored text reads as false.
         */
        private const val COL_PrintStatus = "PrintStatus"
        private const val COL_PostedPayment = "PostedPayment"
        private const val COL_ChequeNo = "ChequeNo"
        private const val COL_CanceledDocNo = "CanceledDocNo"
        private const val COL_PrintPaymentReceipt = "PrintPaymentReceipt"

        /**
         * Creates the table only if it is absent, so calling it on every open leaves existing rows
         * and an older column set untouched. A null db skips the statement, and SQL errors are
         * printed and swallowed.
         */
        fun TableCreate(db: SQLiteDatabase?) {
            try {
                // EntryNo is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it on insert and
                // never hands out a value used before, even after rows are deleted.
                val createTable = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "$COL_EntryNo  INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COL_CustomerNo NVARCHAR," +
                        "$COL_DocumentAmount FLOAT," +
                        "$COL_DocumentDate DATETIME," +
                        "$COL_DocumentNo NVARCHAR," +
                        "$COL_DueDate DATETIME," +
                        "$COL_PaymentNo NVARCHAR," +
                        "$COL_PaymentType NVARCHAR," +
                        "$COL_SalesPersonCode NVARCHAR," +
                        "$COL_PrintStatus NVARCHAR," +
                        "$COL_PostedPayment NVARCHAR," +
                        "$COL_ChequeNo NVARCHAR," +
                        "$COL_CanceledDocNo NVARCHAR," +
                        "$COL_PrintPaymentReceipt NVARCHAR)"
                db?.execSQL(createTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Removes the table and all its rows. IF EXISTS makes a repeated call harmless, and a null
         * db does nothing.
         */
        fun DropTable(db: SQLiteDatabase?) {
            try {
                val dropTable = "DROP TABLE IF EXISTS $TABLE_NAME "
                db?.execSQL(dropTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema and copies the existing rows over
        fun FullAlterTable(db: SQLiteDatabase?) {
            // Foreign-key enforcement is switched off before beginTransaction because Android
            // rejects that call while a transaction is open. db must be non-null: the !! throws
            // before any SQL runs.
            db!!.setForeignKeyConstraintsEnabled(false)
            db.beginTransaction()
            // The new table is built under the temporary name New_Payment with the full current
            // column set, so the old table stays readable for the copy below. IF NOT EXISTS keeps
            // a New_Payment left over from an earlier run.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS New_Payment (" +
                        "$COL_EntryNo  INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COL_CustomerNo NVARCHAR," +
                        "$COL_DocumentAmount FLOAT," +
                        "$COL_DocumentDate DATETIME," +
                        "$COL_DocumentNo NVARCHAR," +
                        "$COL_DueDate DATETIME," +
                        "$COL_PaymentNo NVARCHAR," +
                        "$COL_PaymentType NVARCHAR," +
                        "$COL_SalesPersonCode NVARCHAR," +
                        "$COL_PrintStatus NVARCHAR," +
                        "$COL_PostedPayment NVARCHAR," +
                        "$COL_ChequeNo NVARCHAR," +
                        "$COL_CanceledDocNo NVARCHAR," +
                        "$COL_PrintPaymentReceipt NVARCHAR)"
            )
            // Rows are read from the old table before anything is dropped. Columns that an old
            // schema lacks keep whatever values PaymentModel.Payment() starts with.
            val tables = readDataForUpgradeTable(db)
            // An exception on any row stops the copy and is only printed. The finally block then
            // runs the drop and rename in every case.
            try {
                for (item in tables) {
                    // EntryNo is left out of the column list, so the new table numbers the copied
                    // rows itself, in the order they were read, instead of keeping their old
                    // values. The bound values are all strings. Null text fields become empty
                    // strings, and a null amount becomes 0.0. The three flags, ChequeNo and
                    // CanceledDocNo have no fallback, so a null among them is stored as the text
                    // 'null'.
                    db.execSQL(
                        "INSERT INTO ${"New_" + TABLE_NAME} " + "(" +
                                "$COL_CustomerNo" + ", " +
                                "$COL_DocumentAmount" + ", " +
                                "$COL_DocumentDate" + ", " +
                                "$COL_DocumentNo" + ", " +
                                "$COL_DueDate" + ", " +
                                "$COL_PaymentNo" + ", " +
                                "$COL_PaymentType" + ", " +
                                "$COL_SalesPersonCode" + "," +
                                "$COL_PrintStatus" + "," +
                                "$COL_PostedPayment" + "," +
                                "$COL_ChequeNo" + "," +
                                "$COL_CanceledDocNo" + "," +
                                "$COL_PrintPaymentReceipt" + ") VALUES (" +
                                "?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        arrayOf(
                            "${item.customerNo ?: ""}",
                            "${item.documentAmount ?: 0.00}",
                            "${item.documentDate ?: ""}",
                            "${item.documentNo ?: ""}",
                            "${item.dueDate ?: ""}",
                            "${item.paymentNo ?: ""}",
                            "${item.paymentType ?: ""}",
                            "${item.salesPersonCode ?: ""}",
                            "${item.printStatus}",
                            "${item.postedPayment}",
                            "${item.chequeNo}",
                            "${item.canceledDocNo}",
                            "${item.printPaymentReceipt}"
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The old table must be dropped before the rename, because renaming to Payment
                // fails while a table of that name still exists.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                // After the rename, every other method here works on the rebuilt table under its
                // usual name.
                db.execSQL("ALTER TABLE New_Payment RENAME TO $TABLE_NAME")
                // Marking success before endTransaction commits the new table together with the
                // drop and the rename. Without this call, endTransaction would roll all of them
                // back.
                db.setTransactionSuccessful()
                db.endTransaction()
                db.setForeignKeyConstraintsEnabled(false)
            }

        }

        // Reads only the columns that exist in the current table
        fun readDataForUpgradeTable(db: SQLiteDatabase?): ArrayList<PaymentModel.Payment> {
            // Collects the names of the columns the existing table really has. getColumnIndex
            // gives -1 for an absent column and reading index -1 throws, so each read below is
            // guarded by these names.
            var names = ArrayList<String>()
            val cursor = db!!.rawQuery("PRAGMA table_info(${TABLE_NAME})", null)

            if (cursor.moveToFirst()) {
                do {
                    names.add(cursor.getString(cursor.getColumnIndex("name")));

                } while (cursor.moveToNext())
            }
            cursor.close()
            val listUser = ArrayList<PaymentModel.Payment>()
            val selectQuery = "select * from ${TABLE_NAME} "
            // select * returns every stored column. Each one is copied only if table_info listed
            // it, so this works against an older version of the table that lacks some of these
            // columns.
            val cursorResult: Cursor = db.rawQuery(selectQuery, null)
            if (cursorResult.moveToFirst()) {
                do {
                    val mUser = PaymentModel.Payment()
                    if (names.contains(COL_CustomerNo)) {
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                    }
                    if (names.contains(COL_DocumentAmount)) {
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                    }
                    if (names.contains(COL_DocumentDate)) {
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                    }
                    if (names.contains(COL_DocumentNo)) {
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                    }
                    if (names.contains(COL_DueDate)) {
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                    }
                    if (names.contains(COL_EntryNo)) {
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                    }
                    if (names.contains(COL_PaymentNo)) {
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                    }
                    if (names.contains(COL_PaymentType)) {
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                    }
                    if (names.contains(COL_SalesPersonCode)) {
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                    }
                    // The flag text goes through toBoolean, so a stored value such as 'false' or
                    // an empty string arrives in the new table as false.
                    if (names.contains(COL_PrintStatus)) {
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                    }
                    if (names.contains(COL_PostedPayment)) {
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                    }
                    if (names.contains(COL_ChequeNo)) {
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                    }
                    if (names.contains(COL_CanceledDocNo)) {
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                    }
                    if (names.contains(COL_PrintPaymentReceipt)) {
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                    }
                    listUser.add(mUser)
                } while (cursorResult.moveToNext())
            }
            cursorResult.close()
            return listUser
        }

        /**
         * Returns one salesperson's rows whose PostedPayment text is 'false', with dates exactly
         * as stored. Any exception is swallowed and yields the rows built so far, possibly none.
         * salesPersonCode.toString() turns a null code into the text 'null', so a null argument
         * only matches rows that store that text.
         */
        fun readData(db: SQLiteDatabase?, salesPersonCode: String?): ArrayList<PaymentModel.Payment> {
            val listUser = ArrayList<PaymentModel.Payment>()
            try {
                // The flag is compared as text, and SQLite's default text comparison is
                // case-sensitive. A row therefore qualifies only when the column holds exactly the
                // lowercase 'false' that Boolean.toString() writes.
                val selectQuery =
                    "select * from $TABLE_NAME where $COL_SalesPersonCode=? and $COL_PostedPayment='false'"
                val cursorResult: Cursor =
                    db!!.rawQuery(selectQuery, arrayOf(salesPersonCode.toString()))
                // moveToFirst returns false on an empty result, so the do/while body, which
                // assumes a current row, runs only when at least one row exists.
                if (cursorResult.moveToFirst()) {
                    do {
                        val mUser = PaymentModel.Payment()
                        // All columns are read without the table_info check, so the table must
                        // already have the full current column set, for example after
                        // FullAlterTable. A missing column makes getColumnIndex return -1, the
                        // read throws, and the catch returns the rows built so far.
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                        listUser.add(mUser)
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return listUser
        }

        /**
         * Same as readData, but it also requires PrintPaymentReceipt to be 'true'. That flag is
         * set either at insert time or through updatePrintPaymentReceipt.
         */
        fun readDataForLock(db: SQLiteDatabase?, salesPersonCode: String?): ArrayList<PaymentModel.Payment> {
            val listUser = ArrayList<PaymentModel.Payment>()
            try {
                val selectQuery =
                    "select * from $TABLE_NAME where $COL_SalesPersonCode=? " +
                            "and $COL_PostedPayment='false' " +
                            "and $COL_PrintPaymentReceipt='true'"
                val cursorResult: Cursor =
                    db!!.rawQuery(selectQuery, arrayOf(salesPersonCode.toString()))
                if (cursorResult.moveToFirst()) {
                    do {
                        val mUser = PaymentModel.Payment()
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                        listUser.add(mUser)
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return listUser
        }

        /**
         * Returns one salesperson's posted rows whose DocumentDate lies between startingDate and
         * endingDate, both ends included. julianday turns both sides into day numbers, so dates
         * compare as points in time rather than as text. A value julianday cannot parse gives
         * NULL, the comparison is then not true, and the row is left out.
         */
        fun getPostedPayment(
            db: SQLiteDatabase?,
            startingDate: String,
            endingDate: String,
            salesPersonCode: String?
        ): ArrayList<PaymentModel.Payment> {
            val listUser = ArrayList<PaymentModel.Payment>()
            try {
                // If DocumentDate carries a time of day, an endingDate without one means the start
                // of that day, so entries later that same day fall outside the range.
                val selectQuery =
                    "select * from $TABLE_NAME where $COL_SalesPersonCode=? " +
                            "and $COL_PostedPayment='true' " +
                            "and  julianday(${COL_DocumentDate}) >= " +
                            " julianday(?) " +
                            "and  julianday(${COL_DocumentDate}) <= " +
                            " julianday(?)"
                // The bind order must follow the placeholders: salesperson first, then the start
                // date, then the end date.
                val cursorResult: Cursor = db!!.rawQuery(
                    selectQuery,
                    arrayOf(salesPersonCode.toString(), startingDate, endingDate)
                )
                if (cursorResult.moveToFirst()) {
                    do {
                        val mUser = PaymentModel.Payment()
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                        listUser.add(mUser)
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return listUser
        }

        /**
         * Fills one Payment from the rows with the given PaymentNo. The loop writes into the same
         * object for every match, so if several rows share a PaymentNo the last one the cursor
         * returns wins. With no match the caller gets the object as PaymentModel.Payment() created
         * it. On an exception partway through, the caller gets it partly filled.
         */
        fun getPayment(
            db: SQLiteDatabase?,
            paymentNo: String?
        ): PaymentModel.Payment {
            val mUser = PaymentModel.Payment()
            try {
                val selectQuery =
                    "select * from $TABLE_NAME where $COL_PaymentNo=?"

                val cursorResult: Cursor = db!!.rawQuery(selectQuery, arrayOf(paymentNo.toString()))
                if (cursorResult.moveToFirst()) {
                    do {
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        // Unlike the list readers, this method converts both dates with
                        // changeDateFormatForApp, so it is the only read here that returns
                        // app-format dates instead of the stored form.
                        mUser.documentDate =
                            extensionFunctions.changeDateFormatForApp(cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate)))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            extensionFunctions.changeDateFormatForApp(cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate)))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return mUser
        }

        /**
         * Returns one salesperson's unposted rows with PrintStatus 'false' and DocumentDate inside
         * the inclusive julianday range. Here the placeholders come in a different order, so the
         * bind order is start date, end date, then salesperson.
         */
        fun getNotPrintedPayments(
            db: SQLiteDatabase?,
            startingDate: String,
            endingDate: String,
            salesPersonCode: String?
        ): ArrayList<PaymentModel.Payment> {
            val listUser = ArrayList<PaymentModel.Payment>()
            try {
                val selectQuery =
                    "select * from $TABLE_NAME where " +
                            " $COL_PrintStatus='false' " +
                            "and  julianday(${COL_DocumentDate}) >= " +
                            " julianday(?) " +
                            "and  julianday(${COL_DocumentDate}) <= " +
                            " julianday(?)" +
                            " and $COL_SalesPersonCode=?" +
                            " and $COL_PostedPayment='false'"
                val cursorResult: Cursor = db!!.rawQuery(
                    selectQuery,
                    arrayOf(startingDate, endingDate, salesPersonCode.toString())
                )
                if (cursorResult.moveToFirst()) {
                    do {
                        val mUser = PaymentModel.Payment()
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                        listUser.add(mUser)
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return listUser
        }

        /**
         * Adds PrintPaymentReceipt='true' to the filter of getNotPrintedPayments. The placeholder
         * order and the row mapping are the same.
         */
        fun getNotPrintedPaymentsForLock(
            db: SQLiteDatabase?,
            startingDate: String,
            endingDate: String,
            salesPersonCode: String?
        ): ArrayList<PaymentModel.Payment> {
            val listUser = ArrayList<PaymentModel.Payment>()
            try {
                val selectQuery =
                    "select * from $TABLE_NAME where " +
                            " $COL_PrintStatus='false' " +
                            "and  julianday(${COL_DocumentDate}) >= " +
                            " julianday(?) " +
                            "and  julianday(${COL_DocumentDate}) <= " +
                            " julianday(?)" +
                            " and $COL_SalesPersonCode=?" +
                            " and $COL_PostedPayment='false'" +
                            " and $COL_PrintPaymentReceipt='true'"
                val cursorResult: Cursor = db!!.rawQuery(
                    selectQuery,
                    arrayOf(startingDate, endingDate, salesPersonCode.toString())
                )
                if (cursorResult.moveToFirst()) {
                    do {
                        val mUser = PaymentModel.Payment()
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                        listUser.add(mUser)
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return listUser
        }

        /**
         * The counterpart of getNotPrintedPayments: PrintStatus must be 'true' while PostedPayment
         * is still 'false'. Rows marked by updatePrintStatus but not yet by updatePostedStatus
         * appear here.
         */
        fun getPrintedPayments(
            db: SQLiteDatabase?,
            startingDate: String,
            endingDate: String,
            salesPersonCode: String?
        ): ArrayList<PaymentModel.Payment> {
            val listUser = ArrayList<PaymentModel.Payment>()
            try {
                val selectQuery =
                    "select * from $TABLE_NAME where " +
                            " $COL_PrintStatus='true' " +
                            "and  julianday(${COL_DocumentDate}) >= " +
                            " julianday(?) " +
                            "and  julianday(${COL_DocumentDate}) <= " +
                            " julianday(?)" +
                            " and $COL_SalesPersonCode=?" +
                            " and $COL_PostedPayment='false'"
                val cursorResult: Cursor = db!!.rawQuery(
                    selectQuery,
                    arrayOf(startingDate, endingDate, salesPersonCode.toString())
                )
                if (cursorResult.moveToFirst()) {
                    do {
                        val mUser = PaymentModel.Payment()
                        mUser.customerNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CustomerNo))
                        mUser.documentAmount =
                            cursorResult.getDouble(cursorResult.getColumnIndex(COL_DocumentAmount))
                        mUser.documentDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentDate))
                        mUser.documentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DocumentNo))
                        mUser.dueDate =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_DueDate))
                        mUser.entryNo =
                            cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                        mUser.paymentNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentNo))
                        mUser.paymentType =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PaymentType))
                        mUser.salesPersonCode =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_SalesPersonCode))
                        mUser.printStatus =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintStatus))
                                .toBoolean()
                        mUser.postedPayment =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PostedPayment))
                                .toBoolean()
                        mUser.chequeNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_ChequeNo))
                        mUser.canceledDocNo =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_CanceledDocNo))
                        mUser.printPaymentReceipt =
                            cursorResult.getString(cursorResult.getColumnIndex(COL_PrintPaymentReceipt))
                                .toBoolean()
                        listUser.add(mUser)
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return listUser
        }

        /**
         * Counts the salesperson's rows whose PrintStatus is 'false'; PostedPayment is not part of
         * the filter. updatePostedStatus also sets PrintStatus to 'true', so posting a row removes
         * it from this count as well. count(*) without GROUP BY yields exactly one row, so the
         * loop runs once. An exception is printed and 0 is returned.
         */
        fun getNotPostedPaymentCount(db: SQLiteDatabase?, salesPersonCode: String?): Int {
            var count: Int = 0
            try {

                val selectQuery = "select count(*) from $TABLE_NAME  where  " +
                        "$COL_PrintStatus='false' and " +
                        "$COL_SalesPersonCode=?"
                val cursor = db!!.rawQuery(selectQuery, arrayOf(salesPersonCode.toString()))
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return count
        }

        /**
         * The same count, narrowed to rows whose PrintPaymentReceipt is 'true'. Unlike the method
         * above, errors are swallowed without printing, and the result is still 0.
         */
        fun getNotPostedPaymentCountForLock(db: SQLiteDatabase?, salesPersonCode: String?): Int {
            var count: Int = 0
            try {
                val selectQuery = "select count(*) from $TABLE_NAME  where  " +
                        "$COL_PrintStatus='false' and " +
                        "$COL_SalesPersonCode=? and " +
                        "$COL_PrintPaymentReceipt='true'"
                val cursor = db!!.rawQuery(selectQuery, arrayOf(salesPersonCode.toString()))
                if (cursor.moveToFirst()) {
                    do {
                        count = cursor.getInt(0)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return count
        }

        /**
         * Returns the EntryNo of the last row the cursor yields for this PaymentNo, or 0 when none
         * match or the query fails. AUTOINCREMENT values start at 1, so 0 cannot be taken for a
         * real entry. There is no ORDER BY, so with several matches the result follows SQLite's
         * scan order rather than being a guaranteed maximum.
         */
        fun getLastEntryNo(
            db: SQLiteDatabase?,
            paymentNo: String
        ): Int {
            var entryNo = 0
            try {
                val selectQuery =
                    "select $COL_EntryNo from $TABLE_NAME where $COL_PaymentNo=?"

                val cursorResult: Cursor = db!!.rawQuery(selectQuery, arrayOf(paymentNo))
                if (cursorResult.moveToFirst()) {
                    do {
                        entryNo = cursorResult.getInt(cursorResult.getColumnIndex(COL_EntryNo))
                    } while (cursorResult.moveToNext())
                }
                cursorResult.close()
            } catch (e: Exception) {
            }
            return entryNo
        }

        /**
         * Inserts one row built from payment and returns whether the insert ran without an
         * exception. The date conversions run before the try. A null documentDate, or a null
         * dueDate (which is not equal to "" and so reaches the !!), therefore throws to the caller
         * instead of returning false.
         */
        fun newPayment(payment: PaymentModel.Payment, db: SQLiteDatabase?): Boolean {
            var dueDate = ""
            // An empty dueDate is stored as an empty string and is not passed to
            // changeDateFormatForSql.
            if (payment.dueDate != "")
                dueDate =
                    extensionFunctions.changeDateFormatForSql(payment.dueDate!!)
            val DbInsert = "INSERT INTO " +
                    "$TABLE_NAME " +
                    "($COL_CustomerNo, $COL_DocumentAmount, $COL_DocumentDate," +
                    " $COL_DocumentNo, $COL_DueDate, $COL_PaymentNo, $COL_PaymentType," +
                    " $COL_SalesPersonCode,$COL_PrintStatus,$COL_PostedPayment,$COL_ChequeNo," +
                    "$COL_CanceledDocNo,$COL_PrintPaymentReceipt) VALUES (" +
                    "?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // Every value is bound as a string through a template. A null field becomes the text
            // 'null', and Boolean flags become 'true' or 'false', the spelling the read filters
            // compare against. Under the FLOAT column, SQLite stores amount text such as '12.5' as
            // a REAL number.
            val insertArgs = arrayOf(
                "${payment.customerNo}",
                "${payment.documentAmount}",
                extensionFunctions.changeDateFormatForSql(payment.documentDate!!),
                "${payment.documentNo}",
                dueDate,
                "${payment.paymentNo}",
                "${payment.paymentType}",
                "${payment.salesPersonCode}",
                "${payment.printStatus}",
                "${payment.postedPayment}",
                "${payment.chequeNo}",
                "${payment.canceledDocNo}",
                "${payment.printPaymentReceipt}"
            )
            // The single insert runs in its own transaction. endTransaction in the finally block
            // commits only if setTransactionSuccessful was reached, and rolls back otherwise. With
            // a null db, every ?. call is skipped and the method still returns true.
            db?.beginTransaction()
            try {
                db?.execSQL(DbInsert, insertArgs)
                db?.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                // The finally block still ends the transaction, rolling it back, before this false
                // reaches the caller.
                return false
            } finally {
                db?.endTransaction()
            }
            return true
        }

        /**
         * Rewrites the editable fields of every row whose PaymentNo matches. CustomerNo,
         * DocumentNo, the three flags and CanceledDocNo keep their stored values. It returns true
         * whenever no exception occurs, even if no row matched, because the row count from update
         * is not checked. The date conversions sit inside the try, so a null date or a null db
         * returns false rather than throwing.
         */
        fun updatePayment(payment: PaymentModel.Payment, db: SQLiteDatabase?): Boolean {
            var dueDate = ""
            try {
                if (payment.dueDate != "")
                    dueDate =
                        extensionFunctions.changeDateFormatForSql(payment.dueDate!!)
                val values = ContentValues().apply {
                    put(COL_DocumentAmount, payment.documentAmount)
                    put(
                        COL_DocumentDate,
                        extensionFunctions.changeDateFormatForSql(payment.documentDate!!)
                    )
                    // An empty dueDate overwrites any stored due date with an empty string.
                    put(COL_DueDate, dueDate)
                    put(COL_PaymentType, payment.paymentType)
                    put(COL_SalesPersonCode, payment.salesPersonCode)
                    put(COL_ChequeNo, payment.chequeNo)
                }
                db!!.update(TABLE_NAME, values, "$COL_PaymentNo=?", arrayOf(payment.paymentNo.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Marks every row with this PaymentNo as printed by storing the text 'true', the exact
         * value the PrintStatus='true' filters look for. Failures, including a null db, are
         * printed and ignored.
         */
        fun updatePrintStatus(paymentNo: String, db: SQLiteDatabase?) {
            try {
                val values = ContentValues().apply {
                    put(COL_PrintStatus, true.toString())
                }
                db!!.update(TABLE_NAME, values, "$COL_PaymentNo=?", arrayOf(paymentNo))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Sets PrintPaymentReceipt to 'true' for this PaymentNo. Unposted rows then show up in
         * readDataForLock and getNotPrintedPaymentsForLock, and unprinted ones in
         * getNotPostedPaymentCountForLock.
         */
        fun updatePrintPaymentReceipt(paymentNo: String, db: SQLiteDatabase?) {
            try {
                val values = ContentValues().apply {
                    put(COL_PrintPaymentReceipt, true.toString())
                }
                db!!.update(TABLE_NAME, values, "$COL_PaymentNo=?", arrayOf(paymentNo))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Posting also sets PrintStatus to 'true'. A posted row therefore leaves every
         * PostedPayment='false' list and both counts that filter on PrintStatus, and it shows up
         * in getPostedPayment instead.
         */
        fun updatePostedStatus(paymentNo: String, db: SQLiteDatabase?) {
            try {
                val values = ContentValues().apply {
                    put(COL_PostedPayment, true.toString())
                    put(COL_PrintStatus, true.toString())
                }
                db!!.update(TABLE_NAME, values, "$COL_PaymentNo=?", arrayOf(paymentNo))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Writes paymentNo into CanceledDocNo of the rows whose PaymentNo equals cancelPaymentNo.
         * Mind the argument order: the first parameter is the value stored and the second picks
         * the rows.
         */
        fun updateCanceledPaymentNo(
            paymentNo: String,
            cancelPaymentNo: String,
            db: SQLiteDatabase?
        ) {
            try {
                val values = ContentValues().apply {
                    put(COL_CanceledDocNo, paymentNo)
                }
                db!!.update(
                    TABLE_NAME, values,
                    "$COL_PaymentNo=?", arrayOf(cancelPaymentNo)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Deletes every row but keeps the table. AUTOINCREMENT keeps its counter in
         * sqlite_sequence, so new rows go on numbering after the highest EntryNo ever used. There
         * is no try/catch, so a null db or an SQL error reaches the caller.
         */
        fun deleteAllData(db: SQLiteDatabase?) {
            db!!.delete(TABLE_NAME, null, null)
        }

        /**
         * Removes the row with this EntryNo. The Int is pasted into the where clause and can only
         * produce digits and a minus sign. A missing entry deletes nothing, and errors are not
         * caught here.
         */
        fun deletePayment(entryNo: Int, db: SQLiteDatabase?) {
            db!!.delete(TABLE_NAME, COL_EntryNo + "=" + "$entryNo", null)
        }
    }
}
