/*
 * Keeps buffered category rows in one SQLite table of six text columns, through a companion object
 * whose functions each take the database handle from the caller. TableCreate and DropTable set up
 * or remove the table, insertData writes a list in one transaction, readData reads every row back
 * and deleteAllData empties it. FullAlterTable rebuilds the table in place:
 * readDataForUpgradeTable reads the old rows, the rows are copied into a New_ table, and then the
 * old table is dropped and the new one renamed. Every value is bound as a string, and null fields
 * are written as empty strings.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.CategoryModel

class BufferCategoryDatabaseController {
    /**
     * Callers reach these functions through the class name, for example
     * BufferCategoryDatabaseController.TableCreate(db), without creating an instance.
     */
    companion object DatabaseController {

        private const val TABLE_NAME ="Buffer_Category"

        private const val COL_CategoryName="CategoryName"
        private const val COL_CategoryValue ="CategoryValue"
        private const val COL_CategoryValueCode ="CategoryValueCode"
        private const val COL_RelatedValueCode ="RelatedValueCode"
        private const val COL_TimeStamp ="TimeStamp"
        private const val COL_BridgeNo ="BridgeNo"

        /**
         * With a null database nothing runs. IF NOT EXISTS makes repeat calls harmless, and SQL
         * errors are printed rather than thrown.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // This column order must match the six positional placeholders in insertData and
                // FullAlterTable, because their INSERT statements name no columns.
                var createTable=("CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
                        +COL_CategoryName+" NVARCHAR,"
                        +COL_CategoryValue+"  NVARCHAR,"
                        +COL_CategoryValueCode+"  NVARCHAR,"
                        +COL_RelatedValueCode+"  NVARCHAR,"
                        +COL_TimeStamp+" NVARCHAR,"
                        +COL_BridgeNo+" NVARCHAR)")
                database?.execSQL(createTable)
            }catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        fun DropTable(database: SQLiteDatabase?) {
            try {
                val dropTable = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(dropTable)
            }catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /*
            Rebuilds the table: copies the existing rows into a new table
            with the current columns and replaces the old table with it.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            // The database must not be null, since the double-bang throws before any work starts.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            // This column list must stay the same as the one in TableCreate, because this table
            // takes over the main table's name at the end.
            database.execSQL("CREATE TABLE IF NOT EXISTS New_$TABLE_NAME ("
                    +COL_CategoryName+" NVARCHAR,"
                    +COL_CategoryValue+"  NVARCHAR,"
                    +COL_CategoryValueCode+"  NVARCHAR,"
                    +COL_RelatedValueCode+"  NVARCHAR,"
                    +COL_TimeStamp+" NVARCHAR,"
                    +COL_BridgeNo+" NVARCHAR)")
            // The old rows are read inside the transaction, before the old table is dropped, so
            // the copy and the swap commit together.
            val categoryList = readDataForUpgradeTable(database)

            val sqLiteStatement =
                database.compileStatement("INSERT INTO " + "New_" + TABLE_NAME+ " VALUES(?,?,?,?,?,?)")
            try {
                for (category in categoryList) {
                    // Bindings are reset for each row, so no value from the previous category
                    // carries over.
                    sqLiteStatement.clearBindings()
                    // Null fields become empty strings, because bindString does not accept null.
                    sqLiteStatement.bindString(1, category.categoryName ?: "")
                    sqLiteStatement.bindString(2, category.categoryValue ?: "")
                    sqLiteStatement.bindString(3, category.categoryValueCode ?: "")
                    sqLiteStatement.bindString(4, category.relatedValueCode ?: "")
                    sqLiteStatement.bindString(5, category.timeStamp ?: "")
                    sqLiteStatement.bindString(6, category.bridgeNo ?: "")
                    sqLiteStatement.executeInsert()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                sqLiteStatement.close()
                // now you can drop old table
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")

                // rename new table with old table name
                database.execSQL("ALTER TABLE " + "New_" + TABLE_NAME+ " RENAME TO " +TABLE_NAME);

                // Marking the transaction successful before endTransaction commits the create, the
                // copy, the drop and the rename as one unit.
                database.setTransactionSuccessful()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        fun readDataForUpgradeTable(database: SQLiteDatabase?):ArrayList<CategoryModel.Category>{
            val existingColumns: MutableList<String> = ArrayList()
            val query = "PRAGMA table_info($TABLE_NAME)"
            val cursor: Cursor = database!!.rawQuery(query, null)

            if (cursor.moveToFirst()) {
                do {
                    existingColumns.add(cursor.getString(cursor.getColumnIndex("name")))
                } while (cursor.moveToNext())
            }
            cursor.close()
            val categoryList = arrayListOf<CategoryModel.Category>()
            // The columns are read by name, not by position, so the order of columns in the old
            // table does not matter.
            val result = database.rawQuery("select * from " + TABLE_NAME, null)
            if (result.moveToFirst()) {
                do {
                    var category= CategoryModel.Category()
                    if (existingColumns.contains(COL_CategoryName))
                    {
                        category.categoryName = result.getString(result.getColumnIndex(
                            COL_CategoryName))
                    }
                    if (existingColumns.contains(COL_CategoryValue))
                    {
                        category.categoryValue = result.getString(result.getColumnIndex(
                            COL_CategoryValue))
                    }
                    if (existingColumns.contains(COL_CategoryValueCode))
                    {
                        category.categoryValueCode = result.getString(result.getColumnIndex(
                            COL_CategoryValueCode))
                    }
                    if (existingColumns.contains(COL_RelatedValueCode))
                    {
                        category.relatedValueCode = result.getString(result.getColumnIndex(
                            COL_RelatedValueCode))
                    }

                    if (existingColumns.contains(COL_TimeStamp))
                    {
                        category.timeStamp = result.getString(result.getColumnIndex(
                            COL_TimeStamp))
                    }
                    if (existingColumns.contains(COL_BridgeNo))
                    {
                        category.bridgeNo = result.getString(result.getColumnIndex(
                            COL_BridgeNo))
                    }

                    categoryList.add(category)
                } while (result.moveToNext())
            }
            result.close()
            return categoryList
        }


        /**
         * Unlike readDataForUpgradeTable, this reads all six columns without checking, so the
         * table must already have the current layout. On an empty table it returns an empty list.
         */
        fun readData(database: SQLiteDatabase?):ArrayList<CategoryModel.Category>{
            val categoryList = arrayListOf<CategoryModel.Category>()
            val result = database!!.rawQuery("select * from " + TABLE_NAME, null)
            if (result.moveToFirst()) {
                do {
                    var category= CategoryModel.Category()
                    category.categoryName = result.getString(result.getColumnIndex(
                        COL_CategoryName))
                    category.categoryValue = result.getString(result.getColumnIndex(
                        COL_CategoryValue))
                    category.categoryValueCode = result.getString(result.getColumnIndex(
                        COL_CategoryValueCode))
                    category.relatedValueCode = result.getString(result.getColumnIndex(
                        COL_RelatedValueCode))

                    category.timeStamp = result.getString(result.getColumnIndex(
                        COL_TimeStamp))
                    category.bridgeNo = result.getString(result.getColumnIndex(
                        COL_BridgeNo))

                    categoryList.add(category)
                } while (result.moveToNext())
            }
            result.close()
            return categoryList
        }

        /**
         * Returns true only after every row has been inserted and the transaction has been marked
         * successful. Any exception, including the one from a null list, leaves the transaction
         * unmarked, so endTransaction rolls back all rows from this call and the result is false.
         * With a null database every safe call is skipped, and it still returns true.
         */
        fun insertData(categoryList:List<CategoryModel.Category>?,database: SQLiteDatabase?): Boolean {
            val sqLiteStatement =
                database?.compileStatement("INSERT INTO " +TABLE_NAME+ " VALUES(?,?,?,?,?,?)")
            database?.beginTransaction()
            try {
                for (category in categoryList!!) {
                    sqLiteStatement?.clearBindings()
                    sqLiteStatement?.bindString(1, category.categoryName ?: "")
                    sqLiteStatement?.bindString(2, category.categoryValue ?: "")
                    sqLiteStatement?.bindString(3, category.categoryValueCode ?: "")
                    sqLiteStatement?.bindString(4, category.relatedValueCode ?: "")
                    sqLiteStatement?.bindString(5, category.timeStamp ?: "")
                    sqLiteStatement?.bindString(6, category.bridgeNo ?: "")
                    sqLiteStatement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The finally block still runs after this return, closing the statement and ending
                // the transaction, which commits it.
                return true
            }catch (ex:Exception){
                ex.printStackTrace()
            } finally {
                sqLiteStatement?.close()
                database?.endTransaction()
            }
            return false
        }

        /**
         * A null where clause deletes every row but keeps the table and its columns.
         */
        fun deleteAllData(database: SQLiteDatabase?){
            database!!.delete(TABLE_NAME,null,null);
        }
    }
}
