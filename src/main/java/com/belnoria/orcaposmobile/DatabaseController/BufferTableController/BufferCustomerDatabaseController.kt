/*
 * Keeps a local SQLite table of customer records, Buffer_Customer, keyed by customer number, and
 * maps its rows to and from CustomerModel.Customer. All work is done through static-style
 * functions on a companion object that each take the database as a parameter, so no connection or
 * state is held between calls. TableCreate and DropTable manage the table itself, insertData
 * bulk-loads a list in one transaction, and readData and deleteAllData read or empty it.
 * FullAlterTable rebuilds the table to the current column layout by copying rows through
 * readDataForUpgradeTable, which tolerates an older table that lacks some columns.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.CustomerModel

class BufferCustomerDatabaseController {

    /**
     * Being a named companion, its functions are called on the class itself, for example
     * BufferCustomerDatabaseController.TableCreate(db), without making an instance.
     */
    companion object DatabaseController {
        /**
         * Each column constant is used both in the CREATE statements and as the lookup key for
         * getColumnIndex when reading, so renaming one changes the schema and the reads together.
         */
        private const val TABLE_NAME = "Buffer_Customer"
        private const val COL_Address = "Address"
        private const val COL_Address2 = "Address2"
        private const val COL_Balance = "Balance"
        private const val COL_Block = "Block"
        private const val COL_City = "City"
        private const val COL_CustomerNo = "CustomerNo"
        private const val COL_Name = "Name"
        private const val COL_Phone = "Phone"
        private const val COL_PostCode = "PostCode"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_PriceGroup = "PriceGroup"
        private const val COL_UnClearedFunds = "UnClearedFunds"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_ShipToAddress = "ShipToAddress"
        private const val COL_ShipToPostCode = "ShipToPostCode"
        private const val COL_ShowBalanceInfo = "ShowBalanceInfo"
        private const val COL_CreditLimit = "CreditLimit"
        private const val COL_AlcoholSalesLicense = "AlcoholSalesLicense"
        private const val COL_CustomerDiscGroup = "CustomerDiscGroup"
        private const val COL_SalesBlocked = "SalesBlocked"

        /**
         * Safe to call on every start because of IF NOT EXISTS; an existing table is left
         * untouched even if its columns differ, which is the case FullAlterTable handles.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // SQLite gives NVARCHAR columns text affinity and FLOAT columns real affinity, so
                // the three money fields are stored as doubles and every flag as text.
                val table_create = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COL_Address + " NVARCHAR," +
                        COL_Address2 + "  NVARCHAR," +
                        COL_Balance + "  FLOAT," +
                        COL_Block + "  NVARCHAR," +
                        COL_City + "  NVARCHAR," +
                        COL_CustomerNo + "  NVARCHAR," +
                        COL_Name + "  NVARCHAR," +
                        COL_Phone + "  NVARCHAR," +
                        COL_PostCode + "  NVARCHAR," +
                        COL_SalesPersonCode + "  NVARCHAR," +
                        COL_PriceGroup + "  NVARCHAR," +
                        COL_UnClearedFunds + "  FLOAT," +
                        COL_TimeStamp + "  NVARCHAR," +
                        COL_BridgeNo + "  NVARCHAR," +
                        COL_ShipToAddress + "  NVARCHAR," +
                        COL_ShipToPostCode + "  NVARCHAR," +
                        COL_ShowBalanceInfo + "  NVARCHAR," +
                        COL_CreditLimit + "  FLOAT," +
                        COL_AlcoholSalesLicense + "  NVARCHAR," +
                        COL_CustomerDiscGroup + "  NVARCHAR," +
                        COL_SalesBlocked + "  NVARCHAR," +
                                "constraint keys primary key(" + COL_CustomerNo + "))"
                // With a null database the safe call skips the statement and nothing is created.
                database?.execSQL(table_create)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Removes the table and all its rows; TableCreate must run again before any read or
         * insert.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val table_create = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                database?.execSQL(table_create)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds Buffer_Customer under the current schema inside one transaction: create
         * New_Buffer_Customer, copy every old row, drop the old table, then rename the new one
         * into its place.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            // With TABLE_NAME as set above this yields New_Buffer_Customer.
            val newTableName = "New_$TABLE_NAME"

            // Foreign key enforcement is switched off before the transaction opens, since that
            // setting cannot change while a transaction is in progress.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()

            // This definition must match the one in TableCreate, because the renamed table becomes
            // the live table that the positional inserts and readData expect.
            val table_create = "CREATE TABLE IF NOT EXISTS " + newTableName + " (" +
                    COL_Address + " NVARCHAR," +
                    COL_Address2 + "  NVARCHAR," +
                    COL_Balance + "  FLOAT," +
                    COL_Block + "  NVARCHAR," +
                    COL_City + "  NVARCHAR," +
                    COL_CustomerNo + "  NVARCHAR," +
                    COL_Name + "  NVARCHAR," +
                    COL_Phone + "  NVARCHAR," +
                    COL_PostCode + "  NVARCHAR," +
                    COL_SalesPersonCode + "  NVARCHAR," +
                    COL_PriceGroup + "  NVARCHAR," +
                    COL_UnClearedFunds + "  FLOAT," +
                    COL_TimeStamp + "  NVARCHAR," +
                    COL_BridgeNo + "  NVARCHAR," +
                    COL_ShipToAddress + "  NVARCHAR," +
                    COL_ShipToPostCode + "  NVARCHAR," +
                    COL_ShowBalanceInfo + "  NVARCHAR," +
                    COL_CreditLimit + "  FLOAT," +
                    COL_AlcoholSalesLicense + "  NVARCHAR," +
                    COL_CustomerDiscGroup + "  NVARCHAR," +
                    COL_SalesBlocked + "  NVARCHAR," +
                    "constraint keys primary key(" + COL_CustomerNo + "))"
            database.execSQL(table_create)

            // get all data from the original table
            val masterList = readDataForUpgradeTable(database)

            // Insert the data into the new table
            val insertQuery = "INSERT INTO $newTableName VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Compiled once and reused for each row; clearBindings at the top of the loop stops
            // values from the previous row from carrying over.
            val sqLiteStatement = database.compileStatement(insertQuery)
            try {
                // Binding positions 1 to 21 follow the column order of the CREATE statement,
                // because the INSERT gives no column list. Adding a column means adding a
                // placeholder, a bind and a CREATE entry in the same position.
                for (data: CustomerModel.Customer? in masterList) {
                    sqLiteStatement?.clearBindings()

                    // Missing text fields are stored as empty strings rather than NULL.
                    sqLiteStatement?.bindString(1, data?.address ?: "")
                    sqLiteStatement?.bindString(2, data?.address2 ?: "")
                    sqLiteStatement?.bindDouble(3, (data?.balance)!!)
                    // Booleans are stored through toString, so true becomes "true"; the readers
                    // turn it back with toBoolean.
                    sqLiteStatement?.bindString(4, data?.block.toString())
                    sqLiteStatement?.bindString(5, data?.city ?: "")
                    sqLiteStatement?.bindString(6, data?.customerNo ?: "")
                    sqLiteStatement?.bindString(7, data?.name ?: "")
                    sqLiteStatement?.bindString(8, data?.phone ?: "")
                    sqLiteStatement?.bindString(9, data?.postCode ?: "")
                    sqLiteStatement?.bindString(10, data?.salesPersonCode ?: "")
                    sqLiteStatement?.bindString(11, data?.priceGroup ?: "")
                    sqLiteStatement?.bindDouble(12, (data?.unClearedFunds)!!)
                    sqLiteStatement?.bindString(13, data?.timeStamp ?: "")
                    sqLiteStatement?.bindString(14, data?.bridgeNo ?: "")
                    sqLiteStatement?.bindString(15, data?.shipToAddress)
                    sqLiteStatement?.bindString(16, data?.shipToPostCode)
                    sqLiteStatement?.bindString(17, data?.showBalanceInfo.toString())
                    sqLiteStatement?.bindDouble(18, (data?.creditLimit)!!)
                    sqLiteStatement?.bindString(19, data?.alcoholSalesLicense.toString())
                    sqLiteStatement?.bindString(20, data?.customerDiscGroup ?: "")
                    sqLiteStatement?.bindString(21, data?.salesBlocked.toString())
                    // A second row with the same customer number breaks the primary key and throws
                    // here, which skips setTransactionSuccessful and leaves the original table in
                    // place.
                    sqLiteStatement?.executeInsert()
                }

                // remove the original table
                val dropQuery = "DROP TABLE IF EXISTS $TABLE_NAME "
                // The drop has to come before the rename, because the name Buffer_Customer must be
                // free for the new table to take it.
                database.execSQL(dropQuery)

                // rename the new table as the original table
                val alterQuery = "ALTER TABLE $newTableName RENAME TO $TABLE_NAME"
                database.execSQL(alterQuery)

                // Marked successful only after every row was copied, so a failed copy rolls back
                // and the original table stays.
                database.setTransactionSuccessful()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // the new table, the inserted rows and the drop are all rolled back.
                sqLiteStatement.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * Reads every row of the existing table while checking which columns it actually has, so a
         * table built under an older layout can still be read. Fields whose column is absent keep
         * whatever value a fresh Customer() starts with.
         */
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<CustomerModel.Customer> {
            // retrieve every column name in original table first
            val columns: ArrayList<String> = ArrayList()
            val fullColumn = "PRAGMA table_info($TABLE_NAME)"
            val c1 = database!!.rawQuery(fullColumn, null)
            // An empty or missing table gives no rows, so columns stays empty and no field is read
            // below.
            if (c1.moveToFirst()) {
                do {
                    columns.add(c1.getString(c1.getColumnIndex("name")))
                } while (c1.moveToNext())
            }
            c1.close()

            // then, get all the original data from table
            val uploadDataArray = ArrayList<CustomerModel.Customer>()
            val readQuery =
                "select * from $TABLE_NAME"
            // A missing table makes this query throw rather than return an empty list, so the
            // table must already exist.
            val cursorIngredient = database.rawQuery(readQuery, null)
            if (cursorIngredient.moveToFirst()) {
                do {
                    val singleData = CustomerModel.Customer()
                    // Each check guards getColumnIndex, which returns -1 for a column the table
                    // lacks; reading index -1 would throw.
                    if (columns.contains(COL_Address)) {
                        singleData?.address = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_Address))
                    }
                    if (columns.contains(COL_Address2)) {
                        singleData?.address2 = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_Address2))
                    }
                    if (columns.contains(COL_Balance)) {
                        singleData?.balance = cursorIngredient.getDouble(cursorIngredient.getColumnIndex(COL_Balance))
                    }
                    if (columns.contains(COL_Block)) {
                        // Only the text "true" in any letter case turns into true; "false", "1" or
                        // other text gives false.
                        singleData?.block = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_Block)).toBoolean()
                    }
                    if (columns.contains(COL_City)) {
                        singleData?.city = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_City))
                    }
                    if (columns.contains(COL_CustomerNo)) {
                        singleData?.customerNo = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_CustomerNo))
                    }
                    if (columns.contains(COL_Name)) {
                        singleData?.name = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_Name))
                    }
                    if (columns.contains(COL_Phone)) {
                        singleData?.phone = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_Phone))
                    }
                    if (columns.contains(COL_PostCode)) {
                        singleData?.postCode = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_PostCode))
                    }
                    if (columns.contains(COL_SalesPersonCode)) {
                        singleData?.salesPersonCode = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_SalesPersonCode))
                    }
                    if (columns.contains(COL_PriceGroup)) {
                        singleData?.priceGroup = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_PriceGroup))
                    }
                    if (columns.contains(COL_UnClearedFunds)) {
                        singleData?.unClearedFunds = cursorIngredient.getDouble(cursorIngredient.getColumnIndex(COL_UnClearedFunds))
                    }
                    if (columns.contains(COL_TimeStamp)) {
                        singleData?.timeStamp = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_TimeStamp))
                    }
                    if (columns.contains(COL_BridgeNo)) {
                        singleData?.bridgeNo = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_BridgeNo))
                    }
                    if (columns.contains(COL_ShipToAddress)) {
                        singleData?.shipToAddress = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_ShipToAddress))
                    }
                    if (columns.contains(COL_ShipToPostCode)) {
                        singleData?.shipToPostCode = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_ShipToPostCode))
                    }
                    if (columns.contains(COL_ShowBalanceInfo)) {
                        singleData?.showBalanceInfo = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_ShowBalanceInfo)).toBoolean()
                    }
                    if (columns.contains(COL_CreditLimit)) {
                        singleData?.creditLimit = cursorIngredient.getDouble(cursorIngredient.getColumnIndex(COL_CreditLimit))
                    }
                    if (columns.contains(COL_AlcoholSalesLicense)) {
                        singleData?.alcoholSalesLicense = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_AlcoholSalesLicense)).toBoolean()
                    }
                    if (columns.contains(COL_CustomerDiscGroup)) {
                        singleData?.customerDiscGroup = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_CustomerDiscGroup))
                    }
                    if (columns.contains(COL_SalesBlocked)) {
                        singleData?.salesBlocked = cursorIngredient.getString(cursorIngredient.getColumnIndex(COL_SalesBlocked)).toBoolean()
                    }
                    // One Customer is added per row in cursor order, so the result has exactly as
                    // many entries as the table has rows.
                    uploadDataArray.add(singleData)
                } while (cursorIngredient.moveToNext())
            }
            cursorIngredient.close()
            return uploadDataArray
        }

        /**
         * Unlike readDataForUpgradeTable, this reads every column without checking, so it expects
         * the table to have the current layout, as TableCreate or FullAlterTable leave it.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<CustomerModel.Customer> {
            val ListData = ArrayList<CustomerModel.Customer>()
            val Query = "select * from $TABLE_NAME"
            // A null database throws here through !!, and this function catches nothing.
            val c1 = database!!.rawQuery(Query, null)
            if (c1.moveToFirst()) {
                do {
                    val singleData = CustomerModel.Customer()
                    singleData.address = c1.getString(c1.getColumnIndex(COL_Address))
                    singleData.address2 = c1.getString(c1.getColumnIndex(COL_Address2))
                    // getDouble reads the FLOAT columns; insertData always binds a number to them,
                    // so they hold a value for rows it wrote.
                    singleData.balance = c1.getDouble(c1.getColumnIndex(COL_Balance))
                    singleData.block = c1.getString(c1.getColumnIndex(COL_Block)).toBoolean()
                    singleData.city = c1.getString(c1.getColumnIndex(COL_City))
                    // CustomerNo is the primary key, so within one read each customer number
                    // appears at most once.
                    singleData.customerNo = c1.getString(c1.getColumnIndex(COL_CustomerNo))
                    singleData.name = c1.getString(c1.getColumnIndex(COL_Name))
                    singleData.phone = c1.getString(c1.getColumnIndex(COL_Phone))
                    singleData.postCode = c1.getString(c1.getColumnIndex(COL_PostCode))
                    singleData.salesPersonCode = c1.getString(c1.getColumnIndex(COL_SalesPersonCode))
                    singleData.priceGroup = c1.getString(c1.getColumnIndex(COL_PriceGroup))
                    singleData.unClearedFunds = c1.getDouble(c1.getColumnIndex(COL_UnClearedFunds))
                    singleData.timeStamp = c1.getString(c1.getColumnIndex(COL_TimeStamp))
                    singleData.bridgeNo = c1.getString(c1.getColumnIndex(COL_BridgeNo))
                    singleData.shipToAddress = c1.getString(c1.getColumnIndex(COL_ShipToAddress))
                    singleData.shipToPostCode = c1.getString(c1.getColumnIndex(COL_ShipToPostCode))
                    singleData.showBalanceInfo = c1.getString(c1.getColumnIndex(COL_ShowBalanceInfo)).toBoolean()
                    singleData.creditLimit = c1.getDouble(c1.getColumnIndex(COL_CreditLimit))
                    singleData.alcoholSalesLicense = c1.getString(c1.getColumnIndex(COL_AlcoholSalesLicense)).toBoolean()
                    singleData.customerDiscGroup = c1.getString(c1.getColumnIndex(COL_CustomerDiscGroup))
                    singleData.salesBlocked = c1.getString(c1.getColumnIndex(COL_SalesBlocked)).toBoolean()
                    // An empty table skips the loop and returns an empty list.
                    ListData.add(singleData)
                } while (c1.moveToNext())
            }
            c1.close()
            return ListData
        }

        /**
         * Inserts the whole list in one transaction and returns true only when every row went in.
         * For example, with three customers where the third repeats the first's number, the third
         * insert throws, nothing is committed and false is returned.
         */
        fun insertData(customerList: List<CustomerModel.Customer>?, database: SQLiteDatabase?): Boolean {
            val Query =
                "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // With a null database every later safe call is skipped, the loop still runs without
            // writing, and the function returns true.
            val sqLiteStatement: SQLiteStatement? = database?.compileStatement(Query)
            database?.beginTransaction()
            try {
                // A null list throws here through !!; the catch takes it, so the function returns
                // false with nothing written.
                for (item in customerList!!) {
                    sqLiteStatement?.clearBindings()

                    sqLiteStatement?.bindString(1, item.address ?: "")
                    sqLiteStatement?.bindString(2, item.address2 ?: "")
                    sqLiteStatement?.bindDouble(3, item.balance)
                    sqLiteStatement?.bindString(4, item.block.toString())
                    sqLiteStatement?.bindString(5, item.city ?: "")
                    // A null customer number is stored as an empty string, so two such customers
                    // in one list collide on the primary key and the whole batch fails.
                    sqLiteStatement?.bindString(6, item.customerNo ?: "")
                    sqLiteStatement?.bindString(7, item.name ?: "")
                    sqLiteStatement?.bindString(8, item.phone ?: "")
                    sqLiteStatement?.bindString(9, item.postCode ?: "")
                    sqLiteStatement?.bindString(10, item.salesPersonCode ?: "")
                    sqLiteStatement?.bindString(11, item.priceGroup ?: "")
                    sqLiteStatement?.bindDouble(12, item.unClearedFunds)
                    sqLiteStatement?.bindString(13, item.timeStamp ?: "")
                    sqLiteStatement?.bindString(14, item.bridgeNo ?: "")
                    sqLiteStatement?.bindString(15, item.shipToAddress)
                    sqLiteStatement?.bindString(16, item.shipToPostCode)
                    sqLiteStatement?.bindString(17, item.showBalanceInfo.toString())
                    sqLiteStatement?.bindDouble(18, item.creditLimit)
                    sqLiteStatement?.bindString(19, item.alcoholSalesLicense.toString())
                    sqLiteStatement?.bindString(20, item.customerDiscGroup)
                    sqLiteStatement?.bindString(21, item.salesBlocked.toString())
                    sqLiteStatement?.executeInsert()
                }
                // Marking the transaction successful before returning lets the finally block
                // commit it; an empty list also reaches here and returns true.
                database?.setTransactionSuccessful()
                return true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                sqLiteStatement?.close()
                // Runs on both paths: after the return true it commits, after an exception it
                // rolls back every row of this call.
                database?.endTransaction()
            }
            return false
        }

        /**
         * Deleting with no where clause removes every row but keeps the table and its columns,
         * unlike DropTable.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }
    }
}
