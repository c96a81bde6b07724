/*
 * Keeps item stock rows in the SQLite table "Stock" and maps each row to and from
 * StockModel.Stock. Each row holds an item number, quantity, location code, time stamp and bridge
 * number, keyed by a text Id. TableCreate and DropTable manage the table itself, insertData
 * replaces all rows in one transaction, and readData and getCurrentUserItemStock read rows back.
 * FullAlterTable rebuilds an existing table to the current column layout by copying its rows, read
 * through readDataForUpgradeTable, into a New_ table that then replaces it. Every method takes its
 * database from the caller.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.StockModel

class StockDatabaseController {

    /**
     * All members live in this named companion object, so callers reach them through the class
     * name without creating an instance.
     */
    companion object DatabaseController {
        private const val TABLE_NAME = "Stock"
        /**
         * Column order in the CREATE statements is Id, ItemNo, StockQty, LocationCode, TimeStamp,
         * BridgeNo, and the positional VALUES(?,?,?,?,?,?) inserts bind indexes 1 to 6 in that
         * same order, so a new or reordered column must change both.
         */
        private const val COL_Id = "Id"
        private const val COL_ItemNo = "ItemNo"
        private const val COL_StockQty = "StockQty"
        private const val COL_LocationCode = "LocationCode"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"

        /**
        For complete drop/delete SQlite table.
        PLEASE BE CAREFUL BEFORE USE.
         **/
        fun DropTable(db: SQLiteDatabase?) {
            try {
                val query = "DROP TABLE IF EXISTS $TABLE_NAME "
                // With a null db the safe call skips the statement and nothing is dropped or
                // reported.
                db?.execSQL(query)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun TableCreate(db: SQLiteDatabase?) {
            try {
                // IF NOT EXISTS makes this a no-op once the table exists, so a table created with
                // an older column set keeps that layout; FullAlterTable is what reshapes it.
                val query =
                    ("CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COL_Id NVARCHAR(50) PRIMARY KEY ," +
                        "$COL_ItemNo  NVARCHAR,$COL_StockQty  FLOAT,$COL_LocationCode  NVARCHAR,$COL_TimeStamp  NVARCHAR,$COL_BridgeNo  NVARCHAR)")
                db?.execSQL(query)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun FullAlterTable(db: SQLiteDatabase?) {
            // db!! and the CREATE below run outside the try, so a null db or a failing CREATE
            // throws to the caller instead of being printed.
            db!!.setForeignKeyConstraintsEnabled(false)
            db.beginTransaction()
            db.execSQL("CREATE TABLE IF NOT EXISTS New_$TABLE_NAME ($COL_Id NVARCHAR(50) PRIMARY KEY ," +
                    "$COL_ItemNo  NVARCHAR,$COL_StockQty  FLOAT,$COL_LocationCode  NVARCHAR,$COL_TimeStamp  NVARCHAR,$COL_BridgeNo  NVARCHAR)")
            // Rows are read from the old table before it is dropped; any column the old table
            // lacks leaves that field at the model's default value.
            val list : ArrayList<StockModel.Stock> = readDataForUpgradeTable(db)
            val statement = db.compileStatement("INSERT INTO New_$TABLE_NAME VALUES(?,?,?,?,?,?)")
            try {
                for (c in list) {
                    statement?.clearBindings()
                    statement?.bindString(1, c.id.orEmpty())
                    statement?.bindString(2, c.itemNo.orEmpty())
                    statement?.bindDouble(3, c.stockQty)
                    statement?.bindString(4, c.locationCode.orEmpty())
                    statement?.bindString(5, c.timeStamp)
                    statement?.bindString(6, c.bridgeNo)
                    statement?.executeInsert()
                }
                // The drop and rename run only after every insert succeeded; any exception skips
                // setTransactionSuccessful, so endTransaction rolls back and the old table and its
                // rows remain.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                db.execSQL("ALTER TABLE New_$TABLE_NAME RENAME TO $TABLE_NAME")
                db.setTransactionSuccessful()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                statement?.close()
                db.endTransaction()
                db.setForeignKeyConstraintsEnabled(false)
            }
        }

        //use this for read database before upgrade DB
        fun readDataForUpgradeTable(db : SQLiteDatabase?): ArrayList<StockModel.Stock> {
            val listTableColumn = ArrayList<String>()
            // For get all existing column on Table
            var cursor: Cursor = db!!.rawQuery("PRAGMA table_info($TABLE_NAME)", null)
            if (cursor.moveToFirst()) {
                do {
                    val columnName = cursor.getString(cursor.getColumnIndex("name"))
                    listTableColumn.add(columnName)
                } while (cursor.moveToNext())
            }
            cursor.close()
            val listTmp = ArrayList<StockModel.Stock>()
            try {
                cursor = db.rawQuery("select * from $TABLE_NAME", null)
                if (cursor.moveToFirst()) {
                    do {
                        val item = StockModel.Stock()
                        // For example, an old table without BridgeNo yields items whose bridgeNo
                        // is never assigned, while the other five fields are read normally.
                        if (listTableColumn.contains(COL_Id)) {
                            item.id = cursor.getString(cursor.getColumnIndex(COL_Id))
                        }
                        if (listTableColumn.contains(COL_ItemNo)) {
                            item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        }
                        if (listTableColumn.contains(COL_StockQty)) {
                            item.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        }
                        if (listTableColumn.contains(COL_LocationCode)) {
                            item.locationCode = cursor.getString(cursor.getColumnIndex(COL_LocationCode))
                        }
                        if (listTableColumn.contains(COL_TimeStamp)) {
                            item.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        }
                        if (listTableColumn.contains(COL_BridgeNo)) {
                            item.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        }
                        listTmp.add(item)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return listTmp
        }

        /**
         * Unlike readDataForUpgradeTable, this assumes all six columns exist; a missing column
         * makes getColumnIndex return -1, the read throws, and only the rows added before that are
         * returned.
         */
        fun readData(db : SQLiteDatabase?): ArrayList<StockModel.Stock> {
            val list = ArrayList<StockModel.Stock>()
            try {
                val query = "select * from $TABLE_NAME"
                val cursor: Cursor = db!!.rawQuery(query, null)
                if (cursor.moveToFirst()) {
                    do {
                        val item = StockModel.Stock()
                        item.id = cursor.getString(cursor.getColumnIndex(COL_Id))
                        item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        item.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        item.locationCode = cursor.getString(cursor.getColumnIndex(COL_LocationCode))
                        item.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        item.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        list.add(item)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }

        /**
         * Each matching row overwrites result, so when several rows share the item number and
         * location, the last row the cursor returns is the one handed back; with no match the
         * result is null.
         */
        fun getCurrentUserItemStock(itemNo: String, locationCode: String, db : SQLiteDatabase?): StockModel.Stock? {
            var result: StockModel.Stock? = null
            try {
                val query =
                    "select * from $TABLE_NAME where $COL_ItemNo=? and $COL_LocationCode=?"
                // Item number and location code are passed as selection arguments, so they are
                // bound as values rather than joined into the SQL text.
                val cursor: Cursor = db!!.rawQuery(query, arrayOf(itemNo, locationCode))
                if (cursor.moveToFirst()) {
                    do {
                        result = StockModel.Stock()
                        result.id = cursor.getString(cursor.getColumnIndex(COL_Id))
                        result.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        result.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        result.locationCode = cursor.getString(cursor.getColumnIndex(COL_LocationCode))
                        result.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        result.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                return result
            }
        }

        /**
         * Works as a full replace: every row is deleted and the given list inserted inside one
         * transaction, so afterwards the table holds exactly data, or its previous rows if
         * anything fails. Two entries with the same id break the primary key, executeInsert
         * throws, and false is returned after rollback. A null data list throws at data!!, also
         * giving false. A null db skips every call and still returns true.
         */
        fun insertData(data: List<StockModel.Stock>?, db: SQLiteDatabase?): Boolean {
            val statement = db?.compileStatement("INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?)")
            try {
                db?.beginTransaction()
                db?.delete(TABLE_NAME, null, null)
                data!!.let {
                    for (s in it){
                        statement?.clearBindings()
                        // A null id, item number, location, time stamp or bridge number is stored as
                        // an empty string, because bindString does not accept null.
                        statement?.bindString(1, s.id.orEmpty())
                        statement?.bindString(2, s.itemNo.orEmpty())
                        statement?.bindDouble(3, s.stockQty)
                        statement?.bindString(4, s.locationCode.orEmpty())
                        statement?.bindString(5, s.timeStamp.orEmpty())
                        statement?.bindString(6, s.bridgeNo.orEmpty())
                        statement?.executeInsert()
                    }
                }
                db?.setTransactionSuccessful()
                // The finally block still runs after this return, closing the statement and ending
                // the transaction, which commits because it was marked successful.
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            } finally {
                statement?.close()
                db?.endTransaction()
            }
        }

        fun deleteAllData(db : SQLiteDatabase?){
            // There is no try or transaction here, so a null db or a failed delete throws to the
            // caller, and the rows are removed at once unless the caller has opened a transaction.
            db!!.delete(TABLE_NAME, null, null)
        }
    }
}
