/*
 * Keeps a SystemSetup settings table in a SQLite database and maps its rows to and from
 * SystemSetupModel.SystemSetup. TableCreate builds the table and insertData adds a row. The many
 * small update methods each rewrite one or two columns, nearly all of them on the row whose Id is
 * 1. Flags are written as the text produced by toString and read back through toBoolean, so only
 * text equal to true, in any letter case, reads as true. readData and getSystemSetup fold every
 * row into one model, so the last row's values win, and FullAlterTable rebuilds the table with the
 * current columns, carrying old values across through readDataForUpgradeTable.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Every member lives in the companion object, so callers use the class name without an instance,
 * and each method receives the database it works on as a parameter.
 */
class SystemSetupDatabaseController {
    companion object DatabaseController {
        /**
         * These column constants are shared by the CREATE, INSERT, ContentValues and cursor
         * lookups, so renaming one changes the SQL name everywhere at once. An existing database
         * keeps its old column until FullAlterTable rebuilds the table.
         */
        private const val TABLE_NAME = "SystemSetup"
        private const val COL_Id = "Id"
        private const val COL_BarcodeMode = "BarcodeMode"
        /**
         * The trailing space is harmless where the name is spliced into SQL text, because the
         * identifier ends at the whitespace. It is still part of the string wherever the constant
         * is compared or looked up by name.
         */
        private const val COL_FirstUpdateWarehouse = "FirstUpdateWarehouse "
        private const val COL_LastModifiedDateTime = "LastModifiedDateTime"
        private const val COL_ActiveCompany = "ActiveCompany"
        private const val COL_DeviceId = "DeviceId"
        private const val COL_SortByAscending = "SortByAscending"
        private const val COL_SortSelection = "SortSelection"
        private const val COL_CatalogUsageType = "CatalogUsageType"
        private const val COL_BarcodeReader = "BarcodeReader"
        private const val COL_DeviceType = "DeviceType"
        private const val COL_HotSales = "HotSales"
        private const val COL_LastSalesOnCreditCatalog = "LastSalesOnCreditCatalog"
        private const val COL_SearchDesc2onCatalog = "SearchDesc2onCatalog"
        private const val COL_TotalAmountOnReturnReceipt = "TotalAmountOnReturnReceipt"
        private const val COL_LinePriceOnOrderReceipt = "LinePriceOnOrderReceipt"
        private const val COL_AppVersion = "AppVersion"
        private const val COL_CatalogGridSize = "CatalogGridSize"
        private const val COL_LastSalesHowManyMonthsAgo = "LastSalesHowManyMonthsAgo"
        private const val COL_ReceiptSingleLineDesign = "ReceiptSingleLineDesign"
        private const val COL_SelectedCategories = "SelectedCategories"
        private const val COL_SelectedSubCategories = "SelectedSubCategories"
        /**
         * Creates the table with all current columns. Because of IF NOT EXISTS, a second call does
         * nothing, and it never adds a column to a table that already exists; FullAlterTable
         * covers that case. SQL errors are printed rather than thrown.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // Id comes first, followed by BarcodeMode, FirstUpdateWarehouse and
                // LastModifiedDateTime at positions 1 to 3. The positional reads in readData and
                // readDataForUpgradeTable depend on this order, so inserting a column before them
                // would shift those reads.
                val sqlQuery =
                    ("CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
                            + "$COL_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "$COL_BarcodeMode  TEXT,"
                            + "$COL_FirstUpdateWarehouse NVARCHAR,"
                            + "$COL_LastModifiedDateTime NVARCHAR,"
                            + "$COL_ActiveCompany NVARCHAR,"
                            + "$COL_SortByAscending NVARCHAR,"
                            + "$COL_SortSelection NVARCHAR,"
                            + "$COL_DeviceId INTEGER,"
                            + "$COL_CatalogUsageType NVARCHAR,"
                            + "$COL_BarcodeReader NVARCHAR,"
                            + "$COL_DeviceType NVARCHAR,"
                            + "$COL_HotSales NVARCHAR,"
                            + "$COL_LastSalesOnCreditCatalog NVARCHAR,"
                            + "$COL_SearchDesc2onCatalog NVARCHAR,"
                            + "$COL_TotalAmountOnReturnReceipt NVARCHAR,"
                            + "$COL_LinePriceOnOrderReceipt NVARCHAR,"
                            + "$COL_AppVersion NVARCHAR,"
                            + "$COL_CatalogGridSize INTEGER,"
                            + "$COL_LastSalesHowManyMonthsAgo INTEGER,"
                            + "$COL_ReceiptSingleLineDesign NVARCHAR,"
                            + "$COL_SelectedCategories NVARCHAR,"
                            + "$COL_SelectedSubCategories NVARCHAR)")
                // The safe call skips creation when database is null, and no error is raised.
                database?.execSQL(sqlQuery)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table in place. It creates New_SystemSetup with the full current schema,
         * copies one row of old values into it, drops the old table and renames the new one to
         * SystemSetup, all inside one transaction with foreign key checks off. A null database
         * throws at the first !! before any step runs.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            // Foreign key checks are switched off before the transaction begins, because Android
            // does not allow this switch while a transaction is open. With checks off, the later
            // drop of the old table is not checked against references to it.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            // This column list must stay identical to TableCreate's, so that the renamed table
            // matches what a fresh install builds.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS New_SystemSetup (" +
                        "$COL_Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "$COL_BarcodeMode  TEXT,"
                        + "$COL_FirstUpdateWarehouse NVARCHAR,"
                        + "$COL_LastModifiedDateTime NVARCHAR,"
                        + "$COL_ActiveCompany NVARCHAR,"
                        + "$COL_SortByAscending NVARCHAR,"
                        + "$COL_SortSelection NVARCHAR,"
                        + "$COL_DeviceId INTEGER,"
                        + "$COL_CatalogUsageType NVARCHAR,"
                        + "$COL_BarcodeReader NVARCHAR,"
                        + "$COL_DeviceType NVARCHAR,"
                        + "$COL_HotSales NVARCHAR,"
                        + "$COL_LastSalesOnCreditCatalog NVARCHAR,"
                        + "$COL_SearchDesc2onCatalog NVARCHAR,"
                        + "$COL_TotalAmountOnReturnReceipt NVARCHAR,"
                        + "$COL_LinePriceOnOrderReceipt NVARCHAR,"
                        + "$COL_AppVersion NVARCHAR,"
                        + "$COL_CatalogGridSize INTEGER,"
                        + "$COL_LastSalesHowManyMonthsAgo INTEGER,"
                        + "$COL_ReceiptSingleLineDesign NVARCHAR,"
                        + "$COL_SelectedCategories NVARCHAR,"
                        + "$COL_SelectedSubCategories NVARCHAR)"
            )
            // Only one model comes back, holding the last row of the old table, so at most one row
            // is carried into the new table. This call sits before the try, so an exception from
            // it leaves the method before the drop and rename.
            val data = readDataForUpgradeTable(database)
            // Id and LastModifiedDateTime are left out of the column list, so the new row gets an
            // AUTOINCREMENT Id and a NULL timestamp. Missing old values fall back to defaults:
            // false for flags, an empty string for text, 0 for DeviceId, 9 for CatalogGridSize and
            // 1 for LastSalesHowManyMonthsAgo. BarcodeMode, AppVersion and the two category
            // columns have no fallback, so Kotlin's toString turns a null there into the text
            // null.
            try {
                // Values are bound as arguments instead of being concatenated into the SQL
                database.execSQL(
                    "INSERT INTO " + "New_SystemSetup" + " (" + COL_BarcodeMode + ", "
                            + COL_FirstUpdateWarehouse + ", " + COL_ActiveCompany + ", "
                            + COL_SortByAscending + ", " + COL_SortSelection + ", "
                            + COL_DeviceId + ", " + COL_CatalogUsageType + ", "
                            + COL_BarcodeReader + ", " + COL_DeviceType + ", "
                            + COL_HotSales + ", " + COL_LastSalesOnCreditCatalog + ", "
                            + COL_SearchDesc2onCatalog + ", " + COL_TotalAmountOnReturnReceipt + ", "
                            + COL_LinePriceOnOrderReceipt + "," + COL_AppVersion + ","
                            + COL_CatalogGridSize + "," + COL_LastSalesHowManyMonthsAgo + ","
                            + COL_ReceiptSingleLineDesign + "," + COL_SelectedCategories + ","
                            + COL_SelectedSubCategories + ") "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    arrayOf<Any?>(
                        data!!.barcodeMode.toString(),
                        (data.firstUpdateSales ?: "false").toString(),
                        (data.activeCompany ?: "").toString(),
                        (data.sortByAscending ?: "false").toString(),
                        (data.sortSelection ?: "").toString(),
                        data.deviceId ?: 0,
                        (data.catalogUsageType ?: "").toString(),
                        (data.barcodeReader ?: "").toString(),
                        (data.deviceType ?: "").toString(),
                        (data.hotSales ?: "false").toString(),
                        (data.lastSalesOnCreditCatalog ?: "false").toString(),
                        (data.searchDesc2onCatalog ?: "false").toString(),
                        (data.totalAmountOnReturnReceipt ?: "false").toString(),
                        (data.linePriceOnOrderReceipt ?: "false").toString(),
                        data.appVersion.toString(),
                        data.catalogGridSize ?: 9,
                        data.lastSalesHowManyMonthsAgo ?: 1,
                        (data.receiptSingleLineDesign ?: "false").toString(),
                        data.selectedCategories.toString(),
                        data.selectedSubCategories.toString()
                    )
                )
            } catch (ex: Exception) {
                // A failed insert is only printed, and the finally block below still runs.
                ex.printStackTrace()
            } finally {
                // The finally block always runs, so the old table is dropped and the new one
                // renamed whether or not the insert succeeded. The transaction is then marked
                // successful and committed in either case.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + " ")
                // The rename gives the new table the old name, so every other method keeps working
                // against SystemSetup.
                database.execSQL(
                    "ALTER TABLE " + "New_SystemSetup" + " RENAME TO " + TABLE_NAME
                )
                // setTransactionSuccessful must come before endTransaction. endTransaction then
                // commits the create, insert, drop and rename together.
                database.setTransactionSuccessful()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * Reads an old-schema table that may lack some current columns. It first lists the real
         * column names, then reads each field only when its column exists. A missing column
         * therefore leaves that model field at its default, instead of reading with the -1 that
         * getColumnIndex returns for an unknown name.
         */
        fun readDataForUpgradeTable(database: SQLiteDatabase?): SystemSetupModel.SystemSetup? {
// SQL query to retrieve the table schema
            val sql = "PRAGMA table_info($TABLE_NAME)"

// Execute the query
            val cursor: Cursor? = database!!.rawQuery(sql, null)

// Loop through the result set and add the column names to a list
            val columnNames = mutableListOf<String>()
            if (cursor!!.moveToFirst()) {
                do {
                    val columnName = cursor.getString(cursor.getColumnIndex("name"))
                    columnNames.add(columnName)
                } while (cursor.moveToNext())
            }

// Close the cursor
            cursor.close()

            // A single model is filled from every row. With two rows, the second row's values
            // overwrite the first's, and only those are returned. With no rows, the loop is
            // skipped and the model comes back as constructed, so FullAlterTable writes its
            // fallback values.
            val model = SystemSetupModel.SystemSetup()
            val sqlQuery = "select * from $TABLE_NAME"
            val cursorN: Cursor? = database.rawQuery(sqlQuery, null)
            if (cursorN!!.moveToFirst()) {
                do {
                    // Id is read only when the column is present. FullAlterTable does not copy it,
                    // so the rebuilt row gets a fresh Id anyway.
                    if (columnNames.contains(COL_Id))
                        model.id = cursorN.getInt(cursorN.getColumnIndex(COL_Id))
                    if (columnNames.contains(COL_BarcodeMode))
                        model.barcodeMode =
                            cursorN.getString(cursorN.getColumnIndex(COL_BarcodeMode))
                    // FirstUpdateWarehouse and LastModifiedDateTime are read by column position
                    model.firstUpdateSales =
                        cursorN.getString(2)
                            .toBoolean()
                    // Unlike the guarded reads around them, the two positional reads run whether
                    // or not such columns exist. They rely on the old table having the column
                    // order set in TableCreate.
                    model.lastModifiedDateTime =
                        cursorN.getString(3)
                    // Flag columns hold text such as true or false and are turned back into
                    // Booleans with toBoolean. That gives true only for true in any letter case,
                    // so text such as 1 or yes reads as false.
                    if (columnNames.contains(COL_ActiveCompany))
                        model.activeCompany =
                            cursorN.getString(cursorN.getColumnIndex(COL_ActiveCompany)).toBoolean()
                    if (columnNames.contains(COL_SortByAscending))
                        model.sortByAscending =
                            cursorN.getString(cursorN.getColumnIndex(COL_SortByAscending))
                                .toBoolean()
                    if (columnNames.contains(COL_SortSelection))
                        model.sortSelection =
                            cursorN.getString(cursorN.getColumnIndex(COL_SortSelection))
                    // Besides Id, DeviceId, CatalogGridSize and LastSalesHowManyMonthsAgo are the
                    // only INTEGER columns, and the only ones read with getInt.
                    if (columnNames.contains(COL_DeviceId))
                        model.deviceId = cursorN.getInt(cursorN.getColumnIndex(COL_DeviceId))
                    if (columnNames.contains(COL_CatalogUsageType))
                        model.catalogUsageType =
                            cursorN.getString(cursorN.getColumnIndex(COL_CatalogUsageType))
                    if (columnNames.contains(COL_BarcodeReader))
                        model.barcodeReader =
                            cursorN.getString(cursorN.getColumnIndex(COL_BarcodeReader))
                    if (columnNames.contains(COL_DeviceType))
                        model.deviceType = cursorN.getString(cursorN.getColumnIndex(COL_DeviceType))
                    if (columnNames.contains(COL_HotSales))
                        model.hotSales = cursorN.getString(cursorN.getColumnIndex(COL_HotSales))
                            .toBoolean()
                    if (columnNames.contains(COL_LastSalesOnCreditCatalog))
                        model.lastSalesOnCreditCatalog =
                            cursorN.getString(cursorN.getColumnIndex(COL_LastSalesOnCreditCatalog))
                                .toBoolean()
                    if (columnNames.contains(COL_SearchDesc2onCatalog))
                        model.searchDesc2onCatalog =
                            cursorN.getString(cursorN.getColumnIndex(COL_SearchDesc2onCatalog))
                                .toBoolean()
                    if (columnNames.contains(COL_TotalAmountOnReturnReceipt))
                        model.totalAmountOnReturnReceipt =
                            cursorN.getString(cursorN.getColumnIndex(COL_TotalAmountOnReturnReceipt))
                                .toBoolean()
                    if (columnNames.contains(COL_LinePriceOnOrderReceipt))
                        model.linePriceOnOrderReceipt =
                            cursorN.getString(cursorN.getColumnIndex(COL_LinePriceOnOrderReceipt))
                                .toBoolean()
                    if (columnNames.contains(COL_AppVersion))
                        model.appVersion =
                            cursorN.getString(cursorN.getColumnIndex(COL_AppVersion))
                    if (columnNames.contains(COL_CatalogGridSize))
                        model.catalogGridSize =
                            cursorN.getInt(cursorN.getColumnIndex(COL_CatalogGridSize))
                    if (columnNames.contains(COL_LastSalesHowManyMonthsAgo))
                        model.lastSalesHowManyMonthsAgo =
                            cursorN.getInt(cursorN.getColumnIndex(COL_LastSalesHowManyMonthsAgo))
                    if (columnNames.contains(COL_ReceiptSingleLineDesign))
                        model.receiptSingleLineDesign =
                            cursorN.getString(cursorN.getColumnIndex(COL_ReceiptSingleLineDesign))
                                .toBoolean()
                    if (columnNames.contains(COL_SelectedCategories))
                        model.selectedCategories =
                            cursorN.getString(cursorN.getColumnIndex(COL_SelectedCategories))
                    if (columnNames.contains(COL_SelectedSubCategories))
                        model.selectedSubCategories =
                            cursorN.getString(cursorN.getColumnIndex(COL_SelectedSubCategories))
                } while (cursorN.moveToNext())
            }
            cursorN.close()
            // A model is always returned, never null, so the !! applied to it in FullAlterTable
            // does not fire.
            return model
        }

        /**
         * Drops the table together with its rows. IF EXISTS makes this a no-op when the table is
         * absent, and a null database is skipped. TableCreate must run again before any other
         * method can use the table.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val sqlQuery = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(sqlQuery)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Reads every row into one model without the column checks of readDataForUpgradeTable, so
         * it expects the current schema. The flag reads use !!, so a NULL in any flag column
         * throws. The empty catch then returns the model filled only up to that field, without
         * logging anything.
         */
        fun readData(database: SQLiteDatabase?): SystemSetupModel.SystemSetup {
            val model = SystemSetupModel.SystemSetup()
            try {
                val sqlQuery = "select * from $TABLE_NAME"
                val cursor: Cursor? = database!!.rawQuery(sqlQuery, null)

                // As in readDataForUpgradeTable, the loop overwrites one model, so the last row
                // wins, and an empty table returns the model as constructed.
                if (cursor!!.moveToFirst()) {
                    do {
                        model.id = cursor.getInt(cursor.getColumnIndex(COL_Id))
                        model.barcodeMode = cursor.getString(cursor.getColumnIndex(COL_BarcodeMode))
                        // FirstUpdateWarehouse and LastModifiedDateTime are read by column position
                        model.firstUpdateSales =
                            cursor.getString(2)!!
                                .toBoolean()
                        model.lastModifiedDateTime =
                            cursor.getString(3)
                        model.activeCompany =
                            cursor.getString(cursor.getColumnIndex(COL_ActiveCompany))!!.toBoolean()
                        model.sortByAscending =
                            cursor.getString(cursor.getColumnIndex(COL_SortByAscending))!!
                                .toBoolean()
                        model.sortSelection = cursor.getString(cursor.getColumnIndex(COL_SortSelection))
                        model.deviceId = cursor.getInt(cursor.getColumnIndex(COL_DeviceId))
                        model.catalogUsageType =
                            cursor.getString(cursor.getColumnIndex(COL_CatalogUsageType))
                        model.barcodeReader = cursor.getString(cursor.getColumnIndex(COL_BarcodeReader))
                        model.deviceType = cursor.getString(cursor.getColumnIndex(COL_DeviceType))
                        model.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales))!!.toBoolean()
                        model.lastSalesOnCreditCatalog =
                            cursor.getString(cursor.getColumnIndex(COL_LastSalesOnCreditCatalog))!!
                                .toBoolean()
                        model.searchDesc2onCatalog =
                            cursor.getString(cursor.getColumnIndex(COL_SearchDesc2onCatalog))!!
                                .toBoolean()
                        model.totalAmountOnReturnReceipt =
                            cursor.getString(cursor.getColumnIndex(COL_TotalAmountOnReturnReceipt))!!
                                .toBoolean()
                        model.linePriceOnOrderReceipt =
                            cursor.getString(cursor.getColumnIndex(COL_LinePriceOnOrderReceipt))!!
                                .toBoolean()
                        model.appVersion = cursor.getString(cursor.getColumnIndex(COL_AppVersion))
                        model.catalogGridSize = cursor.getInt(cursor.getColumnIndex(COL_CatalogGridSize))
                        model.lastSalesHowManyMonthsAgo =
                            cursor.getInt(cursor.getColumnIndex(COL_LastSalesHowManyMonthsAgo))
                        model.receiptSingleLineDesign =
                            cursor.getString(cursor.getColumnIndex(COL_ReceiptSingleLineDesign))!!
                                .toBoolean()
                        model.selectedCategories =
                            cursor.getString(cursor.getColumnIndex(COL_SelectedCategories))
                        model.selectedSubCategories =
                            cursor.getString(cursor.getColumnIndex(COL_SelectedSubCategories))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            // Callers get a model in every case, and a failed read shows only as fields left at
            // their defaults.
            return model
        }


        /**
         * Inserts one row from the model, leaving Id to AUTOINCREMENT and LastModifiedDateTime
         * NULL until updateSystemSetupLastModifiedDateTime fills it. Most update methods match
         * Id=1, so they reach this row only when it receives that Id, as the first row of a fresh
         * table does.
         */
        fun insertData(systemSetup: SystemSetupModel.SystemSetup, database: SQLiteDatabase?) {
            try {
                // Twenty columns, twenty placeholders and twenty bind arguments must stay in the
                // same order, so adding a column means changing all three, here and in
                // FullAlterTable. Most values go through toString, which writes a Boolean as true
                // or false and a null as the text null. Only CatalogGridSize,
                // LastSalesHowManyMonthsAgo and ReceiptSingleLineDesign get fallbacks, of 9, 1 and
                // false.
                val sqlQuery = (
                        "INSERT INTO $TABLE_NAME ("+ COL_BarcodeMode + ", "
                                + COL_FirstUpdateWarehouse + ", "
                                + COL_ActiveCompany + ", "
                                + COL_SortByAscending + ", "
                                + COL_SortSelection + ", "
                                + COL_DeviceId + ", "
                                + COL_CatalogUsageType + ", "
                                + COL_BarcodeReader + ", "
                                + COL_DeviceType + ", "
                                + COL_HotSales + ", "
                                + COL_LastSalesOnCreditCatalog + ", "
                                + COL_SearchDesc2onCatalog + ", "
                                + COL_TotalAmountOnReturnReceipt + ", "
                                + COL_LinePriceOnOrderReceipt + ", "
                                + COL_AppVersion + ", "
                                + COL_CatalogGridSize + ","
                                + COL_LastSalesHowManyMonthsAgo + ","
                                + COL_ReceiptSingleLineDesign + ","
                                + COL_SelectedCategories + ","
                                + COL_SelectedSubCategories + ") "
                                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                        )
                // Values are bound as arguments instead of being concatenated into the SQL
                val bindArgs = arrayOf<Any?>(
                    systemSetup.barcodeMode.toString(),
                    systemSetup.firstUpdateSales.toString(),
                    systemSetup.activeCompany.toString(),
                    systemSetup.sortByAscending.toString(),
                    systemSetup.sortSelection.toString(),
                    systemSetup.deviceId,
                    systemSetup.catalogUsageType.toString(),
                    systemSetup.barcodeReader.toString(),
                    systemSetup.deviceType.toString(),
                    systemSetup.hotSales.toString(),
                    systemSetup.lastSalesOnCreditCatalog.toString(),
                    systemSetup.searchDesc2onCatalog.toString(),
                    systemSetup.totalAmountOnReturnReceipt.toString(),
                    systemSetup.linePriceOnOrderReceipt.toString(),
                    systemSetup.appVersion.toString(),
                    systemSetup.catalogGridSize ?: 9,
                    systemSetup.lastSalesHowManyMonthsAgo ?: 1,
                    (systemSetup.receiptSingleLineDesign ?: "false").toString(),
                    systemSetup.selectedCategories.toString(),
                    systemSetup.selectedSubCategories.toString()
                )
                // The transaction is begun only after the SQL and its arguments are built, and the
                // commit depends on reaching setTransactionSuccessful. If execSQL throws, the
                // finally block ends the transaction without that mark, and the insert is rolled
                // back.
                database?.beginTransaction()
                database?.execSQL(sqlQuery, bindArgs)
                database?.setTransactionSuccessful()

            } catch (e: Exception) {
                e.printStackTrace()
            }finally {
                database?.endTransaction()
            }
        }

        /**
         * A null where clause removes every row but keeps the table and its schema. There is no
         * try here, so a null database throws out of the method. Because of AUTOINCREMENT, SQLite
         * does not reuse Ids after a delete, so a row inserted afterwards gets a number above 1.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }


        /**
         * Writes only BarcodeReader, on the row with Id 1. If no such row exists, the update
         * changes nothing and raises no error. As in the other single-column updates here, a null
         * database throws at !!, and the exception is printed rather than passed on.
         */
        fun updateSystemSetupBarcodeReader(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_BarcodeReader, systemSetup.barcodeReader)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * Stores catalogUsageType exactly as given on row Id 1, so a null value writes SQL NULL.
         * The rest of the model is ignored.
         */
        fun updateSystemSetupCatalogUsageType(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_CatalogUsageType, systemSetup.catalogUsageType)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Copies only deviceType to row Id 1, stored as given, in the same way as the catalog
         * usage update.
         */
        fun updateSystemSetupDeviceType(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_DeviceType, systemSetup.deviceType)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * The flag is written as the text from toString, true or false, which readData turns back
         * with toBoolean. A null flag is written as the text null and reads back as false.
         */
        fun updateSystemSetupHotSales(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_HotSales, systemSetup.hotSales.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Same text encoding of a flag as updateSystemSetupHotSales, applied to
         * LastSalesOnCreditCatalog on row Id 1.
         */
        fun updateSystemSetupLastSalesOnCreditCatalog(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_LastSalesOnCreditCatalog, systemSetup.lastSalesOnCreditCatalog.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Same flag text encoding, applied to SearchDesc2onCatalog on row Id 1.
         */
        fun updateSystemSetupSearchDesc2onCatalog(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_SearchDesc2onCatalog, systemSetup.searchDesc2onCatalog.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Same flag text encoding, applied to TotalAmountOnReturnReceipt on row Id 1.
         */
        fun updateSystemSetupTotalAmountOnReturnReceipt(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_TotalAmountOnReturnReceipt, systemSetup.totalAmountOnReturnReceipt.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Same flag text encoding, applied to LinePriceOnOrderReceipt on row Id 1.
         */
        fun updateSystemSetupLinePriceOnOrderReceipt(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_LinePriceOnOrderReceipt, systemSetup.linePriceOnOrderReceipt.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Unlike its neighbours, this update matches the row whose Id equals the model's own id,
         * so the model should carry the id of an existing row. DeviceId and ActiveCompany are set
         * in one UPDATE statement, so both change together or neither does.
         */
        fun updateSystemActiveAndDevice(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_DeviceId, systemSetup.deviceId)
                contentValues.put(COL_ActiveCompany, systemSetup.activeCompany.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=${systemSetup.id}",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Stores firstUpdateSales as text in the FirstUpdateWarehouse column. The ContentValues
         * key carries the constant's trailing space, which the generated SET clause reads as
         * whitespace.
         */
        fun updateSystemSetupFirstUpdate(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_FirstUpdateWarehouse, systemSetup.firstUpdateSales.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Writes SortByAscending as flag text and SortSelection as given, in a single update on
         * row Id 1.
         */
        fun updateSystemSetupSortOptions(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_SortByAscending, systemSetup.sortByAscending.toString())
                contentValues.put(COL_SortSelection, systemSetup.sortSelection)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Returns true once update runs without an exception, even if no row had Id 1 and nothing
         * changed. false comes only from an exception, such as the one !! raises for a null
         * database.
         */
        fun updateSystemSetupAppVersion(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ): Boolean {
            return try {
                val contentValues = ContentValues()
                contentValues.put(COL_AppVersion, systemSetup.appVersion)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        /**
         * Takes the size directly rather than from a model and stores it in the INTEGER column. No
         * range is checked here, while FullAlterTable supplies 9 when the value is null.
         */
        fun updateSystemSetupCatalogGridSize(
            size: Int,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_CatalogGridSize, size)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }



        /**
         * Reads rows much as readData does, with two differences. LastModifiedDateTime is found by
         * name rather than by position, and the FirstUpdateWarehouse column is not read, so
         * firstUpdateSales keeps the model's default. Errors, including a NULL hitting a !! on a
         * flag, are printed, and the partly filled model is still returned.
         */
        fun getSystemSetup(database: SQLiteDatabase?): SystemSetupModel.SystemSetup {
            val model = SystemSetupModel.SystemSetup()
            try {
                val sqlQuery = "select * from $TABLE_NAME"

                val cursor: Cursor? = database!!.rawQuery(sqlQuery, null)
                // Every row overwrites the same model, so with several rows only the last one's
                // values come back.
                if (cursor!!.moveToFirst()) {
                    do {
                        model.id = cursor.getInt(cursor.getColumnIndex(COL_Id))
                        model.barcodeMode = cursor.getString(cursor.getColumnIndex(COL_BarcodeMode))
                        model.lastModifiedDateTime =
                            cursor.getString(cursor.getColumnIndex(COL_LastModifiedDateTime))
                        model.activeCompany =
                            cursor.getString(cursor.getColumnIndex(COL_ActiveCompany))!!.toBoolean()
                        model.sortByAscending =
                            cursor.getString(cursor.getColumnIndex(COL_SortByAscending))!!
                                .toBoolean()
                        model.sortSelection = cursor.getString(cursor.getColumnIndex(COL_SortSelection))
                        model.deviceId = cursor.getInt(cursor.getColumnIndex(COL_DeviceId))
                        model.catalogUsageType =
                            cursor.getString(cursor.getColumnIndex(COL_CatalogUsageType))
                        model.barcodeReader = cursor.getString(cursor.getColumnIndex(COL_BarcodeReader))
                        model.deviceType = cursor.getString(cursor.getColumnIndex(COL_DeviceType))
                        model.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales))!!.toBoolean()
                        model.lastSalesOnCreditCatalog =
                            cursor.getString(cursor.getColumnIndex(COL_LastSalesOnCreditCatalog))!!
                                .toBoolean()
                        model.searchDesc2onCatalog =
                            cursor.getString(cursor.getColumnIndex(COL_SearchDesc2onCatalog))!!
                                .toBoolean()
                        model.totalAmountOnReturnReceipt =
                            cursor.getString(cursor.getColumnIndex(COL_TotalAmountOnReturnReceipt))!!
                                .toBoolean()
                        model.linePriceOnOrderReceipt =
                            cursor.getString(cursor.getColumnIndex(COL_LinePriceOnOrderReceipt))!!
                                .toBoolean()
                        model.appVersion = cursor.getString(cursor.getColumnIndex(COL_AppVersion))
                        model.catalogGridSize = cursor.getInt(cursor.getColumnIndex(COL_CatalogGridSize))
                        model.lastSalesHowManyMonthsAgo =
                            cursor.getInt(cursor.getColumnIndex(COL_LastSalesHowManyMonthsAgo))
                        model.receiptSingleLineDesign =
                            cursor.getString(cursor.getColumnIndex(COL_ReceiptSingleLineDesign))!!
                                .toBoolean()
                        model.selectedCategories =
                            cursor.getString(cursor.getColumnIndex(COL_SelectedCategories))
                        model.selectedSubCategories =
                            cursor.getString(cursor.getColumnIndex(COL_SelectedSubCategories))
                    } while (cursor.moveToNext())
                }
                cursor.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return model
        }

        /**
         * Stamps the row with Id 1 with the current UTC time, formatted as dd/MM/yyyy, then T,
         * then HH:mm:ss, then Z.
         */
        fun updateSystemSetupLastModifiedDateTime(database: SQLiteDatabase?) {
            // The timestamp text is built before the database is touched, so a null database fails
            // only at update. That failure is printed like any other error.
            try {
                // Both formatters below format this single Date, so the date part and the time
                // part come from the same instant, even when the call lands on midnight.
                val date = Calendar.getInstance()
                date.add(Calendar.DATE, 0)
                val date1 = date.time
                val sDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                // Setting UTC on each formatter makes the stored text the same whatever the
                // device's own time zone is. The Date itself is an instant and carries no zone.
                sDate.timeZone = TimeZone.getTimeZone("UTC")
                // HH is the 24-hour clock, so a UTC time of
                // 14:05:09 is stored as 14:05:09.
                val sTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                sTime.timeZone = TimeZone.getTimeZone("UTC")
                // The literal T and Z are added around the two formatted parts. For example,
                // 14:05:09 UTC on day 03, month 01 of the year becomes "03/01/<year>T14:05:09Z".
                val dateS = "${sDate.format(date1)}T${sTime.format(date1)}Z"
                val contentValues = ContentValues()
                contentValues.put(COL_LastModifiedDateTime, dateS)
                // The text goes to row Id 1 only. readData and getSystemSetup hand it back exactly
                // as stored, without parsing it.
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //updateLastSalesHowManyMonthsAgo
        fun updateLastSalesHowManyMonthsAgo(
            lastSalesHowManyMonthsAgo: Int,
            database: SQLiteDatabase?
        ) {
            // Stores the month count as given, with no range check. Zero or negative numbers are
            // written unchanged.
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_LastSalesHowManyMonthsAgo, lastSalesHowManyMonthsAgo)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * Both category strings are written in one update, so they change together. They are
         * stored verbatim, with no check on their format.
         */
        fun updateSelectedCategoriesAndSelectedSubCategories(
            selectedCategories: String,
            selectedSubCategories: String,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_SelectedCategories, selectedCategories)
                contentValues.put(COL_SelectedSubCategories, selectedSubCategories)
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * ReceiptSingleLineDesign is written as flag text, matching the toBoolean read in readData
         * and getSystemSetup.
         */
        fun updateReceiptSingleLineDesign(
            systemSetup: SystemSetupModel.SystemSetup,
            database: SQLiteDatabase?
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_ReceiptSingleLineDesign, systemSetup.receiptSingleLineDesign.toString())
                database!!.update(
                    TABLE_NAME,  //table
                    contentValues,  //item to update
                    "$COL_Id=1",  //where
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
