/*
 * Keeps sales lines in the local Buffer_SalesLine SQLite table. It creates and drops the table,
 * inserts a batch of SalesLine objects in one transaction, reads every row back as SalesLine
 * objects and empties the table. FullAlterTable rebuilds the table on the current schema. It
 * creates New_Buffer_SalesLine, copies in the rows that readDataForUpgradeTable reads from the old
 * table, drops the old table and renames the new one, all in one transaction. The column list is
 * written out in TableCreate and FullAlterTable and is matched by position in both INSERTs, so all
 * of them must keep the same sixteen columns in the same order. Every method works on the database
 * the caller passes in and never opens or closes it.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.SalesLineModel.SalesLine

class BufferSalesLineDatabaseController {

    /**
     * Only constants and methods live here, with no mutable state, so callers use them as
     * BufferSalesLineDatabaseController.insertData(...) with no instance.
     */
    companion object DatabaseController {
        /**
         * FullAlterTable also uses this as the base of its temporary table name,
         * New_Buffer_SalesLine, and renames that table back to this name.
         */
        private const val TABLE_NAME = "Buffer_SalesLine"
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_ItemName = "ItemName"
        private const val COL_ItemNo = "ItemNo"
        private const val COL_ItemUnit = "ItemUnit"
        private const val COL_ItemUnitPrice = "ItemUnitPrice"
        private const val COL_LastInvoice = "LastInvoice"
        private const val COL_CurrentStock = "CurrentStock"
        private const val COL_LineAmount = "LineAmount"
        private const val COL_LineNo = "LineNo"
        private const val COL_OrderDate = "OrderDate"
        private const val COL_Quantity = "Quantity"
        private const val COL_ReturnReasonCode = "ReturnReasonCode"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_LineAmountInclVat = "LineAmountInclVat"
        private const val COL_DiscountPercentValue = "DiscountPercentValue"

        /**
         * Because of IF NOT EXISTS, a repeated call leaves an existing table and its rows
         * untouched. A null database does nothing, and any SQL error is printed and swallowed, so
         * the caller cannot tell whether the table exists afterwards.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // DocumentNo and ItemNo have no declared type, so SQLite gives them no type
                // affinity and stores them as bound. The composite key means lines ("D1", 1.0) and
                // ("D1", 2.0) can both exist, but a second ("D1", 1.0) is rejected.
                val sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COL_DocumentNo NOT NULL REFERENCES SalesHeader(DocumentNo)," +
                        "$COL_ItemName NVARCHAR,$COL_ItemNo  NOT NULL REFERENCES Item(ItemNo)," +
                        "$COL_ItemUnit NVARCHAR,$COL_ItemUnitPrice FLOAT," +
                        "$COL_LastInvoice NVARCHAR,$COL_CurrentStock  FLOAT," +
                        "$COL_LineAmount  FLOAT,$COL_LineNo  FLOAT," +
                        "$COL_OrderDate  DATETIME,$COL_Quantity  FLOAT," +
                        "$COL_ReturnReasonCode  NVARCHAR,$COL_SalesPersonCode  NVARCHAR," +
                        "$COL_TimeStamp  NVARCHAR,$COL_LineAmountInclVat  FLOAT," +
                        "$COL_DiscountPercentValue  FLOAT,constraint keys primary key($COL_DocumentNo,$COL_LineNo))"
                database?.execSQL(sql)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * This removes the table and all its rows, while deleteAllData keeps the table. Errors are
         * printed and swallowed, as in TableCreate.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val sql = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(sql)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The database must not be null, because the !! on the next line throws before any work is
         * done.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            // This is called before beginTransaction because Android refuses to change this
            // setting inside a transaction. With the constraints off, dropping and renaming the
            // table does not trip its references to SalesHeader and Item.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            // This must stay identical to the statement in TableCreate apart from the name. The
            // copy below inserts by position, so a changed column order would put values in the
            // wrong columns.
            val createNewTable = "CREATE TABLE IF NOT EXISTS New_$TABLE_NAME ($COL_DocumentNo NOT NULL REFERENCES SalesHeader(DocumentNo)," +
                    "$COL_ItemName NVARCHAR,$COL_ItemNo  NOT NULL REFERENCES Item(ItemNo)," +
                    "$COL_ItemUnit NVARCHAR,$COL_ItemUnitPrice FLOAT," +
                    "$COL_LastInvoice NVARCHAR,$COL_CurrentStock  FLOAT," +
                    "$COL_LineAmount  FLOAT,$COL_LineNo  FLOAT," +
                    "$COL_OrderDate  DATETIME,$COL_Quantity  FLOAT," +
                    "$COL_ReturnReasonCode  NVARCHAR,$COL_SalesPersonCode  NVARCHAR," +
                    "$COL_TimeStamp  NVARCHAR,$COL_LineAmountInclVat  FLOAT," +
                    "$COL_DiscountPercentValue  FLOAT,constraint keys primary key($COL_DocumentNo,$COL_LineNo))"
            database.execSQL(createNewTable)
            // The old table is read inside the transaction and before it is dropped, so every row
            // is held in memory while the new table is filled.
            val readDataBeforeChange = readDataForUpgradeTable(database)
            val statement =
                database.compileStatement("INSERT INTO ${"New_$TABLE_NAME"} VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            try {
                for (salesLine in readDataBeforeChange) {
                    statement?.clearBindings()
                    statement?.bindString(1, salesLine.documentNo ?: "")
                    statement?.bindString(2, salesLine.itemName ?: "")
                    statement?.bindString(3, salesLine.itemNo ?: "")
                    statement?.bindString(4, salesLine.itemUnit ?: "")
                    statement?.bindDouble(5, salesLine.itemUnitPrice ?: 0.0)
                    // The Boolean is stored as its text, for example "true". Both read methods
                    // convert it back with toBoolean, so any other text reads as false.
                    statement?.bindString(6, salesLine.lastInvoice.toString())
                    statement?.bindDouble(7, salesLine.currentStock ?: 0.0)
                    statement?.bindDouble(8, salesLine.lineAmount ?: 0.0)
                    statement?.bindDouble(9, salesLine.lineNo ?: 0.0)
                    statement?.bindString(10, salesLine.orderDate ?: "")
                    statement?.bindDouble(11, salesLine.quantity ?: 0.0)
                    statement?.bindString(12, salesLine.returnReasonCode ?: "")
                    statement?.bindString(13, salesLine.salesPersonCode ?: "")
                    statement?.bindString(14, salesLine.timeStamp ?: "")
                    // If the old table had no LineAmountInclVat column and the field is left null,
                    // this !! throws. The catch below then skips the drop and rename, and
                    // endTransaction rolls the whole rebuild back.
                    statement?.bindDouble(15, salesLine.lineAmountInclVat!!)
                    statement?.bindDouble(16, salesLine.discountPercentValue!!)
                    statement?.executeInsert()
                }
                // The drop is reached only after every row has been copied, so a failure during
                // the copy leaves the old table in place.
                val sqlDropTable = "DROP TABLE IF EXISTS $TABLE_NAME "
                database.execSQL(sqlDropTable)
                val alterTableRename = "ALTER TABLE ${"New_$TABLE_NAME"} RENAME TO $TABLE_NAME"
                database.execSQL(alterTableRename)
                // If this line is not reached, endTransaction in the finally block rolls back the
                // new table, the copied rows, the drop and the rename together.
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                statement?.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * Unlike readData, this tolerates an older schema: it first lists the columns the table
         * actually has and then reads only those.
         */
        @SuppressLint("Range")
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<SalesLine> {

            //get table info
            val existingColName: ArrayList<String> = ArrayList<String>()
            val sql = "PRAGMA table_info($TABLE_NAME)"
            val cursor: Cursor = database!!.rawQuery(sql, null)
            if (cursor.moveToFirst()) {
                do {
                    val columnName = cursor.getString(cursor.getColumnIndex("name"))
                    existingColName.add(columnName)
                } while (cursor.moveToNext())
            }
            cursor.close()


            val stockList: ArrayList<SalesLine> = ArrayList<SalesLine>()
            val cursor1 = database.rawQuery("select * from $TABLE_NAME", null)
            if (cursor1.moveToFirst()) {
                do {
                    val salesLine = SalesLine()

                    // getColumnIndex returns -1 for a column the cursor lacks, and reading index
                    // -1 would throw. Each check skips such a column and leaves that field as a
                    // new SalesLine has it.
                    if (existingColName.contains(COL_DocumentNo))
                        salesLine.documentNo = cursor1.getString(cursor1.getColumnIndex(COL_DocumentNo))
                    if (existingColName.contains(COL_ItemName))
                        salesLine.itemName = cursor1.getString(cursor1.getColumnIndex(COL_ItemName))
                    if (existingColName.contains(COL_ItemNo))
                        salesLine.itemNo = cursor1.getString(cursor1.getColumnIndex(COL_ItemNo))
                    if (existingColName.contains(COL_ItemUnit))
                        salesLine.itemUnit = cursor1.getString(cursor1.getColumnIndex(COL_ItemUnit))
                    if (existingColName.contains(COL_ItemUnitPrice))
                        salesLine.itemUnitPrice = cursor1.getDouble(cursor1.getColumnIndex(COL_ItemUnitPrice))
                    if (existingColName.contains(COL_LastInvoice))
                        salesLine.lastInvoice = cursor1.getString(cursor1.getColumnIndex(COL_LastInvoice)).toBoolean()
                    if (existingColName.contains(COL_CurrentStock))
                        salesLine.currentStock = cursor1.getDouble(cursor1.getColumnIndex(COL_CurrentStock))
                    if (existingColName.contains(COL_LineAmount))
                        salesLine.lineAmount = cursor1.getDouble(cursor1.getColumnIndex(COL_LineAmount))
                    if (existingColName.contains(COL_LineNo))
                        salesLine.lineNo = cursor1.getDouble(cursor1.getColumnIndex(COL_LineNo))
                    if (existingColName.contains(COL_OrderDate))
                        salesLine.orderDate = cursor1.getString(cursor1.getColumnIndex(COL_OrderDate))
                    if (existingColName.contains(COL_Quantity))
                        salesLine.quantity = cursor1.getDouble(cursor1.getColumnIndex(COL_Quantity))
                    if (existingColName.contains(COL_ReturnReasonCode))
                        salesLine.returnReasonCode = cursor1.getString(cursor1.getColumnIndex(COL_ReturnReasonCode))
                    if (existingColName.contains(COL_SalesPersonCode))
                        salesLine.salesPersonCode = cursor1.getString(cursor1.getColumnIndex(COL_SalesPersonCode))
                    if (existingColName.contains(COL_TimeStamp))
                        salesLine.timeStamp = cursor1.getString(cursor1.getColumnIndex(COL_TimeStamp))
                    if (existingColName.contains(COL_LineAmountInclVat))
                        salesLine.lineAmountInclVat = cursor1.getDouble(cursor1.getColumnIndex(COL_LineAmountInclVat))
                    if (existingColName.contains(COL_DiscountPercentValue))
                        salesLine.discountPercentValue = cursor1.getDouble(cursor1.getColumnIndex(COL_DiscountPercentValue))
                    stockList.add(salesLine)
                } while (cursor1.moveToNext())
            }
            cursor1.close()
            // An empty table gives an empty list, since moveToFirst returns false and no SalesLine
            // is created.
            return stockList


        }

        /**
         * This assumes the current schema and reads all sixteen columns without checking. It is
         * used for normal reads, while readDataForUpgradeTable handles an older table layout.
         */
        @SuppressLint("Range")
        fun readData(database: SQLiteDatabase?): ArrayList<SalesLine> {
            val stockList: ArrayList<SalesLine> = ArrayList<SalesLine>()
            // The database must not be null. Rows come back in whatever order SQLite returns them,
            // because there is no ORDER BY.
            val cursor = database!!.rawQuery("select * from $TABLE_NAME", null)
            if (cursor.moveToFirst()) {
                do {
                    val salesLine = SalesLine()
                    salesLine.documentNo = cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                    salesLine.itemName = cursor.getString(cursor.getColumnIndex(COL_ItemName))
                    salesLine.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    salesLine.itemUnit = cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                    salesLine.itemUnitPrice = cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))
                    // A stored "true" reads back as true. A stored "false", or any other text,
                    // reads as false.
                    salesLine.lastInvoice = cursor.getString(cursor.getColumnIndex(COL_LastInvoice)).toBoolean()
                    salesLine.currentStock = cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                    salesLine.lineAmount = cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                    salesLine.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                    salesLine.orderDate = cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                    salesLine.quantity = cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                    salesLine.returnReasonCode = cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                    salesLine.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    salesLine.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    salesLine.lineAmountInclVat = cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                    salesLine.discountPercentValue = cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                    stockList.add(salesLine)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return stockList
        }


        /**
         * Inserts all lines in one transaction. If any insert throws, such as a duplicate
         * (DocumentNo, LineNo) pair, setTransactionSuccessful is never reached and every row from
         * this call is rolled back and false is returned. A null list is handled the same way, and
         * a null database inserts nothing.
         */
        fun insertData(salesLineList: List<SalesLine>?, database: SQLiteDatabase?): Boolean {
            val sql = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // One compiled statement is reused for every row. Its bindings are cleared at the top
            // of each pass, so no value from the previous line carries over.
            val statement = database?.compileStatement(sql)
            database?.beginTransaction()
            try {
                for (salesLine in salesLineList!!) {
                    statement?.clearBindings()
                    // A null text field is stored as an empty string and a null number as 0.0.
                    // This keeps the NOT NULL DocumentNo and ItemNo columns satisfied.
                    statement?.bindString(1, salesLine.documentNo?:"")
                    statement?.bindString(2, salesLine.itemName?:"")
                    statement?.bindString(3, salesLine.itemNo?:"")
                    statement?.bindString(4, salesLine.itemUnit?:"")
                    statement?.bindDouble(5, salesLine.itemUnitPrice?:0.0)
                    statement?.bindString(6, salesLine.lastInvoice.toString())
                    statement?.bindDouble(7, salesLine.currentStock?:0.0)
                    statement?.bindDouble(8, salesLine.lineAmount?:0.0)
                    statement?.bindDouble(9, salesLine.lineNo?:0.0)
                    statement?.bindString(10, salesLine.orderDate?:"")
                    statement?.bindDouble(11, salesLine.quantity?:0.0)
                    statement?.bindString(12, salesLine.returnReasonCode?:"")
                    statement?.bindString(13, salesLine.salesPersonCode?:"")
                    statement?.bindString(14, salesLine.timeStamp?:"")
                    // Unlike the fields above, these two have no default. A null value throws
                    // here, and the whole batch is rolled back.
                    statement?.bindDouble(15, salesLine.lineAmountInclVat!!)
                    statement?.bindDouble(16, salesLine.discountPercentValue!!)
                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                statement?.close()
                database?.endTransaction()
            }
            return false
        }


        /**
         * Passing a null where clause deletes every row but keeps the table. The database must not
         * be null, because of the !!.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }

    }

}
