/*
 * Keeps posted transfer lines in a local SQLite table whose key is item, sales person and document
 * number. The companion object holds the table and column names and offers create, drop, bulk
 * insert, delete-all and a rebuild path. The rebuild path runs FullAlterTable, which creates a
 * New_ copy with the current schema, fills it from readDataForUpgradeTable, drops the old table
 * and renames the copy, all inside one transaction. Every write uses a compiled statement bound by
 * position, so the bind indices must follow the column order of the CREATE TABLE text, not the
 * order of the constants.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.TransferLineModel.TransferLine

class PostedTransferDatabaseController {

    /**
     * Members live in a named companion object, so callers reach them through the class name
     * without creating an instance.
     */
    companion object DatabaseController {

        private const val TABLE_NAME = "PostedTransferLine"

        private const val COL_ItemNo = "ItemNo"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        /**
         * Declared here after SalesPersonCode, but the table puts DocumentNo in column two and
         * SalesPersonCode in column three; bind index 2 is the document number and index 3 the
         * sales person.
         */
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_ItemName = "ItemName"
        private const val COL_BaseUnitOfMeasure = "BaseUnitOfMeasure"
        private const val COL_LineUnit = "LineUnit"
        private const val COL_BoxQuantity = "BoxQuantity"
        private const val COL_ShelfQuantity = "ShelfQuantity"
        private const val COL_StockQuantity = "StockQuantity"
        private const val COL_Date = "Date"
        private const val COL_VehicleRegNo = "VehicleRegNo"

        /**
         * Because of IF NOT EXISTS this does nothing to a table that already exists, so schema
         * changes to an existing table go through FullAlterTable.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // The composite primary key rejects a second row with the same item, sales person
                // and document number, while the same item may appear under other documents or
                // sales persons.
                val createTable =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                            COL_ItemNo + "  NVARCHAR NOT NULL REFERENCES Item(ItemNo)," +
                            COL_DocumentNo + "  NVARCHAR NOT NULL," +
                            COL_SalesPersonCode + " NVARCHAR NOT NULL," +
                            COL_ItemName + " NVARCHAR," +
                            COL_LineUnit + " NVARCHAR," +
                            COL_BaseUnitOfMeasure + " NVARCHAR," +
                            COL_BoxQuantity + "  FLOAT," +
                            COL_ShelfQuantity + "  FLOAT," +
                            COL_StockQuantity + "  FLOAT," +
                            COL_Date + "  DATETIME," +
                            COL_VehicleRegNo + "  NVARCHAR," +
                            "constraint keys primary key(" + COL_ItemNo + "," + COL_SalesPersonCode + "," + COL_DocumentNo + "))"
                // With a null database nothing is run and no error is raised.
                database?.execSQL(createTable)
            } catch (e: Exception) {
                // SQL errors are only printed, so the caller cannot tell whether the table was
                // created.
                e.printStackTrace()
            }
        }

        fun DropTable(database: SQLiteDatabase?) {
            try {
                val dropTable =
                    "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                // Removes the table together with all of its rows.
                database?.execSQL(dropTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema, copying over the existing rows
        fun FullAlterTable(database: SQLiteDatabase?) {
            // Android requires foreign key enforcement to be switched outside a transaction, so
            // this comes before beginTransaction; with it off, copied rows are not checked against
            // Item(ItemNo).
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            // This schema text repeats the one in TableCreate; both must be changed together or a
            // rebuild and a fresh install end up with different tables.
            val createTable =
                "CREATE TABLE IF NOT EXISTS " + "New_" + TABLE_NAME + " (" +
                        COL_ItemNo + "  NVARCHAR NOT NULL REFERENCES Item(ItemNo)," +
                        COL_DocumentNo + "  NVARCHAR NOT NULL," +
                        COL_SalesPersonCode + " NVARCHAR NOT NULL," +
                        COL_ItemName + " NVARCHAR," +
                        COL_LineUnit + " NVARCHAR," +
                        COL_BaseUnitOfMeasure + " NVARCHAR," +
                        COL_BoxQuantity + "  FLOAT," +
                        COL_ShelfQuantity + "  FLOAT," +
                        COL_StockQuantity + "  FLOAT," +
                        COL_Date + "  DATETIME," +
                        COL_VehicleRegNo + "  NVARCHAR," +
                        "constraint keys primary key(" + COL_ItemNo + "," + COL_SalesPersonCode + "," + COL_DocumentNo + "))"
            database.execSQL(createTable)
            // The old rows must be read here, before the old table is dropped further down.
            val transferLineList: List<TransferLine?> = readDataForUpgradeTable(database)
            // Eleven placeholders, one for each column of the new table in declaration order.
            val insertQuery = "INSERT INTO " + "New_" + TABLE_NAME + " VALUES(?,?,?,?,?,?,?,?,?,?,?)"
            val insertStatement: SQLiteStatement? = database.compileStatement(insertQuery)
            try {
                for (i in transferLineList) {
                    insertStatement?.clearBindings()
                    // Missing values are stored as empty strings or 0.0; for example a line with
                    // no salesPersonCode is kept with "" and still meets the NOT NULL rule.
                    insertStatement?.bindString(1, i?.itemNo ?: "")
                    insertStatement?.bindString(2, i?.documentNo)
                    insertStatement?.bindString(3, i?.salesPersonCode ?: "")
                    insertStatement?.bindString(4, i?.itemName ?: "")
                    insertStatement?.bindString(5, i?.lineUnit ?: "")
                    insertStatement?.bindString(6, i?.baseUnitOfMeasure ?: "")
                    insertStatement?.bindDouble(7, i?.boxQuantity ?: 0.00)
                    insertStatement?.bindDouble(8, i?.shelfQuantity ?: 0.00)
                    insertStatement?.bindDouble(9, i?.stockQuantity ?: 0.00)
                    insertStatement?.bindString(10, i?.date ?: "")
                    insertStatement?.bindString(11, i?.vehicleRegNo ?: "")
                    insertStatement?.executeInsert()
                }
                // The drop and rename run inside the transaction, so if any step fails,
                // endTransaction rolls back and the old table and its rows stay as they were.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + " ")
                val query = "ALTER TABLE " + "New_" + TABLE_NAME + " RENAME TO " + TABLE_NAME
                database.execSQL(query)
                // Reached only when every insert, the drop and the rename succeeded; otherwise the
                // catch skips it and the work is undone.
                database.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                insertStatement?.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        // Reads the existing rows, taking only the columns present in the current table
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<TransferLine> {
            val columnNames = ArrayList<String>()

            // table_info returns one row per column, with the column name in "name"; for a table
            // that does not exist it returns no rows.
            val query = "PRAGMA table_info(" + TABLE_NAME + ")"
            val cursor = database!!.rawQuery(query, null)

            if (cursor!!.moveToFirst()) {
                do {
                    val columnName = cursor.getString(cursor.getColumnIndex("name"))
                    columnNames.add(columnName)
                } while (cursor.moveToNext())
            }
            cursor.close()
            val transferLineList: ArrayList<TransferLine> = ArrayList()

            // An empty column list means the table is missing, and this check skips the select
            // that would otherwise fail.
            if (columnNames.size > 0) {
                val userCursor: Cursor =
                    database.rawQuery("select * from " + TABLE_NAME, null)!!

                if (userCursor.moveToFirst()) {
                    do {
                        val transferLine = TransferLine()

                        // Each field is read only if its column exists in the old table; a field
                        // whose column is absent keeps the value set by TransferLine().
                        if (columnNames.contains(COL_ItemNo)) {
                            transferLine.itemNo = userCursor.getString(userCursor.getColumnIndex(COL_ItemNo))
                        }
                        if (columnNames.contains(COL_DocumentNo)) {
                            transferLine.documentNo = userCursor.getString(userCursor.getColumnIndex(COL_DocumentNo))
                        }
                        if (columnNames.contains(COL_ItemName)) {
                            transferLine.itemName = userCursor.getString(userCursor.getColumnIndex(COL_ItemName))
                        }
                        if (columnNames.contains(COL_LineUnit)) {
                            transferLine.lineUnit = userCursor.getString(userCursor.getColumnIndex(COL_LineUnit))
                        }
                        if (columnNames.contains(COL_BaseUnitOfMeasure)) {
                            transferLine.baseUnitOfMeasure = userCursor.getString(userCursor.getColumnIndex(COL_BaseUnitOfMeasure))
                        }
                        if (columnNames.contains(COL_BoxQuantity)) {
                            transferLine.boxQuantity = userCursor.getDouble(userCursor.getColumnIndex(COL_BoxQuantity))
                        }
                        if (columnNames.contains(COL_ShelfQuantity)) {
                            transferLine.shelfQuantity = userCursor.getDouble(userCursor.getColumnIndex(COL_ShelfQuantity))
                        }
                        if (columnNames.contains(COL_StockQuantity)) {
                            transferLine.stockQuantity = userCursor.getDouble(userCursor.getColumnIndex(COL_StockQuantity))
                        }
                        if (columnNames.contains(COL_Date)) {
                            transferLine.date = userCursor.getString(userCursor.getColumnIndex(COL_Date))
                        }
                        if (columnNames.contains(COL_VehicleRegNo)) {
                            transferLine.vehicleRegNo = userCursor.getString(userCursor.getColumnIndex(COL_VehicleRegNo))
                        }
                        if (columnNames.contains(COL_SalesPersonCode)) {
                            transferLine.salesPersonCode = userCursor.getString(userCursor.getColumnIndex(COL_SalesPersonCode))
                        }
                        transferLineList.add(transferLine)

                    } while (userCursor.moveToNext())
                }
                userCursor.close()
            }
            return transferLineList
        }

        /**
         * Writes all given lines in one transaction and returns true on success, or false after
         * any insert fails.
         */
        public fun insertData(
            transferLineList: List<TransferLine?>,
            database: SQLiteDatabase?,
            documentNo: String
        ): Boolean {
            val query = "INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,?,?,?,?,?,?,?)"
            val compileStatement: SQLiteStatement? = database?.compileStatement(query)
            database?.beginTransaction()
            try {
                for (i in transferLineList) {

                    compileStatement?.clearBindings()
                    compileStatement?.bindString(1, i?.itemNo ?: "")
                    // The documentNo argument is written on every row; each line's own documentNo
                    // is not used here.
                    compileStatement?.bindString(2, documentNo)
                    compileStatement?.bindString(3, i?.salesPersonCode ?: "")
                    compileStatement?.bindString(4, i?.itemName ?: "")
                    compileStatement?.bindString(5, i?.lineUnit ?: "")
                    compileStatement?.bindString(6, i?.baseUnitOfMeasure ?: "")
                    compileStatement?.bindDouble(7, i?.boxQuantity ?: 0.00)
                    compileStatement?.bindDouble(8, i?.shelfQuantity ?: 0.00)
                    compileStatement?.bindDouble(9, i?.stockQuantity ?: 0.00)
                    compileStatement?.bindString(10, i?.date ?: "")
                    compileStatement?.bindString(11, i?.vehicleRegNo ?: "")
                    // A row that repeats an existing item, sales person and document key makes
                    // this insert throw, which sends control to the catch.
                    compileStatement?.executeInsert()
                }
                database?.setTransactionSuccessful()
            } catch (Ex: Exception) {
                Ex.printStackTrace()
                // The finally block still runs: it closes the statement and ends a transaction
                // that was never marked successful, so no row from this batch is kept.
                return false
            } finally {
                compileStatement?.close()
                database?.endTransaction()
            }
            return true
        }

        public fun deleteAllData(database: SQLiteDatabase?) {
            // A null where clause deletes every row, but the table and its schema remain.
            database!!.delete(TABLE_NAME, null, null)
        }
    }
}
