/*
 * Stores transfer lines in a local SQLite table keyed by item number and salesperson code, and
 * converts rows to and from TransferLineModel.TransferLine objects. All members sit in a companion
 * object, so callers pass an open SQLiteDatabase into each call and no connection state is kept
 * between calls. TableCreate and DropTable set up or remove the table. FullAlterTable rebuilds it
 * by reading the old rows through readDataForUpgradeTable, copying them into a New_ table,
 * dropping the old table and renaming the copy. The remaining methods read, insert, update or
 * delete lines filtered by item number and salesperson code.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.TransferLineModel

class TransferListDatabaseController {
    companion object DatabaseController {

        /**
         * Column names used by every query here; the column order in the CREATE statements, not
         * the order of these constants, sets which position each of the ten ? placeholders in the
         * INSERT statements fills.
         */
        private const val TABLE_NAME = "TransferLine"
        private const val COL_ItemNo = "ItemNo"
        private const val COL_ItemName = "ItemName"
        private const val COL_BaseUnitOfMeasure = "BaseUnitOfMeasure"
        private const val COL_LineUnit = "LineUnit"
        private const val COL_BoxQuantity = "BoxQuantity"
        private const val COL_ShelfQuantity = "ShelfQuantity"
        private const val COL_StockQuantity = "StockQuantity"
        private const val COL_Date = "Date"
        private const val COL_VehicleRegNo = "VehicleRegNo"
        private const val COL_SalesPersonCode = "SalesPersonCode"

        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // The primary key on ItemNo plus SalesPersonCode allows at most one line per item
                // for each salesperson, and IF NOT EXISTS leaves an existing table and its rows
                // untouched, so this can run on every open. Positional inserts must bind in this
                // column order: ItemNo, SalesPersonCode, ItemName, LineUnit, BaseUnitOfMeasure,
                // BoxQuantity, ShelfQuantity, StockQuantity, Date, VehicleRegNo.
                val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COL_ItemNo + "  NOT NULL REFERENCES Item(ItemNo)," +
                        COL_SalesPersonCode + " NVARCHAR NOT NULL," +
                        COL_ItemName + " NVARCHAR," +
                        COL_LineUnit + " NVARCHAR," +
                        COL_BaseUnitOfMeasure + " NVARCHAR," +
                        COL_BoxQuantity + "  FLOAT," +
                        COL_ShelfQuantity + "  FLOAT," +
                        COL_StockQuantity + "  FLOAT," +
                        COL_Date + "  DATETIME," +
                        COL_VehicleRegNo + "  NVARCHAR," +
                        "constraint keys primary key(" +
                        COL_ItemNo + "," +
                        COL_SalesPersonCode + ")" +
                        ")"
                // With a null database the safe call skips the statement and nothing is created;
                // SQL errors are only printed below.
                database?.execSQL(CREATE_TABLE)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        fun DropTable(database: SQLiteDatabase?) {
            try {
                // IF EXISTS keeps the drop of a missing table from raising; the stored lines of
                // every salesperson are removed with it.
                val DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                database?.execSQL(DROP_TABLE_QUERY)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema, copying over the existing rows
        fun FullAlterTable(database: SQLiteDatabase?) {
            // Foreign key checks are switched off before the transaction begins, because Android
            // rejects this call while a transaction is in progress. This lets the old table be
            // dropped and the copy renamed without reference checks against Item.
            database!!.setForeignKeyConstraintsEnabled(false)
            // Creating the copy, moving the rows, dropping and renaming all belong to one
            // transaction, so if the copy fails nothing is committed and the old table stays as it
            // was.
            database.beginTransaction()
            // The New_ table carries the target schema; a column added here must also be added to
            // TableCreate, to the insert bindings below and to readDataForUpgradeTable.
            var CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + "New_" + TABLE_NAME + " (" +
                    COL_ItemNo + "  NOT NULL REFERENCES Item(ItemNo)," +
                    COL_SalesPersonCode + " NVARCHAR NOT NULL," +
                    COL_ItemName + " NVARCHAR," +
                    COL_LineUnit + " NVARCHAR," +
                    COL_BaseUnitOfMeasure + " NVARCHAR," +
                    COL_BoxQuantity + "  FLOAT," +
                    COL_ShelfQuantity + "  FLOAT," +
                    COL_StockQuantity + "  FLOAT," +
                    COL_Date + "  DATETIME," +
                    COL_VehicleRegNo + "  NVARCHAR," +
                    "constraint keys primary key(" +
                    COL_ItemNo + "," +
                    COL_SalesPersonCode + ")" +
                    ")"

            database.execSQL(CREATE_TABLE)
            // Rows are read from the old table before it is dropped, inside the same transaction.
            val lineList =
                readDataForUpgradeTable(database)
            val INSERT_DATA = "INSERT INTO " + "New_" + TABLE_NAME + " VALUES(?,?,?,?,?,?,?,?,?,?)"
            val insertStatement = database.compileStatement(INSERT_DATA)
            try {
                for (obj in lineList) {
                    insertStatement?.clearBindings()
                    // Nulls, including fields whose column the old table lacked, become empty text
                    // or 0.0. For example, an old row from a table with no VehicleRegNo column is
                    // copied with an empty vehicle number.
                    insertStatement?.bindString(1, obj?.itemNo ?: "")
                    insertStatement?.bindString(2, obj?.salesPersonCode ?: "")
                    insertStatement?.bindString(3, obj?.itemName ?: "")
                    insertStatement?.bindString(4, obj?.lineUnit ?: "")
                    insertStatement?.bindString(5, obj?.baseUnitOfMeasure ?: "")
                    insertStatement?.bindDouble(6, obj?.boxQuantity ?: 0.0)
                    insertStatement?.bindDouble(7, obj?.shelfQuantity ?: 0.0)
                    insertStatement?.bindDouble(8, obj?.stockQuantity ?: 0.0)
                    insertStatement?.bindString(9, obj?.date ?: "")
                    insertStatement?.bindString(10, obj?.vehicleRegNo ?: "")
                    insertStatement?.executeInsert()
                }
                // The old table is only dropped after every row is inserted; an exception in the
                // loop skips the drop, the rename and the commit.
                val DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                database.execSQL(DROP_TABLE_QUERY)
                // Renaming gives the copy the original name, so the other methods keep working
                // against TABLE_NAME.
                CREATE_TABLE = "ALTER TABLE " + "New_" + TABLE_NAME + " RENAME TO " + TABLE_NAME
                database.execSQL(CREATE_TABLE)
                // Without this mark, endTransaction rolls back every step of the rebuild.
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The statement is closed and the transaction is ended whether or not the copy
                // succeeded.
                insertStatement?.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }


        // Reads the rows of the old table, only from the columns it actually has
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<TransferLineModel.TransferLine?> {
            val columns = ArrayList<String?>()
            val tableCheckQuery = "PRAGMA table_info($TABLE_NAME)"
            val tableCursor = database!!.rawQuery(tableCheckQuery, null)
            if (tableCursor.moveToFirst()) {
                do {
                    columns.add(tableCursor.getString(tableCursor.getColumnIndex("name")))
                } while (tableCursor.moveToNext())
            }
            tableCursor.close()

            val transferLineList = ArrayList<TransferLineModel.TransferLine?>()
            val cursor = database.rawQuery("select * from " + TABLE_NAME, null)
            if (cursor.moveToFirst()) {
                do {
                    val obj = TransferLineModel.TransferLine()
                    // Each field is filled only if its column exists; fields for missing columns
                    // keep whatever value a new TransferLine starts with.
                    if (columns.contains(COL_ItemNo)) {
                        obj.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    }
                    if (columns.contains(COL_ItemName)) {
                        obj.itemName = cursor.getString(cursor.getColumnIndex(COL_ItemName))
                    }
                    if (columns.contains(COL_LineUnit)) {
                        obj.lineUnit = cursor.getString(cursor.getColumnIndex(COL_LineUnit))
                    }
                    if (columns.contains(COL_BaseUnitOfMeasure)) {
                        obj.baseUnitOfMeasure =
                            cursor.getString(cursor.getColumnIndex(COL_BaseUnitOfMeasure))
                    }
                    if (columns.contains(COL_BoxQuantity)) {
                        obj.boxQuantity = cursor.getDouble(cursor.getColumnIndex(COL_BoxQuantity))
                    }
                    if (columns.contains(COL_ShelfQuantity)) {
                        obj.shelfQuantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_ShelfQuantity))
                    }
                    if (columns.contains(COL_StockQuantity)) {
                        obj.stockQuantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_StockQuantity))
                    }
                    if (columns.contains(COL_Date)) {
                        obj.date = cursor.getString(cursor.getColumnIndex(COL_Date))
                    }
                    if (columns.contains(COL_VehicleRegNo)) {
                        obj.vehicleRegNo = cursor.getString(cursor.getColumnIndex(COL_VehicleRegNo))
                    }
                    if (columns.contains(COL_SalesPersonCode)) {
                        obj.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    }
                    transferLineList.add(obj)
                } while (cursor.moveToNext())
            }
            cursor.close()

            return transferLineList
        }

        /**
         * Returns every line of one salesperson, in the order the cursor yields them. If the query
         * or a read throws, the exception is dropped and the list holds the rows read so far,
         * possibly none; a null database takes the same path through the !! failure.
         */
        fun readData(database: SQLiteDatabase?, salesPersonCode: String): ArrayList<TransferLineModel.TransferLine?> {
            val transferLineList = ArrayList<TransferLineModel.TransferLine?>()
            try {
                val SELECT_QUERY = "select * from " + TABLE_NAME + " WHERE " +
                        COL_SalesPersonCode + "=?"
                val cursor = database!!.rawQuery(SELECT_QUERY, arrayOf(salesPersonCode))
                if (cursor.moveToFirst()) {
                    do {
                        val obj = TransferLineModel.TransferLine()
                        obj.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        obj.itemName = cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        obj.lineUnit = cursor.getString(cursor.getColumnIndex(COL_LineUnit))
                        obj.baseUnitOfMeasure =
                            cursor.getString(cursor.getColumnIndex(COL_BaseUnitOfMeasure))
                        obj.boxQuantity = cursor.getDouble(cursor.getColumnIndex(COL_BoxQuantity))
                        obj.shelfQuantity = cursor.getDouble(cursor.getColumnIndex(COL_ShelfQuantity))
                        obj.stockQuantity = cursor.getDouble(cursor.getColumnIndex(COL_StockQuantity))
                        obj.date = cursor.getString(cursor.getColumnIndex(COL_Date))
                        obj.vehicleRegNo = cursor.getString(cursor.getColumnIndex(COL_VehicleRegNo))
                        obj.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        transferLineList.add(obj)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (exp: Exception) {
            }
            return transferLineList
        }

        /**
         * Because ItemNo and SalesPersonCode form the primary key, the query matches at most one
         * row. When nothing matches or a read throws, the caller still gets a TransferLine, left
         * as constructed or partly filled, so a missing line is never signalled by null.
         */
        fun getLine(database: SQLiteDatabase?, itemNo: String, salesPersonCode: String): TransferLineModel.TransferLine {
            val obj = TransferLineModel.TransferLine()
            try {
                val SELECT_QUERY = "select * from " + TABLE_NAME + " WHERE " +
                        COL_ItemNo + "=? and " +
                        COL_SalesPersonCode + "=? "
                val cursor = database!!.rawQuery(SELECT_QUERY, arrayOf(itemNo, salesPersonCode))
                if (cursor.moveToFirst()) {
                    do {
                        obj.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        obj.itemName = cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        obj.lineUnit = cursor.getString(cursor.getColumnIndex(COL_LineUnit))
                        obj.baseUnitOfMeasure =
                            cursor.getString(cursor.getColumnIndex(COL_BaseUnitOfMeasure))
                        obj.boxQuantity = cursor.getDouble(cursor.getColumnIndex(COL_BoxQuantity))
                        obj.shelfQuantity = cursor.getDouble(cursor.getColumnIndex(COL_ShelfQuantity))
                        obj.stockQuantity = cursor.getDouble(cursor.getColumnIndex(COL_StockQuantity))
                        obj.date = cursor.getString(cursor.getColumnIndex(COL_Date))
                        obj.vehicleRegNo = cursor.getString(cursor.getColumnIndex(COL_VehicleRegNo))
                        obj.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (exp: Exception) {
            }
            return obj
        }

        /**
         * Binds values by position in the table's column order and inserts one row in its own
         * transaction. Returns true only when every binding and the insert succeed. A null field,
         * which bindString rejects or !! turns into an exception, or a clash with an existing
         * ItemNo and SalesPersonCode pair, which makes executeInsert throw, makes the method
         * return false with nothing committed.
         */
        fun addItemInTransferList(transferLine: TransferLineModel.TransferLine?, database: SQLiteDatabase?): Boolean {
            val INSERT_DATA = "INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,?,?,?,?,?,?)"
            val insertStatement = database?.compileStatement(INSERT_DATA)
            return try {
                // The transaction begins after the statement is compiled, and endTransaction in
                // the finally block commits only if setTransactionSuccessful was reached.
                database?.beginTransaction()
                insertStatement?.clearBindings()

                insertStatement?.bindString(1, transferLine!!.itemNo)
                insertStatement?.bindString(2, transferLine?.salesPersonCode!!)
                insertStatement?.bindString(3, transferLine?.itemName)
                insertStatement?.bindString(4, transferLine?.lineUnit)
                insertStatement?.bindString(5, transferLine?.baseUnitOfMeasure)
                insertStatement?.bindDouble(6, transferLine?.boxQuantity!!)
                insertStatement?.bindDouble(7, transferLine?.shelfQuantity!!)
                insertStatement?.bindDouble(8, transferLine?.stockQuantity!!)
                insertStatement?.bindString(9, transferLine?.date!!)
                insertStatement?.bindString(10, transferLine?.vehicleRegNo!!)
                insertStatement?.executeInsert()
                database?.setTransactionSuccessful()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            } finally {
                insertStatement?.close()
                database?.endTransaction()
            }
        }

        /**
         * Reads only the shelf quantity of one line. It returns 0.0 when no line matches the item
         * and salesperson, or when the query throws; since the key is unique, the loop sets the
         * value at most once.
         */
        fun getLineShelfQuantity(database: SQLiteDatabase?, itemNo: String, salesPersonCode: String): Double {
            var shelfQty = 0.0
            try {
                val READ_DATA = "select " + COL_ShelfQuantity + " from " + TABLE_NAME + "  WHERE " +
                        COL_ItemNo + "=? and " +
                        COL_SalesPersonCode + "=?"
                val cursor = database!!.rawQuery(READ_DATA, arrayOf(itemNo, salesPersonCode))
                if (cursor.moveToFirst()) {
                    do {
                        shelfQty = cursor.getDouble(cursor.getColumnIndex(COL_ShelfQuantity))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return shelfQty
        }

        /**
         * Same lookup as getLineShelfQuantity but for the stock quantity, with the same 0.0 result
         * when no line is found or an error occurs.
         */
        fun getLineStockQuantity(database: SQLiteDatabase?, itemNo: String, salesPersonCode: String): Double {
            var stockQty = 0.0
            try {
                val READ_DATA = "select " + COL_StockQuantity + " from " + TABLE_NAME + "  WHERE " +
                        COL_ItemNo + "=? and " +
                        COL_SalesPersonCode + "=?"
                val cursor = database!!.rawQuery(READ_DATA, arrayOf(itemNo, salesPersonCode))
                if (cursor.moveToFirst()) {
                    do {
                        stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQuantity))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return stockQty
        }

        /**
         * Overwrites only the three quantity columns of the line with the same item and
         * salesperson, leaving the other columns untouched. When no row matches, update changes
         * nothing and raises no error; exceptions, including one from a null argument, are printed
         * and swallowed.
         */
        fun updateLineQuantities(transferLine: TransferLineModel.TransferLine?, database: SQLiteDatabase?) {
            try {
                val cv = ContentValues()
                cv.put(COL_StockQuantity, transferLine!!.stockQuantity)
                cv.put(COL_ShelfQuantity, transferLine.shelfQuantity)
                cv.put(COL_BoxQuantity, transferLine.boxQuantity)
                database!!.update(TABLE_NAME,
                    cv,
                    "$COL_ItemNo=? and $COL_SalesPersonCode=?",
                    arrayOf(transferLine.itemNo.toString(), transferLine.salesPersonCode.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Changes only LineUnit of the matched line; the stored quantities are kept as they are
         * and are not recomputed for the new unit.
         */
        fun updateLineUnit(itemNo: String, unit: String, salesPersonCode: String, database: SQLiteDatabase?) {
            try {
                val cv = ContentValues()
                cv.put(COL_LineUnit, unit)
                database!!.update(TABLE_NAME, cv,
                    "$COL_ItemNo=? and $COL_SalesPersonCode=?", arrayOf(itemNo, salesPersonCode))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Deletes the one line that matches the given line's item and salesperson. Unlike the
         * update methods it has no try block, so a null argument or a database error reaches the
         * caller.
         */
        fun deleteSelectedLine(transferLine: TransferLineModel.TransferLine?, database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME,
                "$COL_ItemNo=? and $COL_SalesPersonCode=? ",
                arrayOf(transferLine!!.itemNo.toString(), transferLine.salesPersonCode.toString()))
        }

        /**
         * Removes every line of one salesperson and leaves the lines of other salespeople in
         * place; a code with no lines deletes nothing.
         */
        fun deleteAllData(database: SQLiteDatabase?, salesPersonCode: String) {
            database!!.delete(TABLE_NAME, "$COL_SalesPersonCode=? ", arrayOf(salesPersonCode))
        }

    }
}
