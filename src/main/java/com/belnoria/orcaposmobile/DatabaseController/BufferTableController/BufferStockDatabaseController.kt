/*
 * Stores StockModel.Stock rows in the SQLite table Buffer_Stock, using static companion methods
 * that each take the caller's database handle. TableCreate and DropTable manage the table itself,
 * insertData bulk-loads rows, readData returns every row, and deleteAllData empties the table.
 * FullAlterTable rebuilds the table to the current six-column schema: it copies the rows returned
 * by readDataForUpgradeTable into New_Buffer_Stock, then drops the old table and renames the copy.
 * All of this runs in one transaction, so the rows are read before the old table is dropped.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.belnoria.orcaposmobile.Models.StockModel

class BufferStockDatabaseController {

    /**
     * The named companion lets callers write BufferStockDatabaseController.insertData(...) without
     * making an instance.
     */
    companion object DatabaseController {

        /**
         * FullAlterTable also builds its temporary table name from this value, giving
         * New_Buffer_Stock.
         */
        private val TABLE_NAME: String = "Buffer_Stock"

        // Table Columns names

        private val COL_Id: String = "Id"
        /**
         * The positional INSERTs bind values by column order: Id=1, ItemNo=2, StockQty=3,
         * LocationCode=4, TimeStamp=5, BridgeNo=6. The CREATE statements must list the columns in
         * the same order.
         */
        private val COL_ItemNo: String = "ItemNo"
        private val COL_StockQty: String = "StockQty"
        private val COL_LocationCode: String = "LocationCode"
        private val COL_TimeStamp: String = "TimeStamp"
        private val COL_BridgeNo: String = "BridgeNo"

        /**
         * A null database does nothing, and any SQL error is printed and swallowed, so callers get
         * no signal of failure.
         */
        fun DropTable(sqLiteDatabase: SQLiteDatabase?) {
            try {
                val DROP_TABLE_IF_EXIST = "DROP TABLE IF EXISTS $TABLE_NAME "
                sqLiteDatabase?.execSQL(DROP_TABLE_IF_EXIST)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * IF NOT EXISTS makes repeated calls harmless, but it leaves an existing table with an
         * older column set unchanged. FullAlterTable exists to bring such a table up to this
         * schema. Because Id is the primary key, inserting a duplicate Id fails.
         */
        fun TableCreate(sqLiteDatabase: SQLiteDatabase?) {
            try {
                val CREATE_TABLE =
                    "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                            "$COL_Id NVARCHAR(50) PRIMARY KEY ," +
                            "$COL_ItemNo  NVARCHAR," +
                            "$COL_StockQty  FLOAT," +
                            "$COL_LocationCode  NVARCHAR," +
                            "$COL_TimeStamp  NVARCHAR," +
                            "$COL_BridgeNo  NVARCHAR)"
                sqLiteDatabase?.execSQL(CREATE_TABLE)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * The database must be non-null, because the !! throws before any transaction starts. If
         * any step after beginTransaction throws, setTransactionSuccessful is skipped and
         * endTransaction rolls everything back, which keeps the old table and its rows.
         */
        fun FullAlterTable(sqLiteDatabase: SQLiteDatabase?) {
            sqLiteDatabase!!.setForeignKeyConstraintsEnabled(false)
            sqLiteDatabase.beginTransaction()

            val CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS New_$TABLE_NAME ($COL_Id NVARCHAR(50) PRIMARY KEY ,$COL_ItemNo  NVARCHAR,$COL_StockQty  FLOAT,$COL_LocationCode  NVARCHAR,$COL_TimeStamp  NVARCHAR,$COL_BridgeNo  NVARCHAR)"
            sqLiteDatabase.execSQL(CREATE_TABLE)
            // The read happens inside the transaction and before the drop, so it still sees the
            // old table.
            val list = readDataForUpgradeTable(sqLiteDatabase)

            val sqLiteStatement: SQLiteStatement? =
                sqLiteDatabase.compileStatement("INSERT INTO New_$TABLE_NAME VALUES(?,?,?,?,?,?)")

            try {

                for (obj in list) {
                    sqLiteStatement?.clearBindings()

                    // bindString throws on null, so a null id, itemNo or locationCode is stored as
                    // an empty string.
                    sqLiteStatement?.bindString(1, obj.id ?: "")
                    sqLiteStatement?.bindString(2, obj.itemNo ?: "")
                    sqLiteStatement?.bindDouble(3, obj.stockQty)
                    sqLiteStatement?.bindString(4, obj.locationCode ?: "")
                    sqLiteStatement?.bindString(5, obj.timeStamp)
                    sqLiteStatement?.bindString(6, obj.bridgeNo)

                    sqLiteStatement?.executeInsert()
                }
                // Dropping the old table and renaming the copy must happen after every row has
                // been copied into New_Buffer_Stock; a failed copy rolls back instead.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                sqLiteDatabase.execSQL("ALTER TABLE New_$TABLE_NAME RENAME TO $TABLE_NAME")

                sqLiteDatabase.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                sqLiteStatement?.close()
                sqLiteDatabase.endTransaction()
                sqLiteDatabase.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * The method first collects the live column names, then reads each row and sets only the
         * fields whose column exists. For example, a table that has no BridgeNo column yields
         * Stocks with bridgeNo left at its default. If the table is missing, the SELECT throws,
         * the exception is caught, and the list comes back empty.
         */
        fun readDataForUpgradeTable(sqLiteDatabase: SQLiteDatabase?): ArrayList<StockModel.Stock> {
            val arr: ArrayList<String?> = ArrayList()

            val CHECK_COL = "PRAGMA table_info($TABLE_NAME)"
            val cursor1 = sqLiteDatabase!!.rawQuery(CHECK_COL, null)
            if (cursor1.moveToFirst()) {
                do {
                    val cursorInt = cursor1.getString(cursor1.getColumnIndex("name"))
                    arr.add(cursorInt)
                } while (cursor1.moveToNext())
            }
            cursor1.close()

            val arrayList: ArrayList<StockModel.Stock> = ArrayList()
            try {
                val SELECT_ALL: String = "select * from $TABLE_NAME"
                val cursor: Cursor = sqLiteDatabase.rawQuery(SELECT_ALL, null)
                if (cursor.moveToFirst()) {
                    do {
                        val obj = StockModel.Stock()
                        // These checks matter because getColumnIndex returns -1 for an absent
                        // column, and reading at -1 would throw and end the copy.
                        if (arr.contains(COL_Id)) {
                            obj.id = cursor.getString(cursor.getColumnIndex(COL_Id))
                        }

                        if (arr.contains(COL_ItemNo)) {
                            obj.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        }

                        if (arr.contains(COL_StockQty)) {
                            obj.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        }

                        if (arr.contains(COL_LocationCode)) {
                            obj.locationCode = cursor.getString(cursor.getColumnIndex(COL_LocationCode))
                        }

                        if (arr.contains(COL_TimeStamp)) {
                            obj.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        }

                        if (arr.contains(COL_BridgeNo)) {
                            obj.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        }
                        arrayList.add(obj)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return arrayList
        }

        /**
         * Unlike the upgrade read, this method assumes all six columns exist. If an error occurs
         * partway, it returns the rows read before the error.
         */
        fun readData(sqLiteDatabase: SQLiteDatabase?): ArrayList<StockModel.Stock> {
            val arrayList: ArrayList<StockModel.Stock> = ArrayList()
            try {
                val SELECT_ALL: String = "select * from $TABLE_NAME"
                val cursor: Cursor = sqLiteDatabase!!.rawQuery(SELECT_ALL, null)
                if (cursor.moveToFirst()) {
                    do {
                        val obj = StockModel.Stock()
                        obj.id = cursor.getString(cursor.getColumnIndex(COL_Id))
                        obj.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        obj.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        obj.locationCode = cursor.getString(cursor.getColumnIndex(COL_LocationCode))
                        obj.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        obj.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))

                        arrayList.add(obj)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return arrayList
        }

        /**
         * All rows go in within one transaction, so the insert is all or nothing. A null list, or
         * a row with a duplicate Id, throws; the exception is caught, the inserts are rolled back,
         * and the method returns false.
         */
        fun insertData(stockList: List<StockModel.Stock>?, sqLiteDatabase: SQLiteDatabase?): Boolean {
            val sqLiteStatement: SQLiteStatement? =
                sqLiteDatabase?.compileStatement("INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?)")
            sqLiteDatabase?.beginTransaction()
            try {
                for (obj in stockList!!) {
                    sqLiteStatement?.clearBindings()

                    sqLiteStatement?.bindString(1, obj.id ?: "")
                    sqLiteStatement?.bindString(2, obj.itemNo ?: "")
                    sqLiteStatement?.bindDouble(3, obj.stockQty)
                    sqLiteStatement?.bindString(4, obj.locationCode ?: "")
                    sqLiteStatement?.bindString(5, obj.timeStamp)
                    sqLiteStatement?.bindString(6, obj.bridgeNo)

                    sqLiteStatement?.executeInsert()
                }
                sqLiteDatabase?.setTransactionSuccessful()
                // Returning from inside try still runs the finally block, so endTransaction
                // commits the rows before the caller receives true.
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                sqLiteStatement?.close()
                sqLiteDatabase?.endTransaction()
            }
            return false
        }

        /**
         * A null where clause removes every row but keeps the table. A null database throws here,
         * and this method does not catch it.
         */
        fun deleteAllData(sqLiteDatabase: SQLiteDatabase?) {
            sqLiteDatabase!!.delete(TABLE_NAME, null, null)
        }
    }
}
