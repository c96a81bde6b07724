/*
 * Manages the SalesPrice table in an Android SQLite database through functions on the companion
 * object, which callers reach through the class name. These functions create and drop the table,
 * rebuild it in the current layout, replace all its rows in bulk and read rows back as SalesPrice
 * objects. A rebuild creates New_SalesPrice, copies the rows read by readDataForUpgradeTable into
 * it, then drops the old table and renames the new one, all in one transaction. Reads look up
 * columns by the shared name constants. Both INSERT statements instead bind by position, so the
 * column order in the CREATE statements and the bind indexes must stay in step.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.SalesPriceModel.SalesPrice

/**
 * Holds no state of its own; every function takes the database handle as an argument and keeps
 * nothing between calls.
 */
class SalesPriceDatabaseController
{
    companion object DatabaseController {
        /**
         * FullAlterTable forms the temporary table name by putting New_ in front of this name.
         */
        private const val TABLE_NAME = "SalesPrice"

        /**
         * These names are used in the CREATE statements and in the getColumnIndex lookups, but not
         * in the positional INSERT bindings.
         */
        private const val COL_ItemNo = "ItemNo"
        private const val COL_ItemUnit = "ItemUnit"
        private const val COL_MinQty = "MinQty"
        private const val COL_UnitPrice = "UnitPrice"
        private const val COL_SalesCode = "SalesCode"
        private const val COL_StartingDate = "StartingDate"
        private const val COL_EndingDate = "EndingDate"
        private const val COL_SalesType = "SalesType"
        private const val COL_ItemCategoryCode = "ItemCategoryCode"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"

        /**
         * Creates the table only when it is missing, so existing rows survive repeated calls. A
         * null database makes this a no-op, and SQL errors are printed and swallowed.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // Rows are unique on the seven-column composite key, so one item and unit can have
                // several prices that differ by minimum quantity, sales code, dates or sales type.
                // SQLite enforces the Item reference only on connections with foreign keys turned
                // on.
                val mCreateTableIfNotExist = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +" (" +
                        COL_ItemNo +" NVARCHAR(50) NOT NULL," +
                        COL_ItemUnit +" NVARCHAR(50) NOT NULL," +
                        COL_MinQty +"  FLOAT NOT NULL," +
                        COL_UnitPrice +" FLOAT," +
                        COL_SalesCode +" NVARCHAR NOT NULL," +
                        COL_StartingDate + " DATETIME NOT NULL," +
                        COL_EndingDate + " DATETIME NOT NULL," +
                        COL_SalesType + " NVARCHAR NOT NULL," +
                        COL_ItemCategoryCode +"  NVARCHAR," +
                        COL_TimeStamp +"  NVARCHAR," +
                        COL_BridgeNo +"  NVARCHAR," +
                        "constraint keys primary key("+ COL_ItemNo+","+ COL_ItemUnit+","+ COL_MinQty+","+ COL_SalesCode+","+ COL_StartingDate+","+ COL_EndingDate+","+ COL_SalesType+")," +
                        "FOREIGN KEY("+ COL_ItemNo+") REFERENCES Item(ItemNo))"
                database?.execSQL(mCreateTableIfNotExist)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }

        /**
         * Removes the table and all its rows. Because of IF EXISTS, a repeated call does nothing,
         * a null database is ignored and errors are only printed.
         */
        fun DropTable(database: SQLiteDatabase?)
        {
            try {
                val dropTableIfExist = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(dropTableIfExist)
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table in the current schema and keeps its rows. Columns the old table lacks
         * take their values from a fresh SalesPrice(), and old columns outside this schema are
         * left behind. The database must not be null, or the !! throws before any change is made.
         */
        @SuppressLint("Recycle")
        fun FullAlterTable(database: SQLiteDatabase?)
        {

            // This must run before beginTransaction, because SQLiteDatabase rejects the call
            // inside a transaction. With foreign keys off, rows whose ItemNo has no Item row can
            // still be copied, and the old table can be dropped.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            try {

            val mCreateTableIfNotExist = "CREATE TABLE IF NOT EXISTS New_$TABLE_NAME (" +
                    COL_ItemNo +" NVARCHAR(50) NOT NULL," +
                    COL_ItemUnit +" NVARCHAR(50) NOT NULL," +
                    COL_MinQty +"  FLOAT NOT NULL," +
                    COL_UnitPrice +" FLOAT," +
                    COL_SalesCode +" NVARCHAR NOT NULL," +
                    COL_StartingDate + " DATETIME NOT NULL," +
                    COL_EndingDate + " DATETIME NOT NULL," +
                    COL_SalesType + " NVARCHAR NOT NULL," +
                    COL_ItemCategoryCode +"  NVARCHAR," +
                    COL_TimeStamp +"  NVARCHAR," +
                    COL_BridgeNo +"  NVARCHAR," +
                    "constraint keys primary key("+ COL_ItemNo+","+ COL_ItemUnit+","+ COL_MinQty+","+ COL_SalesCode+","+ COL_StartingDate+","+ COL_EndingDate+","+ COL_SalesType+")," +
                    "FOREIGN KEY("+ COL_ItemNo+") REFERENCES Item(ItemNo))"
            // Failures from here up to compiling the INSERT are not caught locally. The outer
            // finally ends the transaction without success, so nothing is kept, and the exception
            // reaches the caller.
            database.execSQL(mCreateTableIfNotExist)
            //Get Table Data
            val mCurrentData = readDataForUpgradeTable(database)
            //Insert Data
            val mSQLStatement: SQLiteStatement? = database.compileStatement("INSERT INTO New_${TABLE_NAME} VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            // The INSERT has no column list, so bind indexes 1 to 11 follow the column order of
            // the CREATE statement above.
            try {
                for (mCurrentData in mCurrentData) {
                    mSQLStatement?.clearBindings()
                    // Null strings are written as empty strings, which satisfies the NOT NULL
                    // columns and keeps null out of bindString. As a result, optional columns such
                    // as ItemCategoryCode hold empty text rather than NULL after a rebuild.
                    mSQLStatement?.bindString(1, mCurrentData.itemNo?:"")
                    mSQLStatement?.bindString(2, mCurrentData.itemUnit?:"")
                    mSQLStatement?.bindDouble(3, mCurrentData.minQty)
                    mSQLStatement?.bindDouble(4, mCurrentData.unitPrice)
                    mSQLStatement?.bindString(5, mCurrentData.salesCode?:"")
                    mSQLStatement?.bindString(6, mCurrentData.startingDate?:"")
                    mSQLStatement?.bindString(7, mCurrentData.endingDate?:"")
                    mSQLStatement?.bindString(8, mCurrentData.salesType?:"")
                    mSQLStatement?.bindString(9, mCurrentData.itemCategoryCode?:"")
                    mSQLStatement?.bindString(10, mCurrentData.timeStamp?:"")
                    mSQLStatement?.bindString(11, mCurrentData.bridgeNo?:"")
                    mSQLStatement?.executeInsert()
                }
                // These steps run only after every row was copied, so a failed copy leaves the old
                // table in place.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                database.execSQL("ALTER TABLE New_${TABLE_NAME} RENAME TO $TABLE_NAME")
                database.setTransactionSuccessful()
            }
            catch (e: Exception)
            {
                // Any copy, drop or rename failure ends here with the transaction unmarked, so
                // endTransaction rolls back everything, New_SalesPrice included. A duplicate
                // seven-column key in the old data is one such failure.
                e.printStackTrace()
            }
            finally {
                // The statement is closed whether or not the copy succeeded.
                mSQLStatement?.close()
            }
            }
            finally {
                // Commits only if setTransactionSuccessful was reached; otherwise it rolls back.
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        fun readDataForUpgradeTable(database: SQLiteDatabase?):ArrayList<SalesPrice>
        {
            val splitCommand = ArrayList<String>()
            val mReadColForReadTable = "PRAGMA table_info($TABLE_NAME)"
            val mCommand = database!!.rawQuery(mReadColForReadTable, null)
            if (mCommand.moveToFirst()) {
                do {
                    val mSplitType = mCommand.getString(mCommand.getColumnIndex("name"))
                    splitCommand.add(mSplitType)

                }
                while (mCommand.moveToNext())
            }
            mCommand.close()

            val returnList = ArrayList<SalesPrice>()
            val mCommandForReadTable = "select * from $TABLE_NAME"
            val mCursor = database.rawQuery(mCommandForReadTable, null)
            if (mCursor.moveToFirst())
            {
                do {
                    val mItem = SalesPrice()
                    if (splitCommand.contains(COL_ItemNo))
                        mItem.itemNo = mCursor.getString(mCursor.getColumnIndex(COL_ItemNo))
                    if (splitCommand.contains(COL_ItemUnit))
                        mItem.itemUnit = mCursor.getString(mCursor.getColumnIndex(COL_ItemUnit))
                    if (splitCommand.contains(COL_MinQty))
                        mItem.minQty = mCursor.getDouble(mCursor.getColumnIndex(COL_MinQty))
                    if (splitCommand.contains(COL_UnitPrice))
                        // getDouble gives 0.0 for a SQL NULL, so a row without a UnitPrice reads
                        // as 0.0 and is copied that way.
                        mItem.unitPrice = mCursor.getDouble(mCursor.getColumnIndex(COL_UnitPrice))
                    if (splitCommand.contains(COL_SalesCode))
                        mItem.salesCode = mCursor.getString(mCursor.getColumnIndex(COL_SalesCode))
                    if (splitCommand.contains(COL_StartingDate))
                        mItem.startingDate = mCursor.getString(mCursor.getColumnIndex(COL_StartingDate))
                    if (splitCommand.contains(COL_EndingDate))
                        mItem.endingDate = mCursor.getString(mCursor.getColumnIndex(COL_EndingDate))
                    if (splitCommand.contains(COL_SalesType))
                        mItem.salesType = mCursor.getString(mCursor.getColumnIndex(COL_SalesType))
                    if (splitCommand.contains(COL_ItemCategoryCode))
                        mItem.itemCategoryCode = mCursor.getString(mCursor.getColumnIndex(COL_ItemCategoryCode))
                    if (splitCommand.contains(COL_TimeStamp))
                        mItem.timeStamp = mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp))
                    if (splitCommand.contains(COL_BridgeNo))
                        mItem.bridgeNo = mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo))
                    returnList.add(mItem)
                }
                while (mCursor.moveToNext())
            }
            mCursor.close()
            return returnList
        }

        /**
         * Returns every row with each column looked up by name. Any exception is swallowed,
         * including the one from !! on a null database, and the rows collected so far are
         * returned. An empty list can therefore mean either an empty table or a failure.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<SalesPrice>
        {
            val returnList = ArrayList<SalesPrice>()
           try {
                val mCommandForReadTable = "select * from $TABLE_NAME"
                val mCursor = database!!.rawQuery(mCommandForReadTable, null)
                if (mCursor.moveToFirst())
                {
                    do {
                        val mItem = SalesPrice()
                        mItem.itemNo = mCursor.getString(mCursor.getColumnIndex(COL_ItemNo))
                        mItem.itemUnit = mCursor.getString(mCursor.getColumnIndex(COL_ItemUnit))
                        mItem.minQty = mCursor.getDouble(mCursor.getColumnIndex(COL_MinQty))
                        mItem.unitPrice = mCursor.getDouble(mCursor.getColumnIndex(COL_UnitPrice))
                        mItem.salesCode = mCursor.getString(mCursor.getColumnIndex(COL_SalesCode))
                        mItem.startingDate = mCursor.getString(mCursor.getColumnIndex(COL_StartingDate))
                        mItem.endingDate = mCursor.getString(mCursor.getColumnIndex(COL_EndingDate))
                        mItem.salesType = mCursor.getString(mCursor.getColumnIndex(COL_SalesType))
                        mItem.itemCategoryCode = mCursor.getString(mCursor.getColumnIndex(COL_ItemCategoryCode))
                        mItem.timeStamp = mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp))
                        mItem.bridgeNo = mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo))
                        returnList.add(mItem)
                    }
                    while (mCursor.moveToNext())
                }
                mCursor.close()
            }
            catch (_: Exception)
            {
            }
            return returnList
        }
        /**
         * Returns all price rows whose ItemNo equals the given text exactly; NVARCHAR declares no
         * collation, so the comparison is case-sensitive. There is no ORDER BY, so row order is
         * not fixed. As in readData, errors give an empty or partial list.
         */
        fun getItemPrices(database: SQLiteDatabase?, itemNo: String?): ArrayList<SalesPrice>
        {
            val returnList = ArrayList<SalesPrice>()
            try {
                val mCommandForReadTable = "select * from $TABLE_NAME WHERE $COL_ItemNo=?"
                // A null item number is matched as the text "null"
                val mCursor = database!!.rawQuery(mCommandForReadTable, arrayOf(itemNo.toString()))
                if (mCursor.moveToFirst())
                {
                    do {
                        val mItem = SalesPrice()
                        mItem.itemNo = mCursor.getString(mCursor.getColumnIndex(COL_ItemNo))
                        mItem.itemUnit = mCursor.getString(mCursor.getColumnIndex(COL_ItemUnit))
                        mItem.minQty = mCursor.getDouble(mCursor.getColumnIndex(COL_MinQty))
                        mItem.unitPrice = mCursor.getDouble(mCursor.getColumnIndex(COL_UnitPrice))
                        mItem.salesCode = mCursor.getString(mCursor.getColumnIndex(COL_SalesCode))
                        mItem.startingDate = mCursor.getString(mCursor.getColumnIndex(COL_StartingDate))
                        mItem.endingDate = mCursor.getString(mCursor.getColumnIndex(COL_EndingDate))
                        mItem.salesType = mCursor.getString(mCursor.getColumnIndex(COL_SalesType))
                        mItem.itemCategoryCode = mCursor.getString(mCursor.getColumnIndex(COL_ItemCategoryCode))
                        mItem.timeStamp = mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp))
                        mItem.bridgeNo = mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo))
                        returnList.add(mItem)
                    }
                    while (mCursor.moveToNext())
                }
                mCursor.close()
            }
            catch (_: Exception)
            {
            }
            return returnList
        }
        /**
         * Replaces the whole table with the given list in one transaction, so the delete and all
         * inserts commit together or not at all. Returns false on any failure, in which case the
         * table keeps its earlier rows.
         */
        fun insertData(salesPriceList: List<SalesPrice>, database: SQLiteDatabase?): Boolean {
            // With a null database every ?. call is skipped, and the function returns true without
            // writing anything.
            val mSQLStatement: SQLiteStatement? = database?.compileStatement("INSERT INTO ${TABLE_NAME} VALUES(?,?,?,?,?,?,?,?,?,?,?)")
            var isSuccess = true
            database?.beginTransaction();
            try {
                database?.delete(TABLE_NAME, null, null);
                for (mCurrentData in salesPriceList) {
                    mSQLStatement?.clearBindings()
                    // Unlike FullAlterTable, nulls are not replaced here. bindString throws
                    // IllegalArgumentException on null, so one SalesPrice with any null text
                    // field, even bridgeNo, makes the call return false and roll back.
                    mSQLStatement?.bindString(1, mCurrentData.itemNo)
                    mSQLStatement?.bindString(2, mCurrentData.itemUnit)
                    mSQLStatement?.bindDouble(3, mCurrentData.minQty)
                    mSQLStatement?.bindDouble(4, mCurrentData.unitPrice)
                    mSQLStatement?.bindString(5, mCurrentData.salesCode)
                    mSQLStatement?.bindString(6, mCurrentData.startingDate)
                    mSQLStatement?.bindString(7, mCurrentData.endingDate)
                    mSQLStatement?.bindString(8, mCurrentData.salesType)
                    mSQLStatement?.bindString(9, mCurrentData.itemCategoryCode)
                    mSQLStatement?.bindString(10, mCurrentData.timeStamp)
                    mSQLStatement?.bindString(11, mCurrentData.bridgeNo)
                    // A list entry that repeats all seven key values of an earlier entry throws a
                    // constraint exception and rolls back the whole batch, including the delete.
                    mSQLStatement?.executeInsert()
                }
                database?.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                isSuccess = false
            } catch (e: Throwable) {
                isSuccess = false
            } finally {
                mSQLStatement?.close()
                // If setTransactionSuccessful was not reached, ending here also undoes the delete
                // above.
                database?.endTransaction();
            }
            return isSuccess;
        }

        /**
         * Deletes every row but keeps the table, and opens no transaction of its own. A null
         * database throws NullPointerException.
         */
        fun deleteAllData(database: SQLiteDatabase?)
        {
            database!!.delete(TABLE_NAME, null, null)
        }
    }
}
