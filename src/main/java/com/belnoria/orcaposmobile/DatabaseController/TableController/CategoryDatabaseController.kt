/*
 * Manages the SQLite table Category, where each row is six text columns holding a category name, a
 * value, a value code, a related value code, a time stamp and a bridge number. TableCreate and
 * DropTable set up or remove the table, and insertData replaces every row inside one transaction.
 * readData returns all rows, and getCategoryLsit, getSubCategoryList and getCountryList return
 * only the rows whose CategoryName is one fixed literal. FullAlterTable rebuilds the table in the
 * current layout and keeps its rows. It does this by calling readDataForUpgradeTable, which reads
 * only the columns the old table actually has. Inserts are positional, so the column order in both
 * CREATE statements must match the bind order 1 to 6.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.CategoryModel.Category

class CategoryDatabaseController {

    /**
     * Every member sits on this companion, so callers use the class name directly, for example
     * CategoryDatabaseController.readData(db), and never create an instance.
     */
    companion object DatabaseController {

        /**
         * These column names are shared by the CREATE, SELECT and filter queries. The order in
         * which the CREATE statements list them fixes the positions used by each
         * VALUES(?,?,?,?,?,?) insert.
         */
        private val TABLE_NAME = "Category"
        private val COL_CategoryName = "CategoryName"
        private val COL_CategoryValue = "CategoryValue"
        private val COL_CategoryValueCode = "CategoryValueCode"
        private val COL_RelatedValueCode = "RelatedValueCode"
        private val COL_TimeStamp = "TimeStamp"
        private val COL_BridgeNo = "BridgeNo"


        /**
         * Because of IF NOT EXISTS, calling this again on an existing table does nothing. A null
         * database is skipped, and SQL errors are printed rather than thrown.
         */
        fun TableCreate(mSQLiteDatabase: SQLiteDatabase?) {
            try {
                val query = ("CREATE TABLE IF NOT EXISTS "
                        + TABLE_NAME + " ("
                        + COL_CategoryName + " NVARCHAR,"
                        + COL_CategoryValue + "  NVARCHAR,"
                        + COL_CategoryValueCode + "  NVARCHAR,"
                        + COL_RelatedValueCode + "  NVARCHAR,"
                        + COL_TimeStamp + " NVARCHAR,"
                        + COL_BridgeNo + " NVARCHAR)")

                mSQLiteDatabase?.execSQL(query)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Drops the table and all its rows. IF EXISTS makes this a no-op when the table is already
         * gone.
         */
        fun DropTable(mSQLiteDatabase: SQLiteDatabase?) {
            try {
                val query = ("DROP TABLE IF EXISTS " + TABLE_NAME + " ")
                mSQLiteDatabase?.execSQL(query)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * Rebuilds the table in four steps inside one transaction: create New_Category, copy the
         * old rows in, drop Category, then rename New_Category to Category. The database must not
         * be null, because the !! on the next line throws before any work begins.
         */
        @Suppress("DEPRECATION")
        fun FullAlterTable(mSQLiteDatabase: SQLiteDatabase?) {
            // Android does not allow the foreign key setting to change while a transaction is
            // open, so this call comes before beginTransaction.
            mSQLiteDatabase!!.setForeignKeyConstraintsEnabled(false)
            mSQLiteDatabase.beginTransaction()
            try {

            var tableName = "New_Category"

            val query = ("CREATE TABLE IF NOT EXISTS "
                    + tableName + " ("
                    + COL_CategoryName + " NVARCHAR,"
                    + COL_CategoryValue + "  NVARCHAR,"
                    + COL_CategoryValueCode + "  NVARCHAR,"
                    + COL_RelatedValueCode + "  NVARCHAR,"
                    + COL_TimeStamp + " NVARCHAR,"
                    + COL_BridgeNo + " NVARCHAR)")

            mSQLiteDatabase.execSQL(query)


            // The old rows are read inside the transaction and before the drop, because the drop
            // deletes them. This call has no catch of its own. If it throws, the exception leaves
            // FullAlterTable after the outer finally ends the transaction, which rolls back the
            // new table's creation.
            val categoryList: ArrayList<Category> = readDataForUpgradeTable(mSQLiteDatabase)

            // The statement is compiled once and reused for every row. Only the bindings change on
            // each pass.
            val mSQLiteStatement = mSQLiteDatabase.compileStatement("INSERT INTO " + tableName + " VALUES(?,?,?,?,?,?)")

            try {


                // With an empty old table, no rows are inserted, but the drop and rename below
                // still run. The result is an empty table in the new layout.
                if (categoryList != null && categoryList.size > 0) {
                    for (mCategory in categoryList) {

                        mSQLiteStatement.clearBindings()
                        // Any column that is missing or null in the old table is written as an
                        // empty string, because bindString does not accept null. For example, an
                        // old table without BridgeNo gives every copied row a BridgeNo of "".
                        mSQLiteStatement.bindString(1, mCategory.categoryName ?: "")
                        mSQLiteStatement.bindString(2, mCategory.categoryValue ?: "")
                        mSQLiteStatement.bindString(3, mCategory.categoryValueCode ?: "")
                        mSQLiteStatement.bindString(4, mCategory.relatedValueCode ?: "")
                        mSQLiteStatement.bindString(5, mCategory.timeStamp ?: "")
                        mSQLiteStatement.bindString(6, mCategory.bridgeNo ?: "")


                        mSQLiteStatement.executeInsert()
                    }
                }
                // These steps run only after every row is copied. If an insert throws, the
                // transaction rolls back and Category keeps its rows.
                mSQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + " ")
                mSQLiteDatabase.execSQL("ALTER TABLE " + tableName + " RENAME TO " + TABLE_NAME)
                mSQLiteDatabase.setTransactionSuccessful()
            } catch (e: Exception) {

                // When an insert, drop or rename throws, setTransactionSuccessful is never
                // reached. endTransaction in the outer finally then rolls back every step.
                e.printStackTrace()
            } finally {
                mSQLiteStatement.close()
            }
            } finally {
                mSQLiteDatabase.endTransaction()
                mSQLiteDatabase.setForeignKeyConstraintsEnabled(false)

            }

        }


        /**
         * First collects the old table's column names, then reads every row and fills only the
         * fields whose column exists. This way a table from an older layout can still be read.
         */
        fun readDataForUpgradeTable(mSQLiteDatabase: SQLiteDatabase?): ArrayList<Category> {
            val arrayCustomerColumnList = ArrayList<String>()
            var mCursor: Cursor? = null

            val mCategoryList = ArrayList<Category>()

            var query = "PRAGMA table_info(" + TABLE_NAME + ")"
            mCursor = mSQLiteDatabase!!.rawQuery(query, null)

            if (mCursor.moveToFirst()) {
                do {

                    arrayCustomerColumnList.add(mCursor.getString(mCursor.getColumnIndex("name")))

                } while (mCursor.moveToNext())
            }
            mCursor.close()

            query = ("select * from " + TABLE_NAME)
            mCursor = mSQLiteDatabase.rawQuery(query, null)

            if (mCursor.moveToFirst()) {

                do {
                    val mCategory = Category()

                    // A field whose column is absent keeps the value Category() gives it.
                    // FullAlterTable later binds such a field as "" if it is null.
                    if (arrayCustomerColumnList.contains(COL_CategoryName))
                        mCategory.categoryName = mCursor.getString(mCursor.getColumnIndex(COL_CategoryName))

                    if (arrayCustomerColumnList.contains(COL_CategoryValue))
                        mCategory.categoryValue = mCursor.getString(mCursor.getColumnIndex(COL_CategoryValue))

                    if (arrayCustomerColumnList.contains(COL_CategoryValueCode))
                        mCategory.categoryValueCode = mCursor.getString(mCursor.getColumnIndex(COL_CategoryValueCode))

                    if (arrayCustomerColumnList.contains(COL_RelatedValueCode))
                        mCategory.relatedValueCode = mCursor.getString(mCursor.getColumnIndex(COL_RelatedValueCode))


                    if (arrayCustomerColumnList.contains(COL_TimeStamp))
                        mCategory.timeStamp = mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp))

                    if (arrayCustomerColumnList.contains(COL_BridgeNo))
                        mCategory.bridgeNo = mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo))

                    mCategoryList.add(mCategory)

                } while (mCursor.moveToNext())
            }
            mCursor.close()

            return mCategoryList
        }


        /**
         * Returns every row and assumes all six columns exist. If an error occurs, it prints the
         * error and returns the rows read so far, which may be none.
         */
        fun readData(mSQLiteDatabase: SQLiteDatabase?): ArrayList<Category> {
            val mCategoryList = ArrayList<Category>()
            var mCursor: Cursor? = null
            try {

                val query = ("select * from " + TABLE_NAME)
                mCursor = mSQLiteDatabase!!.rawQuery(query, null)

                if (mCursor.moveToFirst()) {

                    do {
                        val mCategory = Category()
                        mCategory.categoryName = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryName)))
                        mCategory.categoryValue = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValue)))
                        mCategory.categoryValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValueCode)))
                        mCategory.relatedValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_RelatedValueCode)))
                        mCategory.timeStamp = (mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp)))
                        mCategory.bridgeNo = (mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo)))


                        mCategoryList.add(mCategory)

                    } while (mCursor.moveToNext())
                }
                mCursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This close covers the path where an exception skips the close inside the try.
                mCursor?.close()
            }

            return mCategoryList
        }

        /**
         * Returns only the rows whose CategoryName equals the literal 'ItemCategory'. The row
         * mapping is the same as in readData.
         */
        fun getCategoryLsit(mSQLiteDatabase: SQLiteDatabase?): ArrayList<Category> {
            val mCategoryList = ArrayList<Category>()
            try {
                val query = ("select * from " + TABLE_NAME + " where " + COL_CategoryName + "='ItemCategory'")
                val mCursor = mSQLiteDatabase!!.rawQuery(query, null)

                if (mCursor.moveToFirst()) {

                    do {
                        val mCategory = Category()
                        mCategory.categoryName = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryName)))
                        mCategory.categoryValue = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValue)))
                        mCategory.categoryValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValueCode)))
                        mCategory.relatedValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_RelatedValueCode)))
                        mCategory.timeStamp = (mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp)))
                        mCategory.bridgeNo = (mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo)))


                        mCategoryList.add(mCategory)

                    } while (mCursor.moveToNext())
                }
                mCursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return mCategoryList
        }

        fun getSubCategoryList(mSQLiteDatabase: SQLiteDatabase?): ArrayList<Category> {
            val mCategoryList = ArrayList<Category>()
            try {
                // Returns only the rows whose CategoryName equals 'ProductGroup'. Any exception is
                // caught without printing, and the method returns the rows collected so far.
                val query = ("select * from " + TABLE_NAME + " where " + COL_CategoryName + "='ProductGroup'")
                val mCursor = mSQLiteDatabase!!.rawQuery(query, null)

                if (mCursor.moveToFirst()) {

                    do {
                        val mCategory = Category()
                        mCategory.categoryName = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryName)))
                        mCategory.categoryValue = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValue)))
                        mCategory.categoryValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValueCode)))
                        mCategory.relatedValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_RelatedValueCode)))
                        mCategory.timeStamp = (mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp)))
                        mCategory.bridgeNo = (mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo)))


                        mCategoryList.add(mCategory)

                    } while (mCursor.moveToNext())
                }
                mCursor.close()
            } catch (e: Exception) {
            }

            return mCategoryList
        }

        fun getCountryList(mSQLiteDatabase: SQLiteDatabase?): ArrayList<Category> {
            val mCategoryList = ArrayList<Category>()
            try {
                // Returns only the rows whose CategoryName equals 'Country'. It handles exceptions
                // the same way as getSubCategoryList.
                val query = ("select * from " + TABLE_NAME + " where " + COL_CategoryName + "='Country'")
                val mCursor = mSQLiteDatabase!!.rawQuery(query, null)

                if (mCursor.moveToFirst()) {

                    do {
                        val mCategory = Category()
                        mCategory.categoryName = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryName)))
                        mCategory.categoryValue = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValue)))
                        mCategory.categoryValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_CategoryValueCode)))
                        mCategory.relatedValueCode = (mCursor.getString(mCursor.getColumnIndex(COL_RelatedValueCode)))
                        mCategory.timeStamp = (mCursor.getString(mCursor.getColumnIndex(COL_TimeStamp)))
                        mCategory.bridgeNo = (mCursor.getString(mCursor.getColumnIndex(COL_BridgeNo)))


                        mCategoryList.add(mCategory)

                    } while (mCursor.moveToNext())
                }
                mCursor.close()
            } catch (e: Exception) {
            }

            return mCategoryList
        }






        /**
         * Replaces the table's contents with categoryList. It returns true when every row is
         * committed and false when any step throws.
         */
        fun insertData(categoryList: (MutableList<Category>), mSQLiteDatabase: SQLiteDatabase?): Boolean {
            val mSQLiteStatement = mSQLiteDatabase?.compileStatement("INSERT INTO " + TABLE_NAME + " VALUES(?,?,?,?,?,?)")
            mSQLiteDatabase?.beginTransaction()
            try {


                // The old rows are deleted inside the same transaction as the inserts. A failed
                // insert therefore rolls back the delete too, and the previous rows survive.
                mSQLiteDatabase!!.delete(TABLE_NAME, null, null)

                for (mCategory in categoryList) {

                    mSQLiteStatement!!.clearBindings()
                    // Unlike FullAlterTable, this method binds the fields without substituting
                    // empty strings. A null field makes bindString throw, which ends in the false
                    // result.
                    mSQLiteStatement.bindString(1, mCategory.categoryName)
                    mSQLiteStatement.bindString(2, mCategory.categoryValue)
                    mSQLiteStatement.bindString(3, mCategory.categoryValueCode)
                    mSQLiteStatement.bindString(4, mCategory.relatedValueCode)
                    mSQLiteStatement.bindString(5, mCategory.timeStamp)
                    mSQLiteStatement.bindString(6, mCategory.bridgeNo)

                    mSQLiteStatement.executeInsert()
                }
                mSQLiteDatabase.setTransactionSuccessful()

            } catch (e: Exception) {

                e.printStackTrace()

                // The finally block still runs after this return. There, endTransaction without
                // setTransactionSuccessful undoes the delete and any inserts already made.
                return false
            } finally {
                mSQLiteStatement!!.close()
                mSQLiteDatabase?.endTransaction()
            }

            return true
        }

        /**
         * Deletes all rows at once and outside any transaction. It requires a non-null database
         * because of the !!.
         */
        fun deleteAllData(mSQLiteDatabase: SQLiteDatabase?) {
            mSQLiteDatabase!!.delete(TABLE_NAME, null, null)
        }
    }
}
