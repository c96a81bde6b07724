/*
 * Keeps a buffer copy of company information rows (name, address, phone, fax, timestamp, bridge
 * number, bank details and AWRS number) in one SQLite table and moves them between that table and
 * CompanyInformationModel.CompanyInformation objects. TableCreate and DropTable manage the table,
 * insertData writes a batch in one transaction, readData reads every row back, and deleteAllData
 * empties the table. FullAlterTable rebuilds the table to the current column layout: it reads the
 * old rows with readDataForUpgradeTable, which skips columns the old table lacks, copies them into
 * a new table, then drops the old table and renames the new one. Every method takes the open
 * database from the caller and never opens or closes it.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.CompanyInformationModel

/**
 * All members live in the companion object, so callers use them through the class name without
 * creating an instance.
 */
class BufferCompanyInformationDatabaseController {

    companion object DatabaseController {
        /**
         * Each method builds its SQL from these names, so the CREATE statements, both INSERT
         * statements and the cursor reads must change together if a column is renamed.
         */
        private const val TABLE_NAME = "Buffer_CompanyInformation"

        /**
         * Id is only declared in the CREATE statements; no insert binds it and no read copies it,
         * so SQLite assigns it through AUTOINCREMENT.
         */
        private const val COL_Id = "Id"
        private const val COL_Name = "Name"
        private const val COL_Address = "Address"
        private const val COL_Phone = "Phone"
        private const val COL_Fax = "Fax"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_BankName = "BankName"
        private const val COL_BankSortCode = "BankSortCode"
        private const val COL_BankAccountNo = "BankAccountNo"
        private const val COL_AWRSNumber = "AWRSNumber"

        /**
         * IF NOT EXISTS makes a repeat call do nothing. A null database skips the statement, and
         * SQL errors are printed rather than thrown.
         */
        fun TableCreate(database: SQLiteDatabase?) {

            try {

                val CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                        TABLE_NAME + " (" +
                        COL_Id + " INTEGER  PRIMARY KEY AUTOINCREMENT," +
                        COL_Name + " NVARCHAR ," +
                        COL_Address + " NVARCHAR," +
                        COL_Phone + " NVARCHAR," +
                        COL_Fax + " NVARCHAR," +
                        COL_TimeStamp + " NVARCHAR," +
                        COL_BridgeNo + "  NVARCHAR," +
                        COL_BankName + " NVARCHAR," +
                        COL_BankSortCode + " NVARCHAR," +
                        COL_BankAccountNo + "  NVARCHAR," +
                        COL_AWRSNumber + "  NVARCHAR" +
                        ")"
                database?.execSQL(CREATE_PROFILE_TABLE)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Like TableCreate, errors are printed and not thrown, and a null database is skipped.
         */
        fun DropTable(database: SQLiteDatabase?) {

            try {
                val DROP_PROFILE_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(DROP_PROFILE_TABLE)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table inside one transaction, so a failure after beginTransaction rolls
         * back the temporary table, the copied rows, the drop and the rename together. A null
         * database throws before any work starts.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            database!!.setForeignKeyConstraintsEnabled(false) // Disable FK
            database.beginTransaction()
            val temp_table = "New_" + TABLE_NAME // Temporary table (without FK)

            val CREATE_TABLE_WITHOUT_FK = "CREATE TABLE IF NOT EXISTS $temp_table (" +

                    COL_Id + " INTEGER  PRIMARY KEY AUTOINCREMENT," +
                    COL_Name + " NVARCHAR ," +
                    COL_Address + " NVARCHAR," +
                    COL_Phone + " NVARCHAR," +
                    COL_Fax + " NVARCHAR," +
                    COL_TimeStamp + " NVARCHAR," +
                    COL_BridgeNo + "  NVARCHAR," +
                    COL_BankName + " NVARCHAR," +
                    COL_BankSortCode + " NVARCHAR," +
                    COL_BankAccountNo + "  NVARCHAR," +
                    COL_AWRSNumber + "  NVARCHAR" +
                    ")"

            database.execSQL(CREATE_TABLE_WITHOUT_FK)

            // copy values from original
            val _readData = readDataForUpgradeTable(database)
            val INSERT_DATA = "INSERT INTO $temp_table(" +
                    COL_Name + "," +
                    COL_Address + "," +
                    COL_Phone + "," +
                    COL_Fax + "," +
                    COL_TimeStamp + "," +
                    COL_BridgeNo + "," +
                    COL_BankName + "," +
                    COL_BankSortCode + "," +
                    COL_BankAccountNo + "," +
                    COL_AWRSNumber + ") VALUES(?,?,?,?,?,?,?,?,?,?)"


            // One compiled statement is reused for every row, which avoids parsing the INSERT
            // again for each row.
            val insertStmt: SQLiteStatement? = database.compileStatement(INSERT_DATA)
            try {

                for (data in _readData) {


                    // Clearing first means no value bound for the previous row can carry over to
                    // this one.
                    insertStmt?.clearBindings()

                    // bindString does not accept null, so missing values are stored as empty
                    // strings. For example, if the old table had no Fax column, fax stays at the
                    // model's default and, when that is null, the new row stores "" for Fax.
                    insertStmt?.bindString(1, data?.name ?: "")
                    insertStmt?.bindString(2, data?.address ?: "")
                    insertStmt?.bindString(3, data?.phone ?: "")
                    insertStmt?.bindString(4, data?.fax ?: "")
                    insertStmt?.bindString(5, data?.timeStamp ?: "")
                    insertStmt?.bindString(6, data?.bridgeNo ?: "")
                    insertStmt?.bindString(7, data?.bankName ?: "")
                    insertStmt?.bindString(8, data?.bankSortCode ?: "")
                    insertStmt?.bindString(9, data?.bankAccountNo ?: "")
                    insertStmt?.bindString(10, data?.AWRSNumber ?: "")


                    insertStmt?.executeInsert()

                }

                // Drop has to come before rename because the rename target name must be free. Both
                // run only after the copy loop finished.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")

                database.execSQL("ALTER TABLE $temp_table RENAME TO $TABLE_NAME")

                // This is reached only when every insert, the drop and the rename succeeded;
                // otherwise endTransaction in the finally block discards all of them.
                database.setTransactionSuccessful()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The finally block runs on both success and failure, so the statement is always
                // released and the transaction always ends.
                insertStmt?.close()

                // Commit transaction
                database.endTransaction() // End transaction

                database.setForeignKeyConstraintsEnabled(false)
            }

        }

        /**
         * Reads every row of the current table while filling only fields whose columns actually
         * exist in it, so that data can be copied out of an older layout.
         */
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<CompanyInformationModel.CompanyInformation> {
            var columnName: ArrayList<String> = ArrayList()
            // table_info returns one row per column of the table, and its "name" column holds that
            // column's name.
            val selectQuery = "PRAGMA table_info($TABLE_NAME)"
            val cursor = database!!.rawQuery(selectQuery, null)
            if (cursor.moveToFirst()) {
                do {
                    columnName.add(cursor.getString(cursor.getColumnIndex("name")))
                } while (cursor.moveToNext())

            }
            cursor.close()

            val list: ArrayList<CompanyInformationModel.CompanyInformation> = ArrayList()
            val query = "select * from $TABLE_NAME"
            val cur = database.rawQuery(query, null)
            if (cur.moveToFirst()) {
                do {
                    val companyInformation:CompanyInformationModel.CompanyInformation = CompanyInformationModel.CompanyInformation()
                    // Each contains check guards one read. Without it, getColumnIndex would return
                    // -1 for an absent column and getString(-1) would throw; with it, the field
                    // keeps the model's default.
                    if (columnName.contains(COL_Name))
                        companyInformation.name = cur.getString(cur.getColumnIndex(COL_Name))
                    if (columnName.contains(COL_Address))
                        companyInformation.address = cur.getString(cur.getColumnIndex(COL_Address))
                    if (columnName.contains(COL_Phone))
                        companyInformation.phone = cur.getString(cur.getColumnIndex(COL_Phone))
                    if (columnName.contains(COL_Fax))
                        companyInformation.fax= cur.getString(cur.getColumnIndex(COL_Fax))
                    if (columnName.contains(COL_TimeStamp))
                        companyInformation.timeStamp = cur.getString(cur.getColumnIndex(COL_TimeStamp))
                    if (columnName.contains(COL_BridgeNo))
                        companyInformation.bridgeNo = cur.getString(cur.getColumnIndex(COL_BridgeNo))
                    if (columnName.contains(COL_BankName))
                        companyInformation.bankName = cur.getString(cur.getColumnIndex(COL_BankName))
                    if (columnName.contains(COL_BankSortCode))
                        companyInformation.bankSortCode = cur.getString(cur.getColumnIndex(COL_BankSortCode))
                    if (columnName.contains(COL_BankAccountNo))
                        companyInformation.bankAccountNo = cur.getString(cur.getColumnIndex(COL_BankAccountNo))
                    if (columnName.contains(COL_AWRSNumber))
                        companyInformation.AWRSNumber = cur.getString(cur.getColumnIndex(COL_AWRSNumber))

                    list.add(companyInformation)
                } while (cur.moveToNext())
            }

            cur.close()
            return list
        }

        /**
         * Unlike readDataForUpgradeTable, this expects every named column to exist, so it suits
         * only a table already in the current layout. It returns an empty list when the table has
         * no rows, and a null database throws.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<CompanyInformationModel.CompanyInformation> {

            val list: ArrayList<CompanyInformationModel.CompanyInformation> = ArrayList()
            val query = "select * from $TABLE_NAME"
            val cur = database!!.rawQuery(query, null)
            if (cur.moveToFirst()) {
                do {
                    val companyInformation:CompanyInformationModel.CompanyInformation = CompanyInformationModel.CompanyInformation()
                    // Values are copied as stored, so a column that holds NULL gives a null field.
                    companyInformation.name = cur.getString(cur.getColumnIndex(COL_Name))
                    companyInformation.address = cur.getString(cur.getColumnIndex(COL_Address))
                    companyInformation.phone = cur.getString(cur.getColumnIndex(COL_Phone))
                    companyInformation.fax= cur.getString(cur.getColumnIndex(COL_Fax))
                    companyInformation.timeStamp = cur.getString(cur.getColumnIndex(COL_TimeStamp))
                    companyInformation.bridgeNo = cur.getString(cur.getColumnIndex(COL_BridgeNo))
                    companyInformation.bankName = cur.getString(cur.getColumnIndex(COL_BankName))
                    companyInformation.bankSortCode = cur.getString(cur.getColumnIndex(COL_BankSortCode))
                    companyInformation.bankAccountNo = cur.getString(cur.getColumnIndex(COL_BankAccountNo))
                    companyInformation.AWRSNumber = cur.getString(cur.getColumnIndex(COL_AWRSNumber))


                    list.add(companyInformation)
                } while (cur.moveToNext())
            }

            cur.close()
            return list
        }

        /**
         * Inserts the whole list as one transaction: either every row is committed and true is
         * returned, or an exception rolls the batch back, is printed, and false is returned.
         */
        fun insertData(companyInformationList: List<CompanyInformationModel.CompanyInformation>?,database: SQLiteDatabase?): Boolean {
            var insertStmt: SQLiteStatement? = null

            val INSERT_DATA = "INSERT INTO $TABLE_NAME(" +
                    COL_Name + "," +
                    COL_Address + "," +
                    COL_Phone + "," +
                    COL_Fax + "," +
                    COL_TimeStamp + "," +
                    COL_BridgeNo + "," +
                    COL_BankName + "," +
                    COL_BankSortCode + "," +
                    COL_BankAccountNo + "," +
                    COL_AWRSNumber + ") VALUES(?,?,?,?,?,?,?,?,?,?)"
             // The statement is compiled before the transaction begins, so a failure here is not
             // caught by the try block below and reaches the caller.
             insertStmt = database?.compileStatement(INSERT_DATA)

            database?.beginTransaction()
            try {

                // A null list throws inside the try, so it is caught like any other error: nothing
                // is committed and the method returns false.
                for (ci in companyInformationList!!) {


                    insertStmt?.clearBindings()

                    // Null fields are stored as "" for the same reason as in FullAlterTable, since
                    // bindString does not accept null.
                    insertStmt?.bindString(1, ci.name ?: "")
                    insertStmt?.bindString(2, ci.address ?: "")
                    insertStmt?.bindString(3, ci.phone ?: "")
                    insertStmt?.bindString(4, ci.fax ?: "")
                    insertStmt?.bindString(5, ci.timeStamp ?: "")
                    insertStmt?.bindString(6, ci.bridgeNo ?: "")
                    insertStmt?.bindString(7, ci.bankName ?: "")
                    insertStmt?.bindString(8, ci.bankSortCode ?: "")
                    insertStmt?.bindString(9, ci.bankAccountNo ?: "")
                    insertStmt?.bindString(10, ci.AWRSNumber ?: "")

                    insertStmt?.executeInsert()
                }

                database?.setTransactionSuccessful()
                // Returning from inside the try still runs the finally block, so the statement is
                // closed and endTransaction commits the rows before the caller receives true.
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                insertStmt?.close()
                database?.endTransaction()
            }
            return false
        }


        /**
         * A null where clause deletes every row. No transaction or try is used, so a null database
         * or an SQL error reaches the caller.
         */
        fun deleteAllData(  database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }

    }


}
