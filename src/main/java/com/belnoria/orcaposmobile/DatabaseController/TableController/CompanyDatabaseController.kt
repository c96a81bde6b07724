/*
 * Stores company settings in a SQLite table named Company, with 29 columns, and maps a row to and
 * from CompanyModel.Company. All members live in the companion, so callers use them without an
 * instance and pass the database on every call. Boolean settings are written as the text "true" or
 * "false" and read back with toBoolean, while names, URLs and decimal units are stored as plain
 * text. TableCreate makes the table when it is missing, FullAlterTable rebuilds an older table to
 * the current columns and copies its row over through readDataForUpgradeTable, insertData adds a
 * row, and updateCommpanyInformation swaps all rows for one. readData, companyName and
 * companyServiceUrl read the stored values back.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.CompanyModel

/**
 * Holds no state of its own; every member sits in the companion object below.
 */
class CompanyDatabaseController{

    /**
     * Being a companion, its functions are called on the class itself, for example
     * CompanyDatabaseController.readData(db), with the database passed in each time.
     */
    companion object DatabaseController{
        /**
         * Every query here uses this name, and FullAlterTable builds New_Company and then renames
         * it to this name.
         */
        private const val TABLE_NAME = "Company"
        private const val COL_Id = "Id"
        private const val COL_HoldingName = "HoldingName"
        private const val COL_CompanyName = "CompanyName"
        private const val COL_CompanyCode = "CompanyCode"
        private const val COL_ImageUrl = "ImageUrl"
        private const val COL_Advanced = "Advanced"
        private const val COL_HotSales = "HotSales"
        private const val COL_SendPayment = "SendPayment"
        private const val COL_BarcodeScanCamera = "BarcodeScanCamera"
        private const val COL_ServiceURL = "ServiceURL"
        private const val COL_OrcaApiUrl = "OrcaApiUrl"
        private const val COL_Transfer = "Transfer"
        private const val COL_DocumentLock = "DocumentLock"
        private const val COL_TransferShelfVisible = "TransferShelfVisible"
        private const val COL_TransferStockVisible = "TransferStockVisible"
        private const val COL_DecimalUnits = "DecimalUnits"
        private const val COL_IsMinimumSellingPrice = "IsMinimumSellingPrice"
        private const val COL_DefaultSelectFullUpdate = "DefaultSelectFullUpdate"
        private const val COL_VisibleActualCost = "VisibleActualCost"
        private const val COL_SaveCategoryFilter = "SaveCategoryFilter"
        private const val COL_AlcoholSalesControl = "AlcoholSalesControl"
        private const val COL_QuickUpdate = "QuickUpdate"
        private const val COL_VisibleBankInfo = "VisibleBankInfo"
        private const val COL_EnableFreezerDegree = "EnableFreezerDegree"
        private const val COL_VisibleNewItemCatalog = "VisibleNewItemCatalog"
        private const val COL_CreditNoteControl = "CreditNoteControl"
        private const val COL_VisibleProfile = "VisibleProfile"
        private const val COL_SalesLineDiscount = "SalesLineDiscount"
        private const val COL_CustomerSalesControl = "CustomerSalesControl"

        /**
         * Drops the table together with its data; IF EXISTS turns a missing table into a no-op.
         * With a null database the safe call does nothing, and any other exception is only
         * printed.
         */
        fun DropTable(mDatabaseSqlLite: SQLiteDatabase?){
            try{
                // The table name is a constant, so nothing from outside is built into this SQL.
                val sqlString = "DROP TABLE IF EXISTS $TABLE_NAME "
                mDatabaseSqlLite?.execSQL(sqlString)
            }
            catch (ex: Exception){
                ex.printStackTrace()
            }
        }

        /**
         * IF NOT EXISTS leaves an existing table as it is, so an older table that lacks newer
         * columns is not changed here; FullAlterTable adds them.
         */
        fun TableCreate(mDatabaseSqlLite: SQLiteDatabase?){
            try {
                // The column order here is the order that the unnamed VALUES placeholders in the
                // INSERT statements fill. NVARCHAR gives these columns text affinity in SQLite,
                // which is why booleans are stored as text.
                val sqlString =
                    (" CREATE TABLE IF NOT EXISTS $TABLE_NAME(" +
                            "$COL_Id INTEGER PRIMARY KEY , " +
                            "$COL_HoldingName NVARCHAR," +
                            "$COL_CompanyName NVARCHAR," +
                            "$COL_CompanyCode NVARCHAR," +
                            "$COL_ImageUrl NVARCHAR," +
                            "$COL_Advanced NVARCHAR," +
                            "$COL_HotSales NVARCHAR," +
                            "$COL_SendPayment NVARCHAR," +
                            "$COL_BarcodeScanCamera NVARCHAR," +
                            "$COL_ServiceURL NVARCHAR," +
                            "$COL_OrcaApiUrl NVARCHAR," +
                            "$COL_Transfer NVARCHAR," +
                            "$COL_DocumentLock NVARCHAR," +
                            "$COL_TransferShelfVisible NVARCHAR," +
                            "$COL_TransferStockVisible NVARCHAR," +
                            "$COL_DecimalUnits NVARCHAR," +
                            "$COL_IsMinimumSellingPrice NVARCHAR," +
                            "$COL_DefaultSelectFullUpdate NVARCHAR," +
                            "$COL_VisibleActualCost NVARCHAR," +
                            "$COL_SaveCategoryFilter NVARCHAR," +
                            "$COL_AlcoholSalesControl NVARCHAR," +
                            "$COL_QuickUpdate NVARCHAR," +
                            "$COL_VisibleBankInfo NVARCHAR," +
                            "$COL_EnableFreezerDegree NVARCHAR," +
                            "$COL_VisibleNewItemCatalog NVARCHAR," +
                            "$COL_CreditNoteControl NVARCHAR," +
                            "$COL_VisibleProfile NVARCHAR," +
                            "$COL_SalesLineDiscount NVARCHAR," +
                            "$COL_CustomerSalesControl NVARCHAR)");

                // With a null database the safe call skips creation, and SQL errors are caught and
                // printed.
                mDatabaseSqlLite?.execSQL(sqlString)
            }
            catch (ex: Exception){
                ex.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema and carries the stored row over to it
        fun FullAlterTable(db: SQLiteDatabase?){
            // This runs before beginTransaction because Android rejects a change to this setting
            // while a transaction is open. The !! throws at once when the database is null.
            db!!.setForeignKeyConstraintsEnabled(false)
            // The transaction wraps the create, insert, drop and rename, so a failed copy leaves
            // the old table in place.
            db.beginTransaction()

            // The columns and their order must match TableCreate exactly. After the rename this
            // table becomes Company, and insertData and updateCommpanyInformation bind 29
            // positional values into it.
            val sqlString2 =
                " CREATE TABLE IF NOT EXISTS New_Company(" +
                        "$COL_Id INTEGER PRIMARY KEY , " +
                        "$COL_HoldingName NVARCHAR," +
                        "$COL_CompanyName NVARCHAR," +
                        "$COL_CompanyCode NVARCHAR," +
                        "$COL_ImageUrl NVARCHAR," +
                        "$COL_Advanced NVARCHAR," +
                        "$COL_HotSales NVARCHAR," +
                        "$COL_SendPayment NVARCHAR," +
                        "$COL_BarcodeScanCamera NVARCHAR," +
                        "$COL_ServiceURL NVARCHAR," +
                        "$COL_OrcaApiUrl NVARCHAR," +
                        "$COL_Transfer NVARCHAR," +
                        "$COL_DocumentLock NVARCHAR," +
                        "$COL_TransferShelfVisible NVARCHAR," +
                        "$COL_TransferStockVisible NVARCHAR," +
                        "$COL_DecimalUnits NVARCHAR," +
                        "$COL_IsMinimumSellingPrice NVARCHAR," +
                        "$COL_DefaultSelectFullUpdate NVARCHAR," +
                        "$COL_VisibleActualCost NVARCHAR," +
                        "$COL_SaveCategoryFilter NVARCHAR," +
                        "$COL_AlcoholSalesControl NVARCHAR," +
                        "$COL_QuickUpdate NVARCHAR," +
                        "$COL_VisibleBankInfo NVARCHAR," +
                        "$COL_EnableFreezerDegree NVARCHAR," +
                        "$COL_VisibleNewItemCatalog NVARCHAR," +
                        "$COL_CreditNoteControl NVARCHAR," +
                        "$COL_VisibleProfile NVARCHAR," +
                        "$COL_SalesLineDiscount NVARCHAR," +
                        "$COL_CustomerSalesControl NVARCHAR)"
            // With IF NOT EXISTS, a New_Company table that is already there is reused as it is.
            db.execSQL(sqlString2)

            // This reads the old Company table while it still exists, inside the open transaction.
            // With an empty old table the returned object holds only the model's defaults, and
            // those are still inserted as a row.
            val list = readDataForUpgradeTable(db)
            // There is no column list, so the 29 placeholders fill the columns in declaration
            // order. Adding a column therefore needs one more "?" and one more bind here, in
            // insertData and in updateCommpanyInformation.
            val sqlString =
                "INSERT INTO " + "New_Company" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            val statement = db.compileStatement(sqlString)
            var inserted = false
            try {
                try {
                    // Bind indexes start at 1 and follow the column order of New_Company.
                    statement!!.clearBindings()
                    // The integer id is bound as a double, so id 7 goes in as 7.0; the readers
                    // fetch it with getInt.
                    statement.bindDouble(1, list.id.toDouble())
                    // Android's bindString throws IllegalArgumentException on null, so each
                    // nullable text field is swapped for an empty string before it is bound.
                    statement.bindString(2, if (list.holdingName == null) "" else list.holdingName)
                    statement.bindString(3, if (list.companyName == null) "" else list.companyName)
                    statement.bindString(4, if (list.companyCode == null) "" else list.companyCode)
                    statement.bindString(5, if (list.imageUrl == null) "" else list.imageUrl)
                    // Boolean.toString gives "true" or "false", the form that the readers'
                    // toBoolean turns back into a Boolean.
                    statement.bindString(6, list.advanced.toString())
                    statement.bindString(7, list.hotSales.toString())
                    statement.bindString(8, list.sendPayment.toString())
                    statement.bindString(9, list.barcodeScanCamera.toString())
                    statement.bindString(10, if (list.serverUrl == null) "" else list.serverUrl)
                    statement.bindString(11, if (list.orcaapiurl == null) "" else list.orcaapiurl)
                    statement.bindString(12, list.transfer.toString())
                    statement.bindString(13, list.documentLock.toString())
                    statement.bindString(14, list.transferShelfVisible.toString())
                    statement.bindString(15, list.transferStockVisible.toString())
                    statement.bindString(16, if (list.decimalUnits == null) "" else list.decimalUnits)
                    statement.bindString(17, list.isMinimumSellingPrice.toString())
                    statement.bindString(18, list.defaultSelectFullUpdate.toString())
                    statement.bindString(19, list.visibleActualCost.toString())
                    statement.bindString(20, list.saveCategoryFilter.toString())
                    statement.bindString(21, list.alcoholSalesControl.toString())
                    statement.bindString(22, list.quickUpdate.toString())
                    statement.bindString(23, list.visibleBankInfo.toString())
                    statement.bindString(24, list.enableFreezerDegree.toString())
                    statement.bindString(25, list.visibleNewItemCatalog.toString())
                    statement.bindString(26, list.creditNoteControl.toString())
                    statement.bindString(27, list.visibleProfile.toString())
                    statement.bindString(28, list.salesLineDiscount.toString())
                    statement.bindString(29, list.customerSalesControl.toString())
                    // The flag is set only after executeInsert returns, so a failure in any bind
                    // or in the insert leaves it false.
                    statement.executeInsert()
                    inserted = true
                } catch (e: Exception) {
                    // The exception is printed and not rethrown, so the finally block still runs
                    // and decides through inserted whether anything is kept.
                    e.printStackTrace()
                }
            } finally {
                statement?.close()
                // The drop has to come before the rename, because ALTER TABLE RENAME fails while a
                // table named Company still exists.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                db.execSQL("ALTER TABLE " + "New_Company" + " RENAME TO " + TABLE_NAME)
                // When the row was inserted, this marks the transaction so that endTransaction
                // commits the new table, its row, the drop and the rename together. Otherwise
                // endTransaction rolls all of it back.
                if (inserted) db.setTransactionSuccessful()
                db.endTransaction()
                db.setForeignKeyConstraintsEnabled(false)
            }
        }

        // Reads only the columns that exist in the current table
        fun readDataForUpgradeTable(db: SQLiteDatabase?): CompanyModel.Company {
            // Collects the names of the columns that the stored table really has, so that absent
            // columns can be skipped below.
            val columnNames = java.util.ArrayList<String?>()
            val existingColumnsCursor = db!!.rawQuery("PRAGMA table_info($TABLE_NAME)", null)
            if (existingColumnsCursor.moveToFirst()) {
                do {
                    columnNames.add(
                        existingColumnsCursor.getString(
                            existingColumnsCursor.getColumnIndex(
                                "name"
                            )
                        )
                    )
                } while (existingColumnsCursor.moveToNext())
            }
            // This cursor is closed before the data query opens its own.
            existingColumnsCursor.close()

            val sqlString = "select * from $TABLE_NAME"
            // The query has no WHERE or ORDER BY. Each row overwrites the same object, so with
            // several rows the result holds the row the cursor reached last.
            val cursor = db.rawQuery(sqlString, null)
            // Any field whose column is missing, or any field at all when there are no rows, keeps
            // the model's default value.
            val list = CompanyModel.Company()
            if (cursor.moveToFirst()) {
                do {
                    // Without this check, getColumnIndex would return -1 for an absent column and
                    // the get call would fail. For example, a table that lacks
                    // CustomerSalesControl leaves customerSalesControl at its default.
                    if (columnNames.contains(COL_Id)) {
                        list.id = cursor.getInt(cursor.getColumnIndex(COL_Id))
                    }
                    if (columnNames.contains(COL_HoldingName)) {
                        list.holdingName = cursor.getString(cursor.getColumnIndex(COL_HoldingName))
                    }
                    if (columnNames.contains(COL_CompanyName)) {
                        list.companyName = cursor.getString(cursor.getColumnIndex(COL_CompanyName))
                    }
                    if (columnNames.contains(COL_CompanyCode)) {
                        list.companyCode = cursor.getString(cursor.getColumnIndex(COL_CompanyCode))
                    }
                    if (columnNames.contains(COL_ImageUrl)) {
                        list.imageUrl = cursor.getString(cursor.getColumnIndex(COL_ImageUrl))
                    }
                    if (columnNames.contains(COL_Advanced)) {
                        // toBoolean is true only for the text "true" in any letter case: "TRUE"
                        // gives true, while "1" or "" gives false.
                        list.advanced =
                            cursor.getString(cursor.getColumnIndex(COL_Advanced)).toBoolean()
                    }
                    if (columnNames.contains(COL_HotSales)) {
                        list.hotSales =
                            cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                    }
                    if (columnNames.contains(COL_SendPayment)) {
                        list.sendPayment =
                            cursor.getString(cursor.getColumnIndex(COL_SendPayment)).toBoolean()
                    }
                    if (columnNames.contains(COL_BarcodeScanCamera)) {
                        list.barcodeScanCamera =
                            cursor.getString(cursor.getColumnIndex(COL_BarcodeScanCamera)).toBoolean()
                    }
                    if (columnNames.contains(COL_ServiceURL)) {
                        list.serverUrl = cursor.getString(cursor.getColumnIndex(COL_ServiceURL))
                    }
                    if (columnNames.contains(COL_OrcaApiUrl)) {
                        list.orcaapiurl = cursor.getString(cursor.getColumnIndex(COL_OrcaApiUrl))
                    }
                    if (columnNames.contains(COL_Transfer)) {
                        list.transfer =
                            cursor.getString(cursor.getColumnIndex(COL_Transfer)).toBoolean()
                    }
                    if (columnNames.contains(COL_DocumentLock)) {
                        list.documentLock =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentLock)).toBoolean()
                    }
                    if (columnNames.contains(COL_TransferShelfVisible)) {
                        list.transferShelfVisible =
                            cursor.getString(cursor.getColumnIndex(COL_TransferShelfVisible)).toBoolean()
                    }
                    if (columnNames.contains(COL_TransferStockVisible)) {
                        list.transferStockVisible =
                            cursor.getString(cursor.getColumnIndex(COL_TransferStockVisible)).toBoolean()
                    }
                    if (columnNames.contains(COL_DecimalUnits)) {
                        // Decimal units are kept as text and are not converted here.
                        list.decimalUnits =
                            cursor.getString(cursor.getColumnIndex(COL_DecimalUnits))
                    }
                    if (columnNames.contains(COL_IsMinimumSellingPrice)) {
                        list.isMinimumSellingPrice =
                            cursor.getString(cursor.getColumnIndex(COL_IsMinimumSellingPrice)).toBoolean()
                    }
                    if (columnNames.contains(COL_DefaultSelectFullUpdate)) {
                        list.defaultSelectFullUpdate =
                            cursor.getString(cursor.getColumnIndex(COL_DefaultSelectFullUpdate)).toBoolean()
                    }
                    if (columnNames.contains(COL_VisibleActualCost)) {
                        list.visibleActualCost =
                            cursor.getString(cursor.getColumnIndex(COL_VisibleActualCost)).toBoolean()
                    }
                    if (columnNames.contains(COL_SaveCategoryFilter)) {
                        list.saveCategoryFilter =
                            cursor.getString(cursor.getColumnIndex(COL_SaveCategoryFilter)).toBoolean()
                    }
                    if (columnNames.contains(COL_AlcoholSalesControl)) {
                        list.alcoholSalesControl =
                            cursor.getString(cursor.getColumnIndex(COL_AlcoholSalesControl)).toBoolean()
                    }
                    if (columnNames.contains(COL_QuickUpdate)) {
                        list.quickUpdate =
                            cursor.getString(cursor.getColumnIndex(COL_QuickUpdate)).toBoolean()
                    }
                    if (columnNames.contains(COL_VisibleBankInfo)) {
                        list.visibleBankInfo =
                            cursor.getString(cursor.getColumnIndex(COL_VisibleBankInfo)).toBoolean()
                    }
                    if (columnNames.contains(COL_EnableFreezerDegree)) {
                        list.enableFreezerDegree =
                            cursor.getString(cursor.getColumnIndex(COL_EnableFreezerDegree)).toBoolean()
                    }
                    if (columnNames.contains(COL_VisibleNewItemCatalog)) {
                        list.visibleNewItemCatalog =
                            cursor.getString(cursor.getColumnIndex(COL_VisibleNewItemCatalog)).toBoolean()
                    }
                    if (columnNames.contains(COL_CreditNoteControl)) {
                        list.creditNoteControl =
                            cursor.getString(cursor.getColumnIndex(COL_CreditNoteControl)).toBoolean()
                    }
                    if (columnNames.contains(COL_VisibleProfile)) {
                        list.visibleProfile =
                            cursor.getString(cursor.getColumnIndex(COL_VisibleProfile)).toBoolean()
                    }
                    if (columnNames.contains(COL_SalesLineDiscount)) {
                        list.salesLineDiscount =
                            cursor.getString(cursor.getColumnIndex(COL_SalesLineDiscount)).toBoolean()
                    }
                    if (columnNames.contains(COL_CustomerSalesControl)) {
                        list.customerSalesControl =
                            cursor.getString(cursor.getColumnIndex(COL_CustomerSalesControl)).toBoolean()
                    }
                } while (cursor.moveToNext())
            }
            // The single object is returned even when the table holds no rows.
            cursor.close()
            return list
        }

        /**
         * Works like readDataForUpgradeTable, but inside a try: any failure, including a null
         * database or a missing table, returns the object as filled up to that point.
         */
        fun readData(mDatabaseSqlLite: SQLiteDatabase?): CompanyModel.Company{
            val sqlString = "select * from $TABLE_NAME"
            val list = ArrayList<String?>()
            val cursor1: Cursor
            var company = CompanyModel.Company()

            try {
                // The !! turns a null database into an exception, which the catch below handles.
                cursor1 = mDatabaseSqlLite?.rawQuery("PRAGMA table_info($TABLE_NAME)", null)!!
                if (cursor1.moveToFirst()) {
                    do {
                        list.add(cursor1.getString(cursor1.getColumnIndex("name")))
                    } while (cursor1.moveToNext())
                }
                cursor1.close()

                // Smart-cast to non-null by the !! above, so no safe call is needed here.
                val cursor = mDatabaseSqlLite.rawQuery(sqlString, null)
                // With no rows, the loop is skipped and the default model is returned.
                if (cursor.moveToFirst()) {
                    do {
                        if (list.contains(COL_Id)) {
                            company.id = cursor.getInt(cursor.getColumnIndex(COL_Id))
                        }
                        if (list.contains(COL_HoldingName)) {
                            company.holdingName = cursor.getString(cursor.getColumnIndex(COL_HoldingName))
                        }
                        if (list.contains(COL_CompanyName)) {
                            company.companyName = cursor.getString(cursor.getColumnIndex(COL_CompanyName))
                        }
                        if (list.contains(COL_CompanyCode)) {
                            company.companyCode = cursor.getString(cursor.getColumnIndex(COL_CompanyCode))
                        }
                        if (list.contains(COL_ImageUrl)) {
                            company.imageUrl = cursor.getString(cursor.getColumnIndex(COL_ImageUrl))
                        }
                        if (list.contains(COL_Advanced)) {
                            company.advanced =
                                cursor.getString(cursor.getColumnIndex(COL_Advanced)).toBoolean()
                        }
                        if (list.contains(COL_HotSales)) {
                            company.hotSales =
                                cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        }
                        if (list.contains(COL_SendPayment)) {
                            company.sendPayment =
                                cursor.getString(cursor.getColumnIndex(COL_SendPayment)).toBoolean()
                        }
                        if (list.contains(COL_BarcodeScanCamera)) {
                            company.barcodeScanCamera =
                                cursor.getString(cursor.getColumnIndex(COL_BarcodeScanCamera)).toBoolean()
                        }
                        if (list.contains(COL_ServiceURL)) {
                            company.serverUrl = cursor.getString(cursor.getColumnIndex(COL_ServiceURL))
                        }
                        if (list.contains(COL_OrcaApiUrl)) {
                            company.orcaapiurl = cursor.getString(cursor.getColumnIndex(COL_OrcaApiUrl))
                        }
                        if (list.contains(COL_Transfer)) {
                            company.transfer =
                                cursor.getString(cursor.getColumnIndex(COL_Transfer)).toBoolean()
                        }
                        if (list.contains(COL_DocumentLock)) {
                            company.documentLock =
                                cursor.getString(cursor.getColumnIndex(COL_DocumentLock)).toBoolean()
                        }
                        if (list.contains(COL_TransferShelfVisible)) {
                            company.transferShelfVisible =
                                cursor.getString(cursor.getColumnIndex(COL_TransferShelfVisible)).toBoolean()
                        }
                        if (list.contains(COL_TransferStockVisible)) {
                            company.transferStockVisible =
                                cursor.getString(cursor.getColumnIndex(COL_TransferStockVisible)).toBoolean()
                        }
                        if (list.contains(COL_DecimalUnits)) {
                            company.decimalUnits =
                                cursor.getString(cursor.getColumnIndex(COL_DecimalUnits))
                        }
                        if (list.contains(COL_IsMinimumSellingPrice)) {
                            company.isMinimumSellingPrice =
                                cursor.getString(cursor.getColumnIndex(COL_IsMinimumSellingPrice)).toBoolean()
                        }
                        if (list.contains(COL_DefaultSelectFullUpdate)) {
                            company.defaultSelectFullUpdate =
                                cursor.getString(cursor.getColumnIndex(COL_DefaultSelectFullUpdate)).toBoolean()
                        }
                        if (list.contains(COL_VisibleActualCost)) {
                            company.visibleActualCost =
                                cursor.getString(cursor.getColumnIndex(COL_VisibleActualCost)).toBoolean()
                        }
                        if (list.contains(COL_SaveCategoryFilter)) {
                            company.saveCategoryFilter =
                                cursor.getString(cursor.getColumnIndex(COL_SaveCategoryFilter)).toBoolean()
                        }
                        if (list.contains(COL_AlcoholSalesControl)) {
                            company.alcoholSalesControl =
                                cursor.getString(cursor.getColumnIndex(COL_AlcoholSalesControl)).toBoolean()
                        }
                        if (list.contains(COL_QuickUpdate)) {
                            company.quickUpdate =
                                cursor.getString(cursor.getColumnIndex(COL_QuickUpdate)).toBoolean()
                        }
                        if (list.contains(COL_VisibleBankInfo)) {
                            company.visibleBankInfo =
                                cursor.getString(cursor.getColumnIndex(COL_VisibleBankInfo)).toBoolean()
                        }
                        if (list.contains(COL_EnableFreezerDegree)) {
                            company.enableFreezerDegree =
                                cursor.getString(cursor.getColumnIndex(COL_EnableFreezerDegree)).toBoolean()
                        }
                        if (list.contains(COL_VisibleNewItemCatalog)) {
                            company.visibleNewItemCatalog =
                                cursor.getString(cursor.getColumnIndex(COL_VisibleNewItemCatalog)).toBoolean()
                        }
                        if (list.contains(COL_CreditNoteControl)) {
                            company.creditNoteControl =
                                cursor.getString(cursor.getColumnIndex(COL_CreditNoteControl)).toBoolean()
                        }
                        if (list.contains(COL_VisibleProfile)) {
                            company.visibleProfile =
                                cursor.getString(cursor.getColumnIndex(COL_VisibleProfile)).toBoolean()
                        }
                        if (list.contains(COL_SalesLineDiscount)) {
                            company.salesLineDiscount =
                                cursor.getString(cursor.getColumnIndex(COL_SalesLineDiscount)).toBoolean()
                        }
                        if (list.contains(COL_CustomerSalesControl)) {
                            company.customerSalesControl =
                                cursor.getString(cursor.getColumnIndex(COL_CustomerSalesControl)).toBoolean()
                        }
                    } while (cursor.moveToNext())
                }
                // The data cursor is closed only on the normal path; the catch below does not
                // close it.
                cursor.close()
            }
            catch (e: Exception){
                // The exception is only printed; the caller gets the partly or wholly default
                // object and no sign of the failure.
                e.printStackTrace()
            }
            return company
        }

        /**
         * Adds one row without removing existing ones. Because Id is INTEGER PRIMARY KEY,
         * inserting an id that is already stored fails the constraint; the catch prints it and the
         * transaction ends without a commit, so nothing changes.
         */
        fun insertData(userCompanyData: CompanyModel.Company?, mDatabaseSqlLite: SQLiteDatabase?){
            val sqlString =
                "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // The statement is compiled before the transaction opens, through the same nullable
            // database reference.
            val statement = mDatabaseSqlLite?.compileStatement(sqlString)
            // The single insert runs in a transaction, so it only counts once
            // setTransactionSuccessful is reached.
            mDatabaseSqlLite?.beginTransaction()
            try {
                statement!!.clearBindings()
                // A null userCompanyData throws here, and the catch leaves the transaction
                // uncommitted.
                statement.bindDouble(1, userCompanyData!!.id.toDouble())
                // Unlike FullAlterTable, this does not guard against null, so a null holdingName
                // makes bindString throw and the row is not inserted. The same holds for the other
                // plain text binds in this method.
                statement.bindString(2, userCompanyData.holdingName)
                statement.bindString(3, userCompanyData.companyName)
                statement.bindString(4, userCompanyData.companyCode)
                statement.bindString(5, userCompanyData.imageUrl)
                statement.bindString(6, userCompanyData.advanced.toString())
                statement.bindString(7, userCompanyData.hotSales.toString())
                statement.bindString(8, userCompanyData.sendPayment.toString())
                statement.bindString(9, userCompanyData.barcodeScanCamera.toString())
                statement.bindString(10, userCompanyData.serverUrl)
                // orcaapiurl is the one text field turned from null into an empty string before
                // binding.
                statement.bindString(11, if (userCompanyData.orcaapiurl == null) "" else userCompanyData.orcaapiurl)
                statement.bindString(12, userCompanyData.transfer.toString())
                statement.bindString(13, userCompanyData.documentLock.toString())
                statement.bindString(14, userCompanyData.transferShelfVisible.toString())
                statement.bindString(15, userCompanyData.transferStockVisible.toString())
                statement.bindString(16, userCompanyData.decimalUnits)
                statement.bindString(17, userCompanyData.isMinimumSellingPrice.toString())
                statement.bindString(18, userCompanyData.defaultSelectFullUpdate.toString())
                statement.bindString(19, userCompanyData.visibleActualCost.toString())
                statement.bindString(20, userCompanyData.saveCategoryFilter.toString())
                statement.bindString(21, userCompanyData.alcoholSalesControl.toString())
                statement.bindString(22, userCompanyData.quickUpdate.toString())
                statement.bindString(23, userCompanyData.visibleBankInfo.toString())
                statement.bindString(24, userCompanyData.enableFreezerDegree.toString())
                statement.bindString(25, userCompanyData.visibleNewItemCatalog.toString())
                statement.bindString(26, userCompanyData.creditNoteControl.toString())
                statement.bindString(27, userCompanyData.visibleProfile.toString())
                statement.bindString(28, userCompanyData.salesLineDiscount.toString())
                statement.bindString(29, userCompanyData.customerSalesControl.toString())

                // The return value, the new rowid, is not used.
                statement.executeInsert()
                // Reached only when every bind and the insert succeeded; endTransaction commits
                // only after this call.
                mDatabaseSqlLite?.setTransactionSuccessful()
            }
            catch (ex: Exception){
                // Failures are printed and not passed on, so a caller can't tell whether the row
                // was written.
                ex.printStackTrace()
            }
            finally {
                statement!!.close()
                // Without a successful mark this rolls the insert back.
                mDatabaseSqlLite?.endTransaction()
            }
        }

        /**
         * Swaps whatever the table holds for exactly one row built from company. If anything
         * fails, the table keeps its previous contents.
         */
        fun updateCommpanyInformation(company: CompanyModel.Company?, mDatabaseSqlLite: SQLiteDatabase?){
            val sqlString =
                "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // A null database throws here, before anything else runs.
            val statement = mDatabaseSqlLite!!.compileStatement(sqlString)
            // The transaction covers both the delete and the insert.
            mDatabaseSqlLite.beginTransaction()
            try {
                // A null where clause deletes every row.
                mDatabaseSqlLite.delete(TABLE_NAME, null, null)
                // The !! is redundant: compileStatement on a non-null database returns a non-null
                // statement.
                statement!!.clearBindings()
                // A null company throws here, after the delete but before
                // setTransactionSuccessful, so the rollback brings the deleted rows back.
                statement.bindDouble(1, company!!.id.toDouble())
                statement.bindString(2, company.holdingName)
                statement.bindString(3, company.companyName)
                statement.bindString(4, company.companyCode)
                statement.bindString(5, company.imageUrl)
                statement.bindString(6, company.advanced.toString())
                statement.bindString(7, company.hotSales.toString())
                statement.bindString(8, company.sendPayment.toString())
                statement.bindString(9, company.barcodeScanCamera.toString())
                // The same null rule as in insertData applies: null serverUrl, decimalUnits or
                // another unguarded text field makes bindString throw, and the update is rolled
                // back.
                statement.bindString(10, company.serverUrl)
                statement.bindString(11, if (company.orcaapiurl == null) "" else company.orcaapiurl)
                statement.bindString(12, company.transfer.toString())
                statement.bindString(13, company.documentLock.toString())
                statement.bindString(14, company.transferShelfVisible.toString())
                statement.bindString(15, company.transferStockVisible.toString())
                statement.bindString(16, company.decimalUnits)
                statement.bindString(17, company.isMinimumSellingPrice.toString())
                statement.bindString(18, company.defaultSelectFullUpdate.toString())
                statement.bindString(19, company.visibleActualCost.toString())
                statement.bindString(20, company.saveCategoryFilter.toString())
                statement.bindString(21, company.alcoholSalesControl.toString())
                statement.bindString(22, company.quickUpdate.toString())
                statement.bindString(23, company.visibleBankInfo.toString())
                statement.bindString(24, company.enableFreezerDegree.toString())
                statement.bindString(25, company.visibleNewItemCatalog.toString())
                statement.bindString(26, company.creditNoteControl.toString())
                statement.bindString(27, company.visibleProfile.toString())
                statement.bindString(28, company.salesLineDiscount.toString())
                statement.bindString(29, company.customerSalesControl.toString())
                statement.executeInsert()
                // Only this call lets endTransaction commit both the delete and the new row
                // together.
                mDatabaseSqlLite.setTransactionSuccessful()
            }
            catch (ex: Exception){
                ex.printStackTrace()
            }
            finally {
                statement!!.close()
                // Commits or rolls back the delete and the insert as a single unit.
                mDatabaseSqlLite.endTransaction()
            }
        }

        /**
         * Deletes every row but keeps the table. It runs outside any transaction and is not
         * wrapped in a try, so a null database or a missing table throws to the caller.
         */
        fun deleteAllData(mDatabaseSqlLite: SQLiteDatabase?){
            mDatabaseSqlLite!!.delete(TABLE_NAME, null, null)
        }

        /**
         * Reads only the CompanyName column and returns an empty string on any failure.
         */
        fun companyName(mDatabaseSqlLite: SQLiteDatabase?): String{
            var sqlString = ""
            var list: CompanyModel.Company
            var name: String
            try {
                sqlString = "select $COL_CompanyName from $TABLE_NAME"
                // A null database or a missing table throws here, and the catch turns that into an
                // empty string.
                val cursor = mDatabaseSqlLite!!.rawQuery(sqlString, null)
                list = CompanyModel.Company()
                // With several rows, the value from the row read last is the one kept.
                if (cursor!!.moveToFirst()) {
                    do {
                        list.companyName =
                            cursor.getString(cursor.getColumnIndex(COL_CompanyName))
                    } while (cursor.moveToNext())
                }
                cursor.close()
                // When no row was read, the value is the model's default; if that, or the stored
                // value, is null, the !! throws and the method returns "".
                name = list.companyName!!
            }
            catch (e: Exception){
                // Every exception is mapped to an empty string, so "" means either no usable name
                // or a failed read.
                name = ""
            }
            return name
        }

        /**
         * Same pattern as companyName, for the ServiceURL column, which the model holds in
         * serverUrl.
         */
        fun companyServiceUrl(mDatabaseSqlLite: SQLiteDatabase?): String{
            var sqlString = ""
            var list: CompanyModel.Company
            var serviceUrl: String
            try {
                sqlString = "select $COL_ServiceURL from $TABLE_NAME"
                // A null database or a missing table throws here and ends up as an empty string.
                val cursor = mDatabaseSqlLite!!.rawQuery(sqlString, null)
                list = CompanyModel.Company()
                if (cursor!!.moveToFirst()) {
                    do {
                        // Each row overwrites the value, so the row read last decides the result.
                        list.serverUrl = cursor.getString(cursor.getColumnIndex(COL_ServiceURL))
                    } while (cursor.moveToNext())
                }
                cursor.close()
                // A null URL, whether stored or left as the model's default when no row exists,
                // makes the !! throw, and the catch returns "".
                serviceUrl = list.serverUrl!!
            }
            catch (e: Exception){
                // As in companyName, an empty result does not tell a missing value apart from a
                // failed query.
                serviceUrl = ""
            }
            return serviceUrl
        }
    }

}
