/*
 * Stores and reads the ItemUnit table, where each row links an item number to one of its units
 * with a quantity per unit, a colour value, a timestamp and a bridge number, keyed by the pair
 * (ItemNo, Unit). All work runs through static companion functions that take a nullable
 * SQLiteDatabase. The table is created once, can be rebuilt in place by copying old rows into a
 * fresh table, and is refilled wholesale by insertData. The lookup functions query by item number,
 * or by item number and unit, and turn cursor rows into ItemUnitModel.ItemUnit objects.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.ItemUnitModel

class ItemUnitDatabaseController {

    /**
     * Database Controller
     * */
    companion object DatabaseController {
        /**
         * These column names are used both in the CREATE TABLE text and in getColumnIndex lookups,
         * so renaming one here changes the schema and every reader together.
         */
        private val TABLE_NAME: String = "ItemUnit"
        private val COL_ItemNo: String = "ItemNo"
        private val COL_Unit: String = "Unit"
        private val COL_QtyPerUnit: String = "QtyPerUnit"
        private val COL_Color: String = "Color"
        private val COL_TimeStamp: String = "TimeStamp"
        private val COL_BridgeNo: String = "BridgeNo"

        fun TableCreate(DATABASE_CONNECTION: SQLiteDatabase?) {
            try {
                // The composite primary key means an item can list each unit name once, and the
                // foreign key ties ItemNo to Item(ItemNo), which is checked only while SQLite
                // foreign key enforcement is on.
                val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                        TABLE_NAME + " ("+
                        COL_ItemNo + " NVARCHAR(50) NOT NULL," +
                        COL_Unit +" " +
                        " NVARCHAR(50) NOT NULL," +
                        COL_QtyPerUnit +" " +
                        " FLOAT," +
                        COL_Color +" " +
                        " FLOAT," +
                        COL_TimeStamp +" " +
                        " NVARCHAR," +
                        COL_BridgeNo +" " +
                        " NVARCHAR,constraint keys primary key(" +COL_ItemNo + "," + COL_Unit +
                        " )" +
                        ",FOREIGN KEY("+ COL_ItemNo +") REFERENCES Item(ItemNo)" +
                        ")"

                // IF NOT EXISTS makes repeat calls harmless, a null connection skips the call, and
                // any SQL error is printed rather than thrown.
                DATABASE_CONNECTION?.execSQL(CREATE_TABLE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun DropTable(DATABASE_CONNECTION: SQLiteDatabase?) {
            try {
                // IF EXISTS keeps this from failing when the table was never created.
                val DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME "

                DATABASE_CONNECTION?.execSQL(DROP_TABLE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * @Function: Full Alter Table Functions
         * */
        fun FullAlterTable(DATABASE_CONNECTION: SQLiteDatabase?) {
            // Foreign keys are switched off before beginTransaction because Android refuses to
            // change that setting while a transaction is open. With checks off, copied rows are
            // not tested against the Item table.
            DATABASE_CONNECTION!!.setForeignKeyConstraintsEnabled(false)
            DATABASE_CONNECTION.beginTransaction()

            val TEMP_TABLE = "New_$TABLE_NAME"
            // The new table gets the same definition as TableCreate under a temporary name, so a
            // later edit to the schema must be made in both places.
            val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                    TEMP_TABLE + " ("+
                    COL_ItemNo + " NVARCHAR(50) NOT NULL," +
                    COL_Unit +" " +
                    " NVARCHAR(50) NOT NULL," +
                    COL_QtyPerUnit +" " +
                    " FLOAT," +
                    COL_Color +" " +
                    " FLOAT," +
                    COL_TimeStamp +" " +
                    " NVARCHAR," +
                    COL_BridgeNo +" " +
                    " NVARCHAR,constraint keys primary key(" +COL_ItemNo + "," + COL_Unit +
                    " )" +
                    ",FOREIGN KEY("+ COL_ItemNo +") REFERENCES Item(ItemNo)" +
                    ")"
            DATABASE_CONNECTION.execSQL(CREATE_TABLE)

            // Rows are read from the old table before it is dropped, using whichever of the known
            // columns it actually has.
            val DATA_LIST: ArrayList<ItemUnitModel.ItemUnit>  = readDataForUpgradeTable(DATABASE_CONNECTION)
            // The insert has no column list, so the six parameters must follow the column order of
            // CREATE_TABLE: ItemNo, Unit, QtyPerUnit, Color, TimeStamp, BridgeNo.
            val INSERT_SQL = "INSERT INTO $TEMP_TABLE VALUES(?,?,?,?,?,?)"
            val SQL_STATEMENT: SQLiteStatement? = DATABASE_CONNECTION.compileStatement(INSERT_SQL)

            try {
                for (row in DATA_LIST){
                    SQL_STATEMENT?.clearBindings()
                    // bindString does not accept null, so missing text values are stored as empty
                    // strings in the rebuilt table.
                    SQL_STATEMENT?.bindString(1,if(row?.itemNo!=null)row.itemNo else "")
                    SQL_STATEMENT?.bindString(2, if(row?.unit!=null)row.unit else "")
                    // A null quantity or colour throws here, and the catch below then ends the
                    // copy at that row.
                    SQL_STATEMENT?.bindDouble(3,  row?.qtyPerUnit!!)
                    SQL_STATEMENT?.bindDouble(4,  row?.color!!)
                    SQL_STATEMENT?.bindString(5, if(row?.timeStamp!=null)row.timeStamp else "")
                    SQL_STATEMENT?.bindString(6, if(row?.bridgeNo!=null)row.bridgeNo else "")
                    SQL_STATEMENT?.executeInsert()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }finally {
                SQL_STATEMENT?.close()

                // The drop and rename sit in finally, so they run after the copy loop ends,
                // including when the loop threw part way through.
                val deleteFallBack = "DROP TABLE IF EXISTS $TABLE_NAME "
                DATABASE_CONNECTION.execSQL(deleteFallBack)

                val alterTemp  = "ALTER TABLE $TEMP_TABLE RENAME TO $TABLE_NAME"
                DATABASE_CONNECTION.execSQL(alterTemp)

                DATABASE_CONNECTION.setTransactionSuccessful()
                DATABASE_CONNECTION.endTransaction()
                DATABASE_CONNECTION.setForeignKeyConstraintsEnabled(false)
            }

        }

        fun readDataForUpgradeTable(DATABASE_CONNECTION: SQLiteDatabase?): ArrayList<ItemUnitModel.ItemUnit> {
            val columnsName = ArrayList<String>()
            val query = "PRAGMA table_info($TABLE_NAME)"
            val cursor:Cursor = DATABASE_CONNECTION!!.rawQuery(query, null)
            if (cursor.moveToFirst()) {
                do {
                    columnsName.add(cursor.getString(cursor.getColumnIndex("name")))
                } while (cursor.moveToNext())
            }
            cursor.close()

            val list = ArrayList<ItemUnitModel.ItemUnit>()
            val DATA_CURSOR: Cursor = DATABASE_CONNECTION.rawQuery("select * from $TABLE_NAME",null)
            if (DATA_CURSOR.moveToFirst()) {
                do {
                    val item = ItemUnitModel.ItemUnit()
                    if (columnsName.contains(COL_ItemNo)) {
                        item?.itemNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_ItemNo))
                    }
                    if (columnsName.contains(COL_Unit)) {
                        item?.unit = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_Unit))
                    }
                    if (columnsName.contains(COL_QtyPerUnit)) {
                        // A NULL stored quantity reads back as 0.0 through getDouble.
                        item?.qtyPerUnit = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_QtyPerUnit))
                    }
                    if (columnsName.contains(COL_Color)) {
                        item?.color = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_Color))
                    }
                    if (columnsName.contains(COL_TimeStamp)) {
                        item?.timeStamp = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_TimeStamp))
                    }
                    if (columnsName.contains(COL_BridgeNo)) {
                        item?.bridgeNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_BridgeNo))
                    }
                    list?.add(item)
                } while (DATA_CURSOR.moveToNext())
            }
            DATA_CURSOR?.close()

            return list
        }

        /**
         * Returns every row in table order. A null connection or a query error is swallowed and
         * yields the rows gathered so far, which is an empty list in those cases.
         */
        fun readData(DATABASE_CONNECTION: SQLiteDatabase?): ArrayList<ItemUnitModel.ItemUnit> {
            val list = ArrayList<ItemUnitModel.ItemUnit>()
            try {
                val DATA_CURSOR: Cursor = DATABASE_CONNECTION!!.rawQuery("select * from $TABLE_NAME",null)
                if (DATA_CURSOR.moveToFirst()) {
                    do {
                        val item = ItemUnitModel.ItemUnit()
                        item?.itemNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_ItemNo))
                        item?.unit = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_Unit))
                        item?.qtyPerUnit = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_QtyPerUnit))
                        item?.color = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_Color))
                        item?.timeStamp = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_TimeStamp))
                        item?.bridgeNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_BridgeNo))
                        list?.add(item)
                    } while (DATA_CURSOR.moveToNext())
                }
                DATA_CURSOR?.close()
            } catch (e: Exception) {
            }
            return list
        }

        /**
         * Replaces the whole table with the given list. The delete and all inserts share one
         * transaction, so if any row fails, endTransaction rolls everything back, the old rows
         * remain and the result is false. A null connection makes every call a no-op and still
         * returns true.
         */
        fun insertData(itemUnitList: List<ItemUnitModel.ItemUnit?>, DATABASE_CONNECTION: SQLiteDatabase?): Boolean {
            val INSERT_SQL = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?)"
            val SQL_STATEMENT: SQLiteStatement? = DATABASE_CONNECTION?.compileStatement(INSERT_SQL)

            DATABASE_CONNECTION?.beginTransaction()
            try {
                // Clearing first means the list is the full new content. Two entries with the same
                // ItemNo and Unit break the primary key, which rolls back the whole batch.
                DATABASE_CONNECTION?.delete(TABLE_NAME, null, null)
                for (row in itemUnitList){
                    SQL_STATEMENT?.clearBindings()
                    // A null item number, unit or bridge number, or a null row, throws in binding
                    // and is reported as false.
                    SQL_STATEMENT?.bindString(1, row?.itemNo)
                    SQL_STATEMENT?.bindString(2, row?.unit)
                    SQL_STATEMENT?.bindDouble(3, row?.qtyPerUnit!!)
                    SQL_STATEMENT?.bindDouble(4, row?.color!!)
                    SQL_STATEMENT?.bindString(5, row?.timeStamp!!)
                    SQL_STATEMENT?.bindString(6, row?.bridgeNo)
                    SQL_STATEMENT?.executeInsert()
                }
                // Reached only when every row was inserted. Without it, endTransaction discards
                // the delete as well.
                DATABASE_CONNECTION?.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            } finally {
                SQL_STATEMENT?.close()
                DATABASE_CONNECTION?.endTransaction()
            }
            return true
        }

        /**
         * Runs outside any transaction and, unlike the other functions, lets a null connection
         * throw to the caller.
         */
        fun deleteAllData(DATABASE_CONNECTION: SQLiteDatabase?) {
            DATABASE_CONNECTION!!.delete(TABLE_NAME, null, null)
        }

        /**
         * Returns all units of one item, smallest quantity first. For example, rows PCS 1, BOX 24
         * and PACK 6 come back as PCS, PACK, BOX. An unknown item or a query error gives an empty
         * list.
         */
        fun getItemUnits(itemNo:String,DATABASE_CONNECTION: SQLiteDatabase?): ArrayList<ItemUnitModel.ItemUnit> {
            val list = ArrayList<ItemUnitModel.ItemUnit>()
            try {
                val DATA_CURSOR: Cursor = DATABASE_CONNECTION!!.rawQuery("select * from " +
                        "$TABLE_NAME where $COL_ItemNo=? order by $COL_QtyPerUnit asc", arrayOf(itemNo))
                if (DATA_CURSOR.moveToFirst()) {
                    do {
                        val item = ItemUnitModel.ItemUnit()
                        item?.itemNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_ItemNo))
                        item?.unit = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_Unit))
                        item?.qtyPerUnit = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_QtyPerUnit))
                        item?.color = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_Color))
                        item?.timeStamp = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_TimeStamp))
                        item?.bridgeNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_BridgeNo))
                        list?.add(item)
                    } while (DATA_CURSOR.moveToNext())
                }
                DATA_CURSOR?.close()
            } catch (e: Exception) {
            }
            return list
        }

        /**
         * True when the item has a unit spelled exactly 'BOX'. SQLite's default comparison is
         * case-sensitive, so 'Box' does not match. Errors give false.
         */
        fun boxUnitControl(itemNo:String,DATABASE_CONNECTION: SQLiteDatabase?): Boolean {
            var available = false
            try {
                val DATA_CURSOR: Cursor = DATABASE_CONNECTION!!.rawQuery("select * from " +
                        "$TABLE_NAME where $COL_ItemNo=? and $COL_Unit='BOX'", arrayOf(itemNo))
                // Any matching row is enough, and the loop only repeats the same assignment.
                if (DATA_CURSOR.moveToFirst()) {
                    do {
                        available = true
                    } while (DATA_CURSOR.moveToNext())
                }
                DATA_CURSOR?.close()
            } catch (e: Exception) {
            }
            return available
        }

        /**
         * Returns the quantity per unit for one item and unit pair, or 0.0 when no row matches or
         * the query fails. A stored NULL also reads as 0.0, so the caller cannot tell it apart
         * from a missing row.
         */
        fun getItemQtyPerUnit(itemNo:String,unit:String,DATABASE_CONNECTION: SQLiteDatabase?): Double {
            var data = 0.0
            try {
                val DATA_CURSOR: Cursor = DATABASE_CONNECTION!!.rawQuery("select * from " +
                        "$TABLE_NAME where $COL_ItemNo=? and $COL_Unit=?", arrayOf(itemNo, unit))
                // The primary key allows at most one matching row, so the loop sets the value at
                // most once.
                if (DATA_CURSOR.moveToFirst()) {
                    do {
                        data = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_QtyPerUnit))!!
                    } while (DATA_CURSOR.moveToNext())
                }
                DATA_CURSOR?.close()
            } catch (e: Exception) {
            }
            return data
        }

        /**
         * Never returns null. When no row matches or an error occurs, the result is a freshly
         * constructed model with default fields, so callers must check its fields rather than
         * compare it against null.
         */
        fun getItemUnit(itemNo:String,unit:String,DATABASE_CONNECTION: SQLiteDatabase?):ItemUnitModel.ItemUnit {
            var data  = ItemUnitModel.ItemUnit()
            try {
                val DATA_CURSOR: Cursor = DATABASE_CONNECTION!!.rawQuery("select * from " +
                        "$TABLE_NAME where $COL_ItemNo=? and $COL_Unit=?", arrayOf(itemNo, unit))
                if (DATA_CURSOR.moveToFirst()) {
                    do {

                        data.itemNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_ItemNo))
                        data.unit = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_Unit))
                        data.qtyPerUnit = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_QtyPerUnit))
                        data.color = DATA_CURSOR.getDouble(DATA_CURSOR.getColumnIndex(COL_Color))
                        data.timeStamp = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_TimeStamp))
                        data.bridgeNo = DATA_CURSOR.getString(DATA_CURSOR.getColumnIndex(COL_BridgeNo))

                    } while (DATA_CURSOR.moveToNext())
                }
                DATA_CURSOR?.close()
            } catch (e: Exception) {
            }
            return data
        }

    }

}
