/*
 * Manages the Buffer_SalesLineDiscount SQLite table. It can create, drop and rebuild the table to
 * the current column list, bulk-insert discount rows, and read them back as
 * SalesLineDiscountModel.SalesLineDiscount objects. Every member sits in a companion object whose
 * only shared values are the column-name constants, so each call takes the open SQLiteDatabase
 * from its caller. The eleven columns appear in one fixed order in all three CREATE statements,
 * and both INSERT statements bind by position, so that order ties them together. FullAlterTable
 * calls readDataForUpgradeTable to load the old rows, copies them into a new table, then renames
 * that table into place.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.belnoria.orcaposmobile.Models.SalesLineDiscountModel

class BufferSalesLineDiscountDatabaseController {

    /**
     * Members are called through the class name, as in
     * BufferSalesLineDiscountDatabaseController.insertData(list, db), and keep no state between
     * calls.
     */
    companion object DatabaseController {

        /**
         * Every SQL string below is built by concatenating these constants. Changing one changes
         * the name used for new tables and queries, but not the columns of a table already on the
         * device.
         */
        private val TABLE_NAME = "Buffer_SalesLineDiscount";
        private val COL_ItemNo = "ItemNo"
        private val COL_SalesCode = "SalesCode"
        private val COL_StartingDate = "StartingDate"
        private val COL_LineDiscount = "LineDiscount"
        private val COL_SalesType = "SalesType"
        private val COL_MinQty = "MinQty"
        private val COL_EndingDate = "EndingDate"
        private val COL_Type = "Type"
        private val COL_ItemUnit = "ItemUnit"
        private val COL_TimeStamp = "TimeStamp"
        private val COL_BridgeNo = "BridgeNo"

        /**
         * CREATE TABLE IF NOT EXISTS makes a repeated call harmless, but a table that already
         * exists keeps its old columns; FullAlterTable is what rebuilds it to this list. A null
         * database skips the statement, and any error is printed, not thrown.
         */
        fun TableCreate(database: SQLiteDatabase?) {

            try {
                val stringBuilder = StringBuilder()

                stringBuilder.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (")


                stringBuilder.append(COL_ItemNo + " NVARCHAR(50) NOT NULL,")
                stringBuilder.append(COL_SalesCode + " NVARCHAR NOT NULL,")
                stringBuilder.append(COL_StartingDate + " DATETIME NOT NULL,")
                stringBuilder.append(COL_LineDiscount + " FLOAT,")
                stringBuilder.append(COL_SalesType + " NVARCHAR NOT NULL,")
                stringBuilder.append(COL_MinQty + "  FLOAT NOT NULL,")
                stringBuilder.append(COL_EndingDate + " DATETIME NOT NULL,")
                stringBuilder.append(COL_Type + "  NVARCHAR,")
                stringBuilder.append(COL_ItemUnit + " NVARCHAR NOT NULL,")
                stringBuilder.append(COL_TimeStamp + "  NVARCHAR,")
                // The closing parenthesis belongs to the last column's text. Adding a column after
                // BridgeNo means moving it, adding a comma, making the same edit in both CREATE
                // statements of FullAlterTable, and adding a placeholder to both INSERT
                // statements.
                stringBuilder.append(COL_BridgeNo + "  NVARCHAR)")
                database?.execSQL(stringBuilder.toString())

            } catch ( ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * IF EXISTS makes this a no-op when the table is absent; otherwise the table and all its
         * rows are removed.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {

                val stringBuilder = StringBuilder()

                stringBuilder.append("DROP TABLE IF EXISTS " + TABLE_NAME +" ")

                database?.execSQL(stringBuilder.toString())
            }catch ( e:Exception){
                e.printStackTrace()
            }
        }

        // Copies the existing rows into a freshly created table and swaps it in for the old one
        fun FullAlterTable(database: SQLiteDatabase?) {

            var statement: SQLiteStatement? = null
            // This must run before beginTransaction, because SQLiteDatabase refuses to change this
            // setting while a transaction is open.
            database!!.setForeignKeyConstraintsEnabled(false);

            database.beginTransaction()
            var stringBuilder = StringBuilder()

            // Creating the current table first means the select in readDataForUpgradeTable finds a
            // table even on a device that never had one, and then zero rows are copied.
            stringBuilder.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (")


            stringBuilder.append(COL_ItemNo + " NVARCHAR(50) NOT NULL,")
            stringBuilder.append(COL_SalesCode + " NVARCHAR NOT NULL,")
            stringBuilder.append(COL_StartingDate + " DATETIME NOT NULL,")
            stringBuilder.append(COL_LineDiscount + " FLOAT,")
            stringBuilder.append(COL_SalesType + " NVARCHAR NOT NULL,")
            stringBuilder.append(COL_MinQty + "  FLOAT NOT NULL,")
            stringBuilder.append(COL_EndingDate + " DATETIME NOT NULL,")
            stringBuilder.append(COL_Type + "  NVARCHAR,")
            stringBuilder.append(COL_ItemUnit + " NVARCHAR NOT NULL,")
            stringBuilder.append(COL_TimeStamp + "  NVARCHAR,")
            stringBuilder.append(COL_BridgeNo + "  NVARCHAR)")
            database.execSQL(stringBuilder.toString())


            stringBuilder = StringBuilder()

            // The copy target repeats the column list of TableCreate, so both lists must be edited
            // together.
            stringBuilder.append("CREATE TABLE IF NOT EXISTS New_Buffer_SalesLineDiscount (")


            stringBuilder.append(COL_ItemNo + " NVARCHAR(50) NOT NULL,")
            stringBuilder.append(COL_SalesCode + " NVARCHAR NOT NULL,")
            stringBuilder.append(COL_StartingDate + " DATETIME NOT NULL,")
            stringBuilder.append(COL_LineDiscount + " FLOAT,")
            stringBuilder.append(COL_SalesType + " NVARCHAR NOT NULL,")
            stringBuilder.append(COL_MinQty + "  FLOAT NOT NULL,")
            stringBuilder.append(COL_EndingDate + " DATETIME NOT NULL,")
            stringBuilder.append(COL_Type + "  NVARCHAR,")
            stringBuilder.append(COL_ItemUnit + " NVARCHAR NOT NULL,")
            stringBuilder.append(COL_TimeStamp + "  NVARCHAR,")
            stringBuilder.append(COL_BridgeNo + "  NVARCHAR)")
            database.execSQL(stringBuilder.toString())




            // The whole old table is loaded into memory first. Fields whose column the old table
            // lacks keep the model's default values, and those defaults are what get written into
            // the new table.
            val dataAL = readDataForUpgradeTable(database);

            // The eleven positional placeholders follow the creation order, so placeholder 4 is
            // LineDiscount and 6 is MinQty.
            val contentValuesBuilder = StringBuilder("INSERT INTO " + "New_Buffer_SalesLineDiscount" + " VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            statement = database.compileStatement(contentValuesBuilder.toString())

            try {

                for (dt in dataAL) {
                    statement?.clearBindings()
                    // Null strings are written as empty text, so even the nullable Type, TimeStamp
                    // and BridgeNo columns receive an empty string instead of NULL.
                    statement?.bindString(1, dt?.itemNo ?: "")
                    statement?.bindString(2, dt?.salesCode ?: "")
                    statement?.bindString(3, dt?.startingDate ?: "")
                    // If the value is null, the !! throws. The catch below takes it, no commit is
                    // marked, and the copy is rolled back.
                    statement?.bindDouble(4, dt?.LineDiscount!!)
                    statement?.bindString(5, dt?.salesType ?: "")
                    statement?.bindDouble(6, dt?.minQty!!)
                    statement?.bindString(7, dt?.endingDate ?: "")
                    statement?.bindString(8, dt?.type ?: "")
                    statement?.bindString(9, dt?.itemUnit ?: "")
                    statement?.bindString(10, dt?.timeStamp ?: "")
                    statement?.bindString(11, dt?.bridgeNo ?: "")

                    statement?.executeInsert()
                }

                // Dropping the old table and renaming the copy run in the same transaction as the
                // copy. Either the new table commits under the old name, or the old table stays as
                // it was.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME +" ")
                database.execSQL("ALTER TABLE New_Buffer_SalesLineDiscount RENAME TO " + TABLE_NAME)
                database.setTransactionSuccessful()
            } catch ( e:Exception) {
                e.printStackTrace()
            } finally {
                statement?.close()
                // When the copy loop throws, the transaction is rolled back, so the old table
                // and all its rows are kept.
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false);

            }

        }

        // Reads only the columns that exist in the current table
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<SalesLineDiscountModel.SalesLineDiscount> {

            var columnNames: MutableList<String?> = mutableListOf<String?>()
            var cursor: Cursor = database!!.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null) as Cursor
            if (cursor.moveToFirst()) {
                do {
                    columnNames.add(cursor.getString(cursor.getColumnIndex("name")))
                } while (cursor.moveToNext())
            }
            // The same variable is reused for the data cursor, so this first cursor must be closed
            // here.
            cursor?.close()

            val salesLineDiscountALRet = ArrayList<SalesLineDiscountModel.SalesLineDiscount>()
            val querySB = StringBuilder("select * from ").append(TABLE_NAME)

            cursor = database.rawQuery(querySB.toString(), null) as Cursor

            if (cursor != null) {
                if (cursor!!.moveToFirst()) {
                    do {

                        val salesLineDiscount = SalesLineDiscountModel.SalesLineDiscount()

                        if (columnNames.contains(COL_ItemNo)) {
                            salesLineDiscount.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        }

                        if (columnNames.contains(COL_SalesCode)) {
                            salesLineDiscount.salesCode = cursor.getString(cursor.getColumnIndex(COL_SalesCode))
                        }

                        if (columnNames.contains(COL_StartingDate)) {
                            salesLineDiscount.startingDate = cursor.getString(cursor.getColumnIndex(COL_StartingDate))
                        }

                        if (columnNames.contains(COL_LineDiscount)) {
                            salesLineDiscount.LineDiscount = cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        }

                        if (columnNames.contains(COL_SalesType)){
                            salesLineDiscount.salesType = cursor.getString(cursor.getColumnIndex(COL_SalesType))
                        }

                        if (columnNames.contains(COL_MinQty)) {
                            salesLineDiscount.minQty = cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
                        }

                        if (columnNames.contains(COL_EndingDate)){
                            salesLineDiscount.endingDate = cursor.getString(cursor.getColumnIndex(COL_EndingDate))
                        }

                        if (columnNames.contains(COL_Type)){
                            salesLineDiscount.type = cursor.getString(cursor.getColumnIndex(COL_Type))
                        }

                        if (columnNames.contains(COL_ItemUnit)){
                            salesLineDiscount.itemUnit = cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        }

                        if (columnNames.contains(COL_TimeStamp)){
                            salesLineDiscount.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        }

                        if (columnNames.contains(COL_BridgeNo)){
                            salesLineDiscount.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        }
                        // One model is added per row, so the list length equals the old row count,
                        // and an empty table gives an empty list.
                        salesLineDiscountALRet.add(salesLineDiscount)
                    } while (cursor.moveToNext())
                }
            }

            cursor?.close()

            return salesLineDiscountALRet
        }

        /**
         * Unlike readDataForUpgradeTable, this reads all eleven columns without checking, so it
         * expects the table to already have the current column list. A null database throws at the
         * !!.
         */
        fun readData(database:SQLiteDatabase?): ArrayList<SalesLineDiscountModel.SalesLineDiscount> {

            val salesLineDiscountALRet = ArrayList<SalesLineDiscountModel.SalesLineDiscount>()
            val querySB = StringBuilder("select * from ").append(TABLE_NAME)

            var cursor = database!!.rawQuery(querySB.toString(), null) as Cursor

            if (cursor != null) {
                if (cursor!!.moveToFirst()) {
                    do {

                        val salesLineDiscount = SalesLineDiscountModel.SalesLineDiscount()

                        // Each value is looked up by column name, not by position, so it does not
                        // depend on the column order of the table.
                        salesLineDiscount.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineDiscount.salesCode = cursor.getString(cursor.getColumnIndex(COL_SalesCode))
                        salesLineDiscount.startingDate = cursor.getString(cursor.getColumnIndex(COL_StartingDate))
                        salesLineDiscount.LineDiscount = cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineDiscount.salesType = cursor.getString(cursor.getColumnIndex(COL_SalesType))
                        salesLineDiscount.minQty = cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
                        salesLineDiscount.endingDate = cursor.getString(cursor.getColumnIndex(COL_EndingDate))
                        salesLineDiscount.type = cursor.getString(cursor.getColumnIndex(COL_Type))
                        salesLineDiscount.itemUnit = cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineDiscount.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineDiscount.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))

                        salesLineDiscountALRet.add(salesLineDiscount)
                    } while (cursor.moveToNext())
                }
            }

            cursor?.close()

            return salesLineDiscountALRet
        }

        /**
         * Returns every row whose ItemNo equals the given value, in no guaranteed order. The value
         * is bound as a ? argument, not pasted into the SQL text.
         */
        fun getItemPrices(database:SQLiteDatabase?, itemNo:String?) :ArrayList<SalesLineDiscountModel.SalesLineDiscount>{

            val salesLineDiscountALRet = ArrayList<SalesLineDiscountModel.SalesLineDiscount>()
            val querySB = StringBuilder("select * from ").append(TABLE_NAME).append(" WHERE ").append(COL_ItemNo).append("=?")

            // A null itemNo is sent as the four-letter text null, so it only matches rows whose
            // ItemNo holds that exact text.
            var cursor = database!!.rawQuery(querySB.toString(), arrayOf(itemNo ?: "null")) as Cursor

            if (cursor != null) {
                if (cursor!!.moveToFirst()) {
                    do {

                        val salesLineDiscount = SalesLineDiscountModel.SalesLineDiscount()


                        salesLineDiscount.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineDiscount.salesCode = cursor.getString(cursor.getColumnIndex(COL_SalesCode))
                        salesLineDiscount.startingDate = cursor.getString(cursor.getColumnIndex(COL_StartingDate))
                        salesLineDiscount.LineDiscount = cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineDiscount.salesType = cursor.getString(cursor.getColumnIndex(COL_SalesType))
                        salesLineDiscount.minQty = cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
                        salesLineDiscount.endingDate = cursor.getString(cursor.getColumnIndex(COL_EndingDate))
                        salesLineDiscount.type = cursor.getString(cursor.getColumnIndex(COL_Type))
                        salesLineDiscount.itemUnit = cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineDiscount.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineDiscount.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))

                        salesLineDiscountALRet.add(salesLineDiscount)
                    } while (cursor.moveToNext())
                }
            }

            cursor?.close()

            return salesLineDiscountALRet
        }

        /**
         * All rows go in under one transaction, so either every row is stored or, when any insert
         * throws, none are. TableCreate declares no key, so inserting the same list twice stores
         * every row twice.
         */
        fun insertData(salesLineDiscountList:List<SalesLineDiscountModel.SalesLineDiscount>?,database: SQLiteDatabase?): Boolean {

            // The statement is compiled once and reused for each row; clearBindings empties the
            // previous row's values before the new ones are bound.
            val contentValuesBuilder = StringBuilder("INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            var statement = database?.compileStatement(contentValuesBuilder.toString())

            database?.beginTransaction()
            try {
                // A null list makes the !! throw inside the try. The catch prints it, nothing is
                // committed, and false is returned.
                for (dt in salesLineDiscountList!!) {
                    statement?.clearBindings()
                    statement?.bindString(1, dt.itemNo ?: "")
                    statement?.bindString(2, dt.salesCode ?: "")
                    statement?.bindString(3, dt.startingDate ?: "")
                    // LineDiscount and minQty are bound straight as doubles, with no empty-string
                    // fallback like the text columns.
                    statement?.bindDouble(4, dt.LineDiscount)
                    statement?.bindString(5, dt.salesType ?: "")
                    statement?.bindDouble(6, dt.minQty)
                    statement?.bindString(7, dt.endingDate ?: "")
                    statement?.bindString(8, dt.type ?: "")
                    statement?.bindString(9, dt.itemUnit ?: "")
                    statement?.bindString(10, dt.timeStamp ?: "")
                    statement?.bindString(11, dt.bridgeNo ?: "")

                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The finally block runs before this value is returned, so endTransaction commits
                // the rows that setTransactionSuccessful marked.
                return true
            } catch ( e: Exception ) {
                e.printStackTrace()
            } finally {
                statement?.close()
                database?.endTransaction()
            }
            return false
        }

        /**
         * A null where clause deletes every row but keeps the table and its columns. There is no
         * try block or transaction here, so a null database or a missing table throws to the
         * caller.
         */
        fun deleteAllData(database: SQLiteDatabase?){
            database!!.delete(TABLE_NAME,null,null)
        }
    }
}
