/*
 * Keeps a SQLite buffer table of last-sales rows, each holding customer, item, price, quantity,
 * unit, posting date and salesperson code, through companion functions that take the database
 * handle. TableCreate and DropTable run DDL built from the shared column constants. FullAlterTable
 * migrates the table: it creates New_Buffer_LastSales with the current schema and reads the old
 * rows through readDataForUpgradeTable, which first checks which columns exist. It then
 * bulk-inserts those rows, drops the old table and renames the new one. readData, insertData and
 * deleteAllData handle normal use against the current schema.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.LastSalesModel

class BufferLastSalesDatabaseController {

    /**
     * The column constants are used by the DDL, the insert statements and the cursor reads, so
     * renaming one changes the schema and every query together.
     */
    companion object DatabaseController{
        private const val TABLE_NAME = "Buffer_LastSales"
        private const val COL_Id = "Id"
        private const val COL_CustomerNo = "CustomerNo"
        private const val COL_ItemNo = "ItemNo"
        private const val COL_SalesPrice = "SalesPrice"
        private const val COL_SalesQuantity = "SalesQuantity"
        private const val COL_SalesUnit = "SalesUnit"
        private const val COL_PostingDate = "PostingDate"
        private const val COL_SalesPersonCode = "SalesPersonCode"

        /**
         * IF NOT EXISTS makes repeated calls harmless; a null database skips execution, and any
         * SQL error is only printed, so the caller cannot see a failure.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                var createTableQuery = StringBuilder()
                createTableQuery = createTableQuery.append("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME).append(" (")
                    .append(COL_Id).append(" INTEGER  PRIMARY KEY AUTOINCREMENT,").append(COL_CustomerNo)
                    .append(" NVARCHAR ,").append(COL_ItemNo).append(" NVARCHAR,").append(COL_SalesPrice).append("  FLOAT,")
                    .append(COL_SalesQuantity).append(" FLOAT,").append(COL_SalesUnit).append(" NVARCHAR,")
                    .append(COL_PostingDate).append("  DATETIME,")
                    .append(COL_SalesPersonCode).append(" NVARCHAR)")
                database?.execSQL(createTableQuery.toString())

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * A trailing space after the table name is harmless; a null database is skipped and errors
         * are printed and swallowed.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                var dropTableQuery = StringBuilder()

                dropTableQuery = dropTableQuery.append("DROP TABLE IF EXISTS ").append(TABLE_NAME).append(" ")
                database?.execSQL(dropTableQuery.toString())

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema, copying over the rows of the existing one
        fun FullAlterTable(database: SQLiteDatabase?) {
            // The !! throws before any transaction is opened if the database is null.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            var alterTableQuery = StringBuilder()
            // This schema must stay identical to the one in TableCreate so that the renamed table
            // looks the same as a freshly created one.
            alterTableQuery = alterTableQuery.append("CREATE TABLE IF NOT EXISTS ")
                .append("New_").append(TABLE_NAME).append(" (")
                .append(COL_Id).append(" INTEGER  PRIMARY KEY AUTOINCREMENT,").append(COL_CustomerNo)
                .append(" NVARCHAR ,").append(COL_ItemNo).append(" NVARCHAR,").append(COL_SalesPrice).append("  FLOAT,")
                .append(COL_SalesQuantity).append(" FLOAT,").append(COL_SalesUnit).append(" NVARCHAR,")
                .append(COL_PostingDate).append("  DATETIME,")
                .append(COL_SalesPersonCode).append(" NVARCHAR)")
            database.execSQL(alterTableQuery.toString())
            // The old rows are loaded into memory before anything is dropped, because the drop in
            // the finally block destroys the source table.
            val saveLastSales = readDataForUpgradeTable(database)
            // Id is not in the column list, so AUTOINCREMENT gives the copied rows new Ids in the
            // order they were read.
            val insertForAlter =
                "INSERT INTO New_Buffer_LastSales(${COL_CustomerNo},${COL_ItemNo},${COL_SalesPrice}," +
                        "${COL_SalesQuantity},${COL_SalesUnit},${COL_PostingDate},${COL_SalesPersonCode})" +
                        " VALUES(?,?,?,?,?,?,?)"
            val sqliteStatement = database.compileStatement(insertForAlter)
            try {
                // Null text fields bind as empty strings, so a column missing from the old table
                // becomes an empty string rather than NULL in the new one.
                for (value in saveLastSales) {
                    sqliteStatement?.clearBindings()
                    sqliteStatement?.bindString(1, value?.customerNo ?: "")
                    sqliteStatement?.bindString(2, value?.itemNo ?: "")
                    sqliteStatement?.bindDouble(3, value?.salesPrice!!)
                    sqliteStatement?.bindDouble(4, value?.salesQty!!)
                    sqliteStatement?.bindString(5, value?.salesUnit ?: "")
                    sqliteStatement?.bindString(6, value?.postingDate ?: "")
                    sqliteStatement?.bindString(7, value?.salesPersonCode ?: "")
                    sqliteStatement?.executeInsert()

                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                sqliteStatement?.close()
                database.execSQL("DROP TABLE IF EXISTS ".plus(TABLE_NAME).plus(" "))
                database.execSQL("ALTER TABLE New_".plus(TABLE_NAME).plus(" RENAME TO ").plus(TABLE_NAME))
                database.setTransactionSuccessful()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<LastSalesModel.LastSales> {
            val existColName = ArrayList<String>()
            var cursorColName: Cursor? = null
            cursorColName = database!!.rawQuery(
                "PRAGMA table_info($TABLE_NAME)", null
            )
            if (cursorColName!!.moveToFirst()) {
                do {
                    val colName = cursorColName.getString(cursorColName.getColumnIndex("name"))
                    existColName.add(colName)
                } while (cursorColName.moveToNext())
            }
            cursorColName.close()

            val lastSalesList = ArrayList<LastSalesModel.LastSales>()
            val cursor = database.rawQuery("select * from $TABLE_NAME", null)
            // An empty table makes moveToFirst return false, so an empty list is returned.
            if (cursor!!.moveToFirst()) {
                do {
                    val lastSales = LastSalesModel.LastSales()
                    if (existColName.contains(COL_CustomerNo))
                        lastSales.customerNo =
                            cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                    if (existColName.contains(COL_ItemNo))
                        lastSales.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    if (existColName.contains(COL_SalesPrice))
                        lastSales.salesPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesPrice))
                    if (existColName.contains(COL_SalesQuantity))
                        lastSales.salesQty =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesQuantity))
                    if (existColName.contains(COL_SalesUnit))
                        lastSales.salesUnit =
                            cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                    if (existColName.contains(COL_PostingDate))
                        lastSales.postingDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostingDate))
                    if (existColName.contains(COL_SalesPersonCode))
                        lastSales.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))

                    lastSalesList.add(lastSales)
                } while (cursor.moveToNext())
            }
            cursor.close()

            return lastSalesList
        }

        /**
         * No column check is made here, so every column in the constants must exist, as after
         * TableCreate or FullAlterTable.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<LastSalesModel.LastSales> {
            val lastSalesList = ArrayList<LastSalesModel.LastSales>()
            val cursor = database!!.rawQuery("select * from $TABLE_NAME", null)
            // If there are no rows, the loop is skipped and the returned list is empty.
            if (cursor!!.moveToFirst()) {
                do {
                    val lastSales = LastSalesModel.LastSales()
                    lastSales.customerNo =
                        cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                    lastSales.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    lastSales.salesPrice =
                        cursor.getDouble(cursor.getColumnIndex(COL_SalesPrice))
                    lastSales.salesQty =
                        cursor.getDouble(cursor.getColumnIndex(COL_SalesQuantity))
                    lastSales.salesUnit =
                        cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                    lastSales.postingDate =
                        cursor.getString(cursor.getColumnIndex(COL_PostingDate))
                    lastSales.salesPersonCode =
                        cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))

                    lastSalesList.add(lastSales)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return lastSalesList
        }

        /**
         * The statement is compiled once and rebound for each row inside one transaction. It
         * returns true only after every row has been inserted and the transaction marked
         * successful. On any exception the transaction ends unmarked, so it rolls back, and false
         * is returned. A null list throws inside the try, which also gives false. A null database
         * leaves the statement null, so every ?. call does nothing and true is returned without
         * writing.
         */
        fun insertData(lastSalesList: List<LastSalesModel.LastSales>? , database: SQLiteDatabase?): Boolean {
            val insertLastSales =
                "INSERT INTO ${TABLE_NAME}(${COL_CustomerNo},${COL_ItemNo},${COL_SalesPrice}," +
                        "${COL_SalesQuantity},${COL_SalesUnit},${COL_PostingDate},${COL_SalesPersonCode})" +
                        " VALUES(?,?,?,?,?,?,?)"
            val sqliteStatement = database?.compileStatement(insertLastSales)
            database?.beginTransaction()

            try {
                for (value in lastSalesList!!) {
                    // clearBindings removes the previous row's values before the next row is
                    // bound.
                    sqliteStatement?.clearBindings()
                    sqliteStatement?.bindString(1, value.customerNo ?: "")
                    sqliteStatement?.bindString(2, value.itemNo ?: "")
                    sqliteStatement?.bindDouble(3, value.salesPrice)
                    sqliteStatement?.bindDouble(4, value.salesQty)
                    sqliteStatement?.bindString(5, value.salesUnit ?: "")
                    sqliteStatement?.bindString(6, value.postingDate ?: "")
                    sqliteStatement?.bindString(7, value.salesPersonCode ?: "")
                    sqliteStatement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The return still runs the finally block, which closes the statement and ends the
                // transaction, committing it.
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                sqliteStatement?.close()
                database?.endTransaction()
            }
            return false
        }

        /**
         * Passing a null where clause deletes every row but keeps the table. Under AUTOINCREMENT,
         * SQLite keeps its sequence, so new Ids continue past the old highest Id.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }
    }
}
