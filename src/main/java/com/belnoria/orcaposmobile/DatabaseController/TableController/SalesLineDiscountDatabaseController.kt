/*
 * Keeps a local SQLite table of sales line discount rows: it creates and drops the table, replaces
 * its contents in bulk, reads all rows or the rows for one item number, and rebuilds the table to
 * the current column layout. All methods sit on the companion object and take the database from
 * the caller, so the only thing they share is the set of column-name constants used by every SQL
 * string and cursor lookup. Writes go through a compiled INSERT with eleven positional
 * placeholders that follow the column order of the CREATE statement. The rebuild reads old rows
 * with readDataForUpgradeTable, copies them into a fresh table, then drops the old table and
 * renames the new one inside one transaction.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.SalesLineDiscountModel.SalesLineDiscount

class SalesLineDiscountDatabaseController {

    /**
     * Callers reach every method through the class name; no instance state is kept between calls.
     */
    companion object DatabaseController {
        /**
         * The constants are listed in the same order as the columns in the CREATE statements, and
         * the positional VALUES(?,...) inserts depend on that order: bind index 1 is ItemNo and
         * index 11 is BridgeNo.
         */
        private val TABLE_NAME = "SalesLineDiscount"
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
         * IF NOT EXISTS means calling this on an existing table leaves its schema and rows
         * untouched. A null database does nothing, and SQL errors are printed and swallowed, so
         * the caller never sees a failure.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                val sqlQuery =
                    "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COL_ItemNo NVARCHAR(50) NOT NULL," +
                            "$COL_SalesCode NVARCHAR NOT NULL," +
                            "$COL_StartingDate DATETIME NOT NULL," +
                            "$COL_LineDiscount FLOAT," +
                            "$COL_SalesType NVARCHAR NOT NULL," +
                            "$COL_MinQty  FLOAT NOT NULL," +
                            "$COL_EndingDate DATETIME NOT NULL," +
                            "$COL_Type  NVARCHAR," +
                            "$COL_ItemUnit NVARCHAR NOT NULL," +
                            "$COL_TimeStamp  NVARCHAR," +
                            "$COL_BridgeNo  NVARCHAR)"
                database?.execSQL(sqlQuery)
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }

        fun DropTable(database: SQLiteDatabase?) {
            try {
                // A missing table is not an error here, and any exception is only printed.
                database?.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Rebuilds the table so its columns match the current definition while keeping the
         * existing rows. Columns the old table lacked end up with the model's default values or
         * empty strings. A null database fails immediately on the !! below.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {

            // The platform rejects this call while a transaction is open, so it has to come before
            // beginTransaction.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()

            // Creates the table if it is missing, so the read below always has a table to query.
            // For a fresh install this gives an empty copy.
            val sqlQuery =
                "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COL_ItemNo NVARCHAR(50) NOT NULL," +
                        "$COL_SalesCode NVARCHAR NOT NULL," +
                        "$COL_StartingDate DATETIME NOT NULL," +
                        "$COL_LineDiscount FLOAT," +
                        "$COL_SalesType NVARCHAR NOT NULL," +
                        "$COL_MinQty  FLOAT NOT NULL," +
                        "$COL_EndingDate DATETIME NOT NULL," +
                        "$COL_Type  NVARCHAR," +
                        "$COL_ItemUnit NVARCHAR NOT NULL," +
                        "$COL_TimeStamp  NVARCHAR," +
                        "$COL_BridgeNo  NVARCHAR)"

            database.execSQL(sqlQuery)

            // The staging table has the same definition as the final one. Because it is created
            // inside the transaction, a rollback removes it as well.
            val newTableQuery =
                "CREATE TABLE IF NOT EXISTS New_SalesLineDiscount ($COL_ItemNo NVARCHAR(50) NOT NULL," +
                        "$COL_SalesCode NVARCHAR NOT NULL," +
                        "$COL_StartingDate DATETIME NOT NULL," +
                        "$COL_LineDiscount FLOAT," +
                        "$COL_SalesType NVARCHAR NOT NULL," +
                        "$COL_MinQty  FLOAT NOT NULL," +
                        "$COL_EndingDate DATETIME NOT NULL," +
                        "$COL_Type  NVARCHAR," +
                        "$COL_ItemUnit NVARCHAR NOT NULL," +
                        "$COL_TimeStamp  NVARCHAR," +
                        "$COL_BridgeNo  NVARCHAR)"
            database.execSQL(newTableQuery)

            // Loads every existing row into memory using whatever columns the old table actually
            // has.
            val readDataForUpgradeTable = readDataForUpgradeTable(database)
            val prepareStatementForExecution =
                database.compileStatement("INSERT INTO New_SalesLineDiscount VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            try {
                for (salesLineDiscount in readDataForUpgradeTable) {
                    // Clears the previous row's values so none of them carry over if a bind is
                    // skipped.
                    prepareStatementForExecution?.clearBindings()
                    // bindString does not accept null, so missing text values are stored as empty
                    // strings instead of SQL NULL.
                    prepareStatementForExecution?.bindString(
                        1,
                        salesLineDiscount?.itemNo ?: ""
                    )
                    prepareStatementForExecution?.bindString(
                        2,
                        salesLineDiscount?.salesCode ?: ""
                    )
                    prepareStatementForExecution?.bindString(
                        3,
                        salesLineDiscount?.startingDate ?: ""
                    )
                    // The list holds no null elements, so !! only throws if an element is null.
                    // That exception would be caught below and the whole rebuild rolled back.
                    prepareStatementForExecution?.bindDouble(
                        4,
                        salesLineDiscount?.LineDiscount!!
                    )
                    prepareStatementForExecution?.bindString(
                        5,
                        salesLineDiscount?.salesType ?: ""
                    )
                    prepareStatementForExecution?.bindDouble(
                        6,
                        salesLineDiscount?.minQty!!
                    )
                    prepareStatementForExecution?.bindString(
                        7,
                        salesLineDiscount?.endingDate ?: ""
                    )
                    prepareStatementForExecution?.bindString(8, salesLineDiscount?.type ?: "")
                    prepareStatementForExecution?.bindString(
                        9,
                        salesLineDiscount?.itemUnit ?: ""
                    )
                    prepareStatementForExecution?.bindString(
                        10,
                        salesLineDiscount?.timeStamp ?: ""
                    )
                    prepareStatementForExecution?.bindString(
                        11,
                        salesLineDiscount?.bridgeNo ?: ""
                    )
                    prepareStatementForExecution?.executeInsert()
                }
                // The old table is dropped and the staging table renamed only after every row has
                // been copied, so readers never see a partly filled table under the real name.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                database.execSQL("ALTER TABLE New_SalesLineDiscount RENAME TO $TABLE_NAME")

                // Only reached if every step succeeded. Without it, endTransaction rolls back the
                // copy, the drop and the rename together.
                database.setTransactionSuccessful()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                prepareStatementForExecution?.close()
                // Commits or rolls back depending on whether setTransactionSuccessful ran.
                database.endTransaction()

                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * Reads every row while tolerating an older schema. It first collects the table's actual
         * column names, then copies only the columns that exist. getColumnIndex gives -1 for an
         * absent column, and reading at -1 would throw.
         */
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<SalesLineDiscount?> {
            val colList: ArrayList<String?> = ArrayList()
            var cursor = database!!.rawQuery("PRAGMA table_info($TABLE_NAME)", null)
            if (cursor.moveToFirst()) {
                do {
                    colList.add(cursor.getString(cursor.getColumnIndex("name")))
                } while (cursor.moveToNext())
            }
            cursor.close()

            val list: ArrayList<SalesLineDiscount?> = ArrayList()
            cursor = database.rawQuery("select * from $TABLE_NAME", null)

            if (cursor.moveToFirst()) {
                do {
                    // Fields whose column is absent keep the defaults of a new SalesLineDiscount.
                    val salesDiscount = SalesLineDiscount()
                    if (colList.contains(COL_ItemNo))
                        salesDiscount.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))

                    if (colList.contains(COL_SalesCode))
                        salesDiscount.salesCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesCode))

                    if (colList.contains(COL_StartingDate))
                        salesDiscount.startingDate =
                            cursor.getString(cursor.getColumnIndex(COL_StartingDate))

                    if (colList.contains(COL_LineDiscount))
                        // A NULL LineDiscount is read back as 0.0 by getDouble.
                        salesDiscount.LineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))

                    if (colList.contains(COL_SalesType))
                        salesDiscount.salesType =
                            cursor.getString(cursor.getColumnIndex(COL_SalesType))
                    if (colList.contains(COL_MinQty))
                        salesDiscount.minQty = cursor.getDouble(cursor.getColumnIndex(COL_MinQty))

                    if (colList.contains(COL_EndingDate))
                        salesDiscount.endingDate =
                            cursor.getString(cursor.getColumnIndex(COL_EndingDate))

                    if (colList.contains(COL_Type))
                        salesDiscount.type = cursor.getString(cursor.getColumnIndex(COL_Type))

                    if (colList.contains(COL_ItemUnit))
                        salesDiscount.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))

                    if (colList.contains(COL_TimeStamp))
                        salesDiscount.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))

                    if (colList.contains(COL_BridgeNo))
                        salesDiscount.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))

                    list.add(salesDiscount)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        /**
         * Returns every row in table order. Unlike readDataForUpgradeTable, it expects every
         * column of the current schema to be present, because a missing one gives index -1 and the
         * read throws. An empty table returns an empty list.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<SalesLineDiscount?> {
            val list: ArrayList<SalesLineDiscount?> = ArrayList()
            val cursor =
                database!!.rawQuery("select * from $TABLE_NAME", null)
            if (cursor.moveToFirst()) {
                do {
                    val salesDiscount = SalesLineDiscount()
                    salesDiscount.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    salesDiscount.salesCode = cursor.getString(cursor.getColumnIndex(COL_SalesCode))
                    salesDiscount.startingDate =
                        cursor.getString(cursor.getColumnIndex(COL_StartingDate))
                    salesDiscount.LineDiscount =
                        cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                    salesDiscount.salesType = cursor.getString(cursor.getColumnIndex(COL_SalesType))
                    salesDiscount.minQty = cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
                    salesDiscount.endingDate = cursor.getString(cursor.getColumnIndex(COL_EndingDate))
                    salesDiscount.type = cursor.getString(cursor.getColumnIndex(COL_Type))
                    salesDiscount.itemUnit = cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                    salesDiscount.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    salesDiscount.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))

                    list.add(salesDiscount)

                } while (cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        /**
         * Returns all discount rows for one item number, or an empty list if none match. Despite
         * the name, the rows hold discount data, not prices.
         */
        fun getItemPrices(database: SQLiteDatabase?, itemNo: String?): ArrayList<SalesLineDiscount?> {
            val list: ArrayList<SalesLineDiscount?> = ArrayList()
            val cursor =
                database!!.rawQuery("select * from $TABLE_NAME" + " WHERE $COL_ItemNo=?", arrayOf(itemNo.toString()))
            if (cursor.moveToFirst()) {
                do {
                    val salesDiscount = SalesLineDiscount()
                    salesDiscount.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    salesDiscount.salesCode = cursor.getString(cursor.getColumnIndex(COL_SalesCode))
                    salesDiscount.startingDate =
                        cursor.getString(cursor.getColumnIndex(COL_StartingDate))
                    salesDiscount.LineDiscount =
                        cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                    salesDiscount.salesType = cursor.getString(cursor.getColumnIndex(COL_SalesType))
                    salesDiscount.minQty = cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
                    salesDiscount.endingDate = cursor.getString(cursor.getColumnIndex(COL_EndingDate))
                    salesDiscount.type = cursor.getString(cursor.getColumnIndex(COL_Type))
                    salesDiscount.itemUnit = cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                    salesDiscount.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    salesDiscount.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))


                    list.add(salesDiscount)

                } while (cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        /**
         * Replaces the whole table with the given list and reports success. The delete and all
         * inserts share one transaction, so on any exception the previous rows are kept and false
         * is returned. If database is null, every call is skipped and the method returns true
         * without storing anything.
         */
        fun insertData(
            salesLineDiscountList: List<SalesLineDiscount>,
            database: SQLiteDatabase?,
        ): Boolean {
            val statement =
                database?.compileStatement("INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?)")


            database?.beginTransaction()

            try {
                // Clears existing rows first, so the list becomes the full contents of the table,
                // not an addition to it.
                database?.delete(TABLE_NAME, null, null)

                for (salesLineDiscount in salesLineDiscountList) {
                    statement?.clearBindings()
                    // Null strings become empty strings because bindString does not accept null.
                    // The numeric fields are bound directly.
                    statement?.bindString(1, salesLineDiscount.itemNo ?: "")
                    statement?.bindString(2, salesLineDiscount.salesCode ?: "")
                    statement?.bindString(3, salesLineDiscount.startingDate ?: "")
                    statement?.bindDouble(4, salesLineDiscount.LineDiscount)
                    statement?.bindString(5, salesLineDiscount.salesType ?: "")
                    statement?.bindDouble(6, salesLineDiscount.minQty)
                    statement?.bindString(7, salesLineDiscount.endingDate ?: "")
                    statement?.bindString(8, salesLineDiscount.type ?: "")
                    statement?.bindString(9, salesLineDiscount.itemUnit ?: "")
                    statement?.bindString(10, salesLineDiscount.timeStamp ?: "")
                    statement?.bindString(11, salesLineDiscount.bridgeNo ?: "")
                    statement?.executeInsert()

                }

                // Marks the transaction for commit. The return value is produced before the
                // finally block ends the transaction.
                database?.setTransactionSuccessful()
                return true
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                return false
            } finally {
                // The statement is closed before the transaction ends, whether the inserts
                // succeeded or failed.
                statement?.close()
                database?.endTransaction()
            }
        }

        /**
         * Removes every row outside of any transaction this class opens. A null database throws
         * because of the !!.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }
    }

}
