/*
 * Keeps a SQLite table of past sales per customer and item, with helpers that create, drop,
 * rebuild, fill, clear and query it. The column names live once in private constants and feed
 * every SQL string, so the CREATE, INSERT and SELECT statements stay in step. insertData replaces
 * the whole table in one transaction, and the read methods map each row to a
 * LastSalesModel.LastSales. FullAlterTable moves an older table to the current schema: it reads
 * the old rows through readDataForUpgradeTable, copies them into New_LastSales, then drops the old
 * table and renames the new one, all in one transaction.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.LastSalesModel

/**
 * Holds no state; every member sits on the companion object, so callers reach it through the class
 * name, as in LastSalesDatabaseController.TableCreate(db).
 */
class LastSalesDatabaseController
{
    companion object DatabaseController
    {
        // Names shared by all SQL below; the column list in TableCreate and FullAlterTable must
        // match, or a rebuild would change the schema.
        private val TABLE_NAME: String = "LastSales"
        private val COL_Id = "Id"
        private val COL_CustomerNo = "CustomerNo"
        private val COL_ItemNo = "ItemNo"
        private val COL_SalesPrice = "SalesPrice"
        private val COL_SalesQuantity = "SalesQuantity"
        private val COL_SalesUnit = "SalesUnit"
        private val COL_PostingDate = "PostingDate"
        private val COL_SalesPersonCode = "SalesPersonCode"

        // Safe to call on every open, since IF NOT EXISTS leaves an existing table and its rows
        // untouched; a null database does nothing.
        fun TableCreate(database: SQLiteDatabase?)
        {
            try
            {
                // SQLite maps these type names by affinity: NVARCHAR to TEXT, FLOAT to REAL,
                // DATETIME to NUMERIC, so PostingDate strings such as a date stay text.
                val createTableSQL = "CREATE TABLE IF NOT EXISTS "   + TABLE_NAME +
                                                                     " (" + COL_Id                   + " INTEGER  PRIMARY KEY AUTOINCREMENT," +
                                                                            COL_CustomerNo         + " NVARCHAR ," +
                                                                            COL_ItemNo             + " NVARCHAR," +
                                                                            COL_SalesPrice         + "  FLOAT," +
                                                                            COL_SalesQuantity      + " FLOAT," +
                                                                            COL_SalesUnit          + " NVARCHAR," +
                                                                            COL_PostingDate        + "  DATETIME," +
                                                                            COL_SalesPersonCode    + " NVARCHAR)"
                 database?.execSQL(createTableSQL)
            }
            catch (e: Exception)
            {
                // Errors are printed and swallowed, so callers cannot tell whether the table
                // exists afterwards.
                e.printStackTrace()
            }
        }

        // Removes the table with all rows; IF EXISTS makes a second call a no-op.
        fun DropTable(database: SQLiteDatabase?)
        {
            try
            {
                val dropTableSQL = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                 database?.execSQL(dropTableSQL)
            }
            catch (e: Exception)
            {

            e.printStackTrace()
           }

       }
       // Rebuilds the table to the current column set while keeping its data, for use when an
       // older schema lacks some columns.
       fun FullAlterTable(database: SQLiteDatabase?)
       {
            // Android allows this switch only outside a transaction, so it must stay before
            // beginTransaction.
            database?.setForeignKeyConstraintsEnabled(false)
           database?.beginTransaction()
           val createTableSQL = "CREATE TABLE IF NOT EXISTS New_LastSales" +
                    " (" + COL_Id                   + " INTEGER  PRIMARY KEY AUTOINCREMENT," +
                           COL_CustomerNo           + " NVARCHAR ," +
                           COL_ItemNo               + " NVARCHAR," +
                           COL_SalesPrice           + "  FLOAT," +
                           COL_SalesQuantity        + " FLOAT," +
                           COL_SalesUnit            + " NVARCHAR," +
                           COL_PostingDate          + "  DATETIME," +
                           COL_SalesPersonCode      + " NVARCHAR)"
           database?.execSQL(createTableSQL)
           // Old rows are read fully into memory before anything is written, so the copy does not
           // read the table it is replacing.
           val list = readDataForUpgradeTable(database)
           // Id is left out, so the new table assigns fresh ids in the order the rows were read.
           val bulkInsertSQL = "INSERT INTO New_LastSales" + "($COL_CustomerNo,$COL_ItemNo,$COL_SalesPrice,$COL_SalesQuantity,$COL_SalesUnit,$COL_PostingDate,$COL_SalesPersonCode) " + "VALUES(?,?,?,?,?,?,?)"
           val statement = database?.compileStatement(bulkInsertSQL)
           try
           {
               for (item in list)
               {
                   statement?.clearBindings()
                   // Nulls are stored as empty strings here, because bindString does not accept
                   // null.
                   statement?.bindString(1, item?.customerNo?:"") //get String value
                   statement?.bindString(2, item?.itemNo?:"") //get String value
                   // A null price or quantity throws here; the catch below skips
                   // setTransactionSuccessful, so endTransaction rolls back and the old table
                   // stays as it was.
                   statement?.bindDouble(3, item?.salesPrice!!.toDouble())
                   statement?.bindDouble(4, item?.salesQty!!.toDouble())
                   statement?.bindString(5, item?.salesUnit?:"") //get String value
                   statement?.bindString(6, item?.postingDate?:"") //get String value
                   statement?.bindString(7, item?.salesPersonCode?:"") //get String value
                   statement?.executeInsert()
               }
               // Only after every row is copied; a failed copy rolls back to the old table.
               val dropTableSQL = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
               database?.execSQL(dropTableSQL)
               // Gives the copy the old name, so other methods keep working on it unchanged.
               val alterTableSQL = "ALTER TABLE New_LastSales RENAME TO " + TABLE_NAME
               database?.execSQL(alterTableSQL)
               database?.setTransactionSuccessful()
           }
           catch (e: Exception)
           {
               e.printStackTrace()
           }
           finally
           {
               statement?.close()
               // Commits only if setTransactionSuccessful was reached; otherwise the CREATE,
               // inserts, drop and rename are all undone.
               database?.endTransaction()
               database?.setForeignKeyConstraintsEnabled(false)
           }
       }
       // Reads whatever columns the current table has, so it also works on an older schema; fields
       // whose column is missing keep their model defaults.
       fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<LastSalesModel.LastSales?>
       {
           val colList = ArrayList<String>()
           val cursorTableData = database!!.rawQuery("PRAGMA table_info($TABLE_NAME)",null)
           if (cursorTableData.moveToFirst())
           {
               do
               {
                   colList.add(cursorTableData.getString(cursorTableData.getColumnIndex("name")))
               } while (cursorTableData.moveToNext())
           }
           cursorTableData.close()

           val list = ArrayList<LastSalesModel.LastSales?>()
           val cursor: Cursor = database.rawQuery("select * from $TABLE_NAME",null)
           if (cursor.moveToFirst())
           {
               do
               {
                   val item = LastSalesModel.LastSales()
                   // Each column is read only if it exists; for example, a table without
                   // SalesPersonCode leaves salesPersonCode unset instead of failing on a column
                   // index of -1.
                   if(colList.contains(COL_CustomerNo))
                       item.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                   if(colList.contains(COL_ItemNo))
                       item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                   if(colList.contains(COL_SalesPrice))
                       item.salesPrice = cursor.getDouble(cursor.getColumnIndex(COL_SalesPrice))
                   if(colList.contains(COL_SalesQuantity))
                       item.salesQty = cursor.getDouble(cursor.getColumnIndex(COL_SalesQuantity))
                   if(colList.contains(COL_SalesUnit))
                       item.salesUnit = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                   if(colList.contains(COL_PostingDate))
                       item.postingDate = cursor.getString(cursor.getColumnIndex(COL_PostingDate))
                   if(colList.contains(COL_SalesPersonCode))
                       item.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))

                   list.add(item)
               }while (cursor.moveToNext())
           }
           cursor.close()
           // Returns an empty list when the table has no rows.
           return list
       }
       // Returns every row mapped to a model, assuming the current schema; any error yields the
       // rows collected so far, or an empty list.
       fun readData(database: SQLiteDatabase?)  : ArrayList<LastSalesModel.LastSales>
       {
           val list = ArrayList<LastSalesModel.LastSales>()
           try
           {
               val cursor: Cursor = database!!.rawQuery("select * from $TABLE_NAME",null)
               if (cursor.moveToFirst())
               {
                   do
                   {
                       val item = LastSalesModel.LastSales()
                       item.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                       item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                       item.salesPrice = cursor.getDouble(cursor.getColumnIndex(COL_SalesPrice))
                       item.salesQty = cursor.getDouble(cursor.getColumnIndex(COL_SalesQuantity))
                       item.salesUnit = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                       item.postingDate = cursor.getString(cursor.getColumnIndex(COL_PostingDate))
                       item.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                       list.add(item)
                   }while (cursor.moveToNext())
               }
               cursor.close()
           }
           catch (e: Exception){}
           return list
       }
        // Returns one model for the item and customer pair, or a fresh LastSales with default
        // fields when nothing matches or the query fails.
        fun getItemLastSales(itemNo: String?, customerNo: String, database: SQLiteDatabase?) : LastSalesModel.LastSales
        {
            val item = LastSalesModel.LastSales()
            try
            {
                // Values are passed as bound arguments, not spliced into the SQL; a null itemNo
                // makes the bind throw, which the empty catch turns into the default result.
                val cursor: Cursor = database!!.rawQuery("select * from $TABLE_NAME where $COL_ItemNo=? and $COL_CustomerNo=?", arrayOf(itemNo, customerNo))
                if (cursor.moveToFirst())
                {
                    // Each pass overwrites the same object, so with several matches the result
                    // holds the cursor's last row.
                    do
                    {
                        item.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                        item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        item.salesPrice = cursor.getDouble(cursor.getColumnIndex(COL_SalesPrice))
                        item.salesQty = cursor.getDouble(cursor.getColumnIndex(COL_SalesQuantity))
                        item.salesUnit = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                        item.postingDate = cursor.getString(cursor.getColumnIndex(COL_PostingDate))
                        item.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    }while (cursor.moveToNext())
                }
                cursor.close()
            }
            catch (e: Exception){}
            return item
        }
        // Returns all rows for one customer, empty when there are none or the query fails.
        fun getCustomerLastSales(customerNo: String, database: SQLiteDatabase?) : ArrayList<LastSalesModel.LastSales>
        {
            val list = ArrayList<LastSalesModel.LastSales>()
            try
            {
                val cursor: Cursor = database!!.rawQuery("select * from $TABLE_NAME where $COL_CustomerNo=?", arrayOf(customerNo))
                if (cursor.moveToFirst())
                {
                    do
                    {
                        val item = LastSalesModel.LastSales()
                        item.customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                        item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        item.salesPrice = cursor.getDouble(cursor.getColumnIndex(COL_SalesPrice))
                        item.salesQty = cursor.getDouble(cursor.getColumnIndex(COL_SalesQuantity))
                        item.salesUnit = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                        item.postingDate = cursor.getString(cursor.getColumnIndex(COL_PostingDate))
                        item.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        list.add(item)
                    }while (cursor.moveToNext())
                }
                cursor.close()
            }
            catch (e: Exception){}
            return list
        }
        // Replaces the whole table with the given list and returns true on commit, false on any
        // error, in which case the old rows stay.
        fun insertData(balanceHistoryList: List<LastSalesModel.LastSales?>?, database: SQLiteDatabase?): Boolean
        {

            val bulkInsertSQL = "INSERT INTO " + TABLE_NAME  + "($COL_CustomerNo,$COL_ItemNo,$COL_SalesPrice,$COL_SalesQuantity,$COL_SalesUnit,$COL_PostingDate,$COL_SalesPersonCode) " + "VALUES(?,?,?,?,?,?,?)"
            // The statement is compiled once and rebound for each row, which is cheaper than one
            // SQL string per row.
            val statement = database?.compileStatement(bulkInsertSQL)

            database?.beginTransaction()
            try
            {
                // Runs inside the transaction, so the old rows come back if any insert below
                // fails.
                database?.delete(TABLE_NAME,null,null)
                // A null list throws here, the catch returns false, and the delete is rolled back.
                for (item in balanceHistoryList!!)
                {
                    statement?.clearBindings()
                    // A null string field or a null price or quantity throws, and the whole batch
                    // is rolled back.
                    statement?.bindString(1, item?.customerNo) //get String value
                    statement?.bindString(2, item?.itemNo) //get String value
                    statement?.bindDouble(3, item?.salesPrice!!.toDouble())
                    statement?.bindDouble(4, item?.salesQty!!.toDouble())
                    statement?.bindString(5, item?.salesUnit) //get String value
                    statement?.bindString(6, item?.postingDate) //get String value
                    statement?.bindString(7, item?.salesPersonCode) //get String value
                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The finally block still runs after this return; endTransaction is what commits
                // the delete and the inserts.
                return true
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                return false
            }
            finally
            {
                statement?.close()
                database?.endTransaction()
            }
        }
        // Clears all rows but keeps the table; a null database throws, since nothing here catches
        // it.
        fun deleteAllData(database: SQLiteDatabase?)
        {
            database!!.delete(TABLE_NAME, null, null)
        }
    }
}
