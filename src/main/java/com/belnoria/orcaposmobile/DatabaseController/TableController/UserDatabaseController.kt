/*
 * Keeps a local SQLite table of users and moves rows between it and UserModel.User objects.
 * TableCreate and DropTable set up or remove the schema, insertData replaces every row with a
 * given list in one transaction, and readData maps each row back into objects. FullAlterTable
 * rebuilds the table under the current schema by copying rows through readDataForUpgradeTable,
 * which reads only the columns the old table actually has. All methods share the column name
 * constants below. The CREATE statements and the positional INSERT bindings must list the same
 * eighteen columns in the same order.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.UserModel

class UserDatabaseController {
    /**
     * The companion object is named DatabaseController, so callers use these methods on the class
     * itself, as in UserDatabaseController.TableCreate(db), without creating an instance.
     */
    companion object DatabaseController {

        /**
         * The same constants build the SQL text and look up cursor columns, so renaming one
         * changes both the schema and every read of that column.
         */
        private val TABLE_NAME = "User"
        private val COL_Code = "Code"
        private val COL_Name = "Name"
        private val COL_Password = "Password"
        private val COL_SalesPersonCode = "SalesPersonCode"
        private val COL_Email = "Email"
        private val COL_Phone = "Phone"
        /**
         * This column stores the model's checkMinSellingForUp field (bind index 7), not a field
         * named after the column.
         */
        private val COL_IsMinimumSellingPrice = "IsMinimumSellingPrice"
        private val COL_isItemDiscount = "IsItemDiscount"
        private val COL_isFreeItem = "IsFreeItem"
        private val COL_mustReturnReasonCode = "MustReturnReasonCode"
        /**
         * This is the only non-text column. It is declared FLOAT and is bound and read as a
         * double.
         */
        private val COL_creditDiscountPercentage = "CreditDiscountPercentage"
        private val COL_CustomerAccNo = "CustomerAccNo"
        private val COL_IsCurrentStock = "IsCurrentStock"
        private val COL_CategoryFilter = "CategoryFilter"
        private val COL_UsedDeviceId = "UsedDeviceId"
        private val COL_Role = "Role"
        private val COL_CheckMinSellingForLP = "CheckMinSellingForLP"
        private val COL_VisibleActualCost = "VisibleActualCost"

        /**
         * Because of IF NOT EXISTS, calling this on an existing table keeps its old columns, and
         * adding a column needs FullAlterTable. A null database does nothing, and SQL errors are
         * printed, not thrown.
         */
        fun TableCreate(database: SQLiteDatabase?){
            try {
                // Flags are stored as NVARCHAR text such as "true" or "false" and are turned back
                // into Booleans on read. Code is the primary key, so a second row with the same
                // code is rejected.
                val CreateTableSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                        " (" + COL_Code + " NVARCHAR," +
                        COL_Name + "  NVARCHAR,"+
                        COL_Password + "  NVARCHAR,"+
                        COL_SalesPersonCode + "  NVARCHAR,"+
                        COL_Email + "  NVARCHAR,"+
                        COL_Phone + "  NVARCHAR,"+
                        COL_IsMinimumSellingPrice + "  NVARCHAR,"+
                        COL_isItemDiscount + "  NVARCHAR,"+
                        COL_isFreeItem + "  NVARCHAR,"+
                        COL_mustReturnReasonCode + "  NVARCHAR,"+
                        COL_creditDiscountPercentage + "  FLOAT,"+
                        COL_CustomerAccNo + "  NVARCHAR,"+
                        COL_IsCurrentStock + "  NVARCHAR,"+
                        COL_CategoryFilter + "  NVARCHAR,"+
                        COL_UsedDeviceId + "  NVARCHAR,"+
                        COL_Role + "  NVARCHAR,"+
                        COL_CheckMinSellingForLP + "  NVARCHAR,"+
                        COL_VisibleActualCost + "  NVARCHAR,"+
                        "constraint keys primary key(" + COL_Code + "))"
                database?.execSQL(CreateTableSQL)
            }catch (e : Exception){
                e.printStackTrace()
            }
        }

        //Drop Table to Reset Table
        fun DropTable(database: SQLiteDatabase?){
            try {
                // Dropping the table removes its rows as well, and TableCreate must run again
                // before any read or insert.
                val DropTableSQL = "DROP TABLE IF EXISTS " + TABLE_NAME + " "
                database?.execSQL(DropTableSQL)
            }catch (e : Exception){
                e.printStackTrace()
            }
        }

        //Create Full Alter Table Process to Alter Column of Table
        //!Change Value at Class Function Too!
        fun FullAlterTable(database: SQLiteDatabase?) {
            // If a New_User table is left over from an earlier run, IF NOT EXISTS reuses it, and
            // the copied rows are added to whatever it already holds.
            var tableKeepName = "New_User"
            // Foreign key checks are switched off before beginTransaction because Android does not
            // allow this change inside a transaction. A null database throws here, before any
            // change is made.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            //Create the new table if not exists
            val CreateTableSQL = "CREATE TABLE IF NOT EXISTS $tableKeepName" +
                    " (" + COL_Code + " NVARCHAR," +
                    COL_Name + "  NVARCHAR,"+
                    COL_Password + "  NVARCHAR,"+
                    COL_SalesPersonCode + "  NVARCHAR,"+
                    COL_Email + "  NVARCHAR,"+
                    COL_Phone + "  NVARCHAR,"+
                    COL_IsMinimumSellingPrice + "  NVARCHAR,"+
                    COL_isItemDiscount + "  NVARCHAR,"+
                    COL_isFreeItem + "  NVARCHAR,"+
                    COL_mustReturnReasonCode + "  NVARCHAR,"+
                    COL_creditDiscountPercentage + "  FLOAT,"+
                    COL_CustomerAccNo + "  NVARCHAR,"+
                    COL_IsCurrentStock + "  NVARCHAR,"+
                    COL_CategoryFilter + "  NVARCHAR,"+
                    COL_UsedDeviceId + "  NVARCHAR,"+
                    COL_Role + "  NVARCHAR,"+
                    COL_CheckMinSellingForLP + "  NVARCHAR,"+
                    COL_VisibleActualCost + "  NVARCHAR,"+
                    "constraint keys primary key(" + COL_Code + "))"
            // The column order must match TableCreate, because the INSERT below fills columns by
            // position and not by name.
            database.execSQL(CreateTableSQL)

            //Read Data to move to new Table
            //!Change Read Data at Function too!
            val mainList = readDataForUpgradeTable(database)

            //Insert Data into new Table
            val UserSQL =
                "INSERT INTO $tableKeepName VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // The statement is compiled once and rebound for each row, with clearBindings dropping
            // the values from the previous row.
            var statement = database.compileStatement(UserSQL)
            try {
                mainList.forEach { data->
                    statement?.clearBindings()
                    // Null strings become "" here. Unlike insertData, this keeps bindString from
                    // being given a null.
                    statement?.bindString(1, data?.code ?: "")
                    statement?.bindString(2, data?.name ?: "")
                    statement?.bindString(3, data?.password ?: "")
                    statement?.bindString(4, data?.salesPersonCode ?: "")
                    statement?.bindString(5, data?.email ?: "")
                    statement?.bindString(6, data?.phone ?: "")
                    // A null Boolean turns into the text "null", which later reads back as false,
                    // because only "true" in any case turns into true.
                    statement?.bindString(7, data?.checkMinSellingForUp.toString())
                    statement?.bindString(8, data?.isItemDiscount.toString())
                    statement?.bindString(9, data?.isFreeItem.toString())
                    statement?.bindString(10, data?.mustReturnReasonCode.toString())
                    // A null percentage throws here. The catch then skips
                    // setTransactionSuccessful, so the whole copy rolls back.
                    statement?.bindDouble(11, data?.creditDiscountPercentage!!)
                    statement?.bindString(12, data?.customerAccNo ?: "")
                    statement?.bindString(13, data?.isCurrentStock.toString())
                    statement?.bindString(14, data?.categoryFilter ?: "")
                    statement?.bindString(15, data?.usedDeviceId ?: "")
                    statement?.bindString(16, data?.role ?: "")
                    statement?.bindString(17, data?.checkMinSellingForLP.toString())
                    statement?.bindString(18, data?.visibleActualCost.toString())
                    statement?.executeInsert()
                }
                // Only after every row is copied; a failed copy rolls back to the old table.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + " ")
                // Renaming gives the rebuilt table the name that every other method in this class
                // queries.
                database.execSQL("ALTER TABLE $tableKeepName RENAME TO $TABLE_NAME")
                // Without this call, endTransaction rolls back everything, including the new
                // table, the copied rows and the drop.
                database.setTransactionSuccessful()
            }catch (e : Exception){
                // After a failure the old table and its rows stay as they were, and New_User is
                // gone because its creation rolled back too.
                e.printStackTrace()
            }
            finally {
                statement?.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        //Process to Read Data From Old Table to Upgrade
        //!Change Column Value ONLY
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<UserModel.User> {
            val columnNames = ArrayList<String>()
            val queryColumns = "PRAGMA table_info($TABLE_NAME)"
            val cursorColumns = database!!.rawQuery(queryColumns, null)!!
            if (cursorColumns.moveToFirst()) {
                do {
                    val columnName = cursorColumns.getString(cursorColumns.getColumnIndex("name"))
                    columnNames.add(columnName)
                } while (cursorColumns.moveToNext())
            }
            cursorColumns.close()

            val venuesModelClassList = ArrayList<UserModel.User>()
            val sql = "select * from $TABLE_NAME"
            val dataList = database.rawQuery(sql, null)!!
            if (dataList.moveToFirst()) {
                do {
                    val users = UserModel.User()
                    // Every read is guarded this way, so a table built under an older schema can
                    // still be copied without getColumnIndex returning -1.
                    if (columnNames.contains(COL_Code)) {
                        users.code = dataList.getString(dataList.getColumnIndex(COL_Code))
                    }
                    if (columnNames.contains(COL_Name)) {
                        users.name = dataList.getString(dataList.getColumnIndex(COL_Name))
                    }
                    if (columnNames.contains(COL_Password)) {
                        users.password = dataList.getString(dataList.getColumnIndex(COL_Password))
                    }
                    if (columnNames.contains(COL_SalesPersonCode)) {
                        users.salesPersonCode = dataList.getString(dataList.getColumnIndex(COL_SalesPersonCode))
                    }
                    if (columnNames.contains(COL_Email)) {
                        users.email = dataList.getString(dataList.getColumnIndex(COL_Email))
                    }
                    if (columnNames.contains(COL_Phone)) {
                        users.phone = dataList.getString(dataList.getColumnIndex(COL_Phone))
                    }
                    if (columnNames.contains(COL_IsMinimumSellingPrice)) {
                        val checkMinSellingForUp =
                            dataList.getString(dataList.getColumnIndex(COL_IsMinimumSellingPrice))
                        // toBoolean gives true only for "true" in any case, so "true" becomes true
                        // while "1" or "yes" becomes false. A SQL NULL makes the !! throw.
                        users.checkMinSellingForUp = checkMinSellingForUp!!.toBoolean()
                    }
                    if (columnNames.contains(COL_isItemDiscount)) {
                        val isItemDiscount =
                            dataList.getString(dataList.getColumnIndex(COL_isItemDiscount))
                        users.isItemDiscount = isItemDiscount!!.toBoolean()
                    }
                    if (columnNames.contains(COL_isFreeItem)) {
                        val isFreeItem =
                            dataList.getString(dataList.getColumnIndex(COL_isFreeItem))
                        users.isFreeItem = isFreeItem!!.toBoolean()
                    }
                    if (columnNames.contains(COL_mustReturnReasonCode)) {
                        val mustReturnReasonCode =
                            dataList.getString(dataList.getColumnIndex(COL_mustReturnReasonCode))
                        users.mustReturnReasonCode = mustReturnReasonCode!!.toBoolean()
                    }
                    if (columnNames.contains(COL_creditDiscountPercentage)) {
                        // getDouble returns 0.0 for a SQL NULL, so an empty percentage is copied
                        // as 0.0 rather than failing.
                        val creditDiscountPercentage =
                            dataList.getDouble(dataList.getColumnIndex(COL_creditDiscountPercentage))
                        users.creditDiscountPercentage = creditDiscountPercentage
                    }
                    if (columnNames.contains(COL_CustomerAccNo)) {
                        users.customerAccNo = dataList.getString(dataList.getColumnIndex(COL_CustomerAccNo))
                    }
                    if (columnNames.contains(COL_IsCurrentStock)) {
                        val isCurrentStock =
                            dataList.getString(dataList.getColumnIndex(COL_IsCurrentStock))
                        users.isCurrentStock = isCurrentStock!!.toBoolean()
                    }
                    if (columnNames.contains(COL_CategoryFilter)) {
                        users.categoryFilter = dataList.getString(dataList.getColumnIndex(COL_CategoryFilter))
                    }
                    if (columnNames.contains(COL_UsedDeviceId)) {
                        users.usedDeviceId = dataList.getString(dataList.getColumnIndex(COL_UsedDeviceId))
                    }
                    if (columnNames.contains(COL_Role)) {
                        users.role = dataList.getString(dataList.getColumnIndex(COL_Role))
                    }
                    if (columnNames.contains(COL_CheckMinSellingForLP)) {
                        val checkMinSellingForLP =
                            dataList.getString(dataList.getColumnIndex(COL_CheckMinSellingForLP))
                        users.checkMinSellingForLP = checkMinSellingForLP!!.toBoolean()
                    }
                    if (columnNames.contains(COL_VisibleActualCost)) {
                        val visibleActualCost =
                            dataList.getString(dataList.getColumnIndex(COL_VisibleActualCost))
                        users.visibleActualCost = visibleActualCost!!.toBoolean()
                    }
                    // Each row becomes one model object in cursor order, and an empty table
                    // returns an empty list.
                    venuesModelClassList.add(users)
                } while (dataList.moveToNext())
            }
            dataList.close()
            return venuesModelClassList
        }

        //Read All Data of Table to Model Class
        fun readData(database: SQLiteDatabase?): ArrayList<UserModel.User> {
            val venuesModelClassList = ArrayList<UserModel.User>()
            try {
                val sql = "select * from $TABLE_NAME"
                val dataList = database!!.rawQuery(sql, null)!!
                if (dataList.moveToFirst()) {
                    do {
                        val users = UserModel.User()
                        users.code = dataList.getString(dataList.getColumnIndex(COL_Code))
                        users.name = dataList.getString(dataList.getColumnIndex(COL_Name))
                        users.password = dataList.getString(dataList.getColumnIndex(COL_Password))
                        users.salesPersonCode = dataList.getString(dataList.getColumnIndex(COL_SalesPersonCode))
                        users.email = dataList.getString(dataList.getColumnIndex(COL_Email))
                        users.phone = dataList.getString(dataList.getColumnIndex(COL_Phone))
                        val checkMinSellingForUp =
                            dataList.getString(dataList.getColumnIndex(COL_IsMinimumSellingPrice))
                        // The flag text is parsed with toBoolean, so a stored "null" or any text
                        // other than "true" reads as false.
                        users.checkMinSellingForUp = checkMinSellingForUp!!.toBoolean()
                        val isItemDiscount =
                            dataList.getString(dataList.getColumnIndex(COL_isItemDiscount))
                        users.isItemDiscount = isItemDiscount!!.toBoolean()
                        val isFreeItem =
                            dataList.getString(dataList.getColumnIndex(COL_isFreeItem))
                        users.isFreeItem = isFreeItem!!.toBoolean()
                        val mustReturnReasonCode =
                            dataList.getString(dataList.getColumnIndex(COL_mustReturnReasonCode))
                        users.mustReturnReasonCode = mustReturnReasonCode!!.toBoolean()
                        val creditDiscountPercentage =
                            dataList.getDouble(dataList.getColumnIndex(COL_creditDiscountPercentage))
                        users.creditDiscountPercentage = creditDiscountPercentage
                        users.customerAccNo = dataList.getString(dataList.getColumnIndex(COL_CustomerAccNo))
                        val isCurrentStock =
                            dataList.getString(dataList.getColumnIndex(COL_IsCurrentStock))
                        users.isCurrentStock = isCurrentStock!!.toBoolean()
                        users.categoryFilter = dataList.getString(dataList.getColumnIndex(COL_CategoryFilter))
                        users.usedDeviceId = dataList.getString(dataList.getColumnIndex(COL_UsedDeviceId))
                        users.role = dataList.getString(dataList.getColumnIndex(COL_Role))
                        val checkMinSellingForLP =
                            dataList.getString(dataList.getColumnIndex(COL_CheckMinSellingForLP))
                        users.checkMinSellingForLP = checkMinSellingForLP!!.toBoolean()
                        val visibleActualCost =
                            dataList.getString(dataList.getColumnIndex(COL_VisibleActualCost))
                        users.visibleActualCost = visibleActualCost!!.toBoolean()
                        venuesModelClassList.add(users)
                    } while (dataList.moveToNext())
                }
                dataList.close()
            }catch (e: Exception){
            }
            // The caller cannot tell an empty table from a failed read, because both give an empty
            // list.
            return venuesModelClassList
        }

        //Insert Data to Database
        fun insertData(
            userList : List<UserModel.User>?,
            database : SQLiteDatabase?
        ): Boolean{
            // The 18 placeholders are filled by position, so the bind indexes below must follow
            // the column order of TableCreate.
            val UserSQL = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // The statement is compiled before the transaction begins. If the database is null,
            // every step below is skipped and the method still returns true.
            val statement = database?.compileStatement(UserSQL)
            database?.beginTransaction()
            try {
                // Existing rows are deleted inside the transaction, so the table is replaced by
                // the list, and a failure anywhere restores the old rows.
                database?.delete(TABLE_NAME, null, null)
                // A null list throws here. The catch returns false, and the old rows remain.
                userList!!.forEach { data->
                    statement?.clearBindings()
                    // Android's bindString rejects a null value, so any null string field ends in
                    // the catch with false and a rollback.
                    statement?.bindString(1, data?.code)
                    statement?.bindString(2, data?.name)
                    statement?.bindString(3, data?.password)
                    statement?.bindString(4, data?.salesPersonCode)
                    statement?.bindString(5, data?.email)
                    statement?.bindString(6, data?.phone)
                    statement?.bindString(7, data?.checkMinSellingForUp.toString())
                    statement?.bindString(8, data?.isItemDiscount.toString())
                    statement?.bindString(9, data?.isFreeItem.toString())
                    statement?.bindString(10, data?.mustReturnReasonCode.toString())
                    // A null percentage throws on the !!, with the same false result and rollback.
                    statement?.bindDouble(11, data?.creditDiscountPercentage!!)
                    statement?.bindString(12, data?.customerAccNo)
                    statement?.bindString(13, data?.isCurrentStock.toString())
                    statement?.bindString(14, data?.categoryFilter)
                    statement?.bindString(15, data?.usedDeviceId)
                    statement?.bindString(16, data?.role)
                    statement?.bindString(17, data?.checkMinSellingForLP.toString())
                    statement?.bindString(18, data?.visibleActualCost.toString())
                    // A code that repeats one already inserted breaks the primary key and throws,
                    // which aborts the whole batch.
                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
            }catch (e : Exception){
                e.printStackTrace()
                // The finally block still runs after this return, and since the transaction was
                // never marked successful, endTransaction undoes the delete and any inserts.
                return false
            }finally {
                statement?.close()
                database?.endTransaction()
            }
            return true
        }

        //DeleteAll Data
        fun deleteAllData(database: SQLiteDatabase?)
        {
            // This delete runs outside any transaction or try block, so a null database or a
            // missing table throws to the caller.
            database!!.delete(TABLE_NAME, null, null)
        }
    }
}
