/*
 * Keeps a local SQLite table of user records for the buffer. It can create, drop and clear the
 * table, rebuild it to the current column layout while keeping its rows, bulk-insert users, and
 * read them back as UserModel.User objects. Every member sits in the companion object and works on
 * an SQLiteDatabase passed in by the caller, so opening and closing the connection is the caller's
 * job. Boolean settings are stored as the text from toString and parsed back with toBoolean; the
 * credit discount is the only numeric column. FullAlterTable calls readDataForUpgradeTable to read
 * rows from whatever layout the old table has, then writes them in the same 18-column order that
 * insertData uses.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.UserModel

class BufferUserDatabaseController {
    companion object DatabaseController{
        /**
         * Shared by every statement here. FullAlterTable also builds its temporary table name from
         * it, and its final rename restores this name.
         */
        private const val TABLE_NAME = "Buffer_User"
        private const val COL_Code = "Code"
        private const val COL_Name = "Name"
        private const val COL_Password = "Password"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_Email = "Email"
        private const val COL_Phone = "Phone"
        /**
         * This column is written from and read into the model's checkMinSellingForUp property, not
         * a property with a matching name.
         */
        private const val COL_IsMinimumSellingPrice = "IsMinimumSellingPrice"
        private const val COL_isItemDiscount = "IsItemDiscount"
        private const val COL_isFreeItem = "IsFreeItem"
        private const val COL_mustReturnReasonCode = "MustReturnReasonCode"
        /**
         * This is the only column not declared NVARCHAR. It is declared FLOAT, written with
         * bindDouble and read with getDouble.
         */
        private const val COL_creditDiscountPercentage = "CreditDiscountPercentage"
        private const val COL_CustomerAccNo   = "CustomerAccNo"
        private const val COL_IsCurrentStock   = "IsCurrentStock"
        private const val COL_CategoryFilter  = "CategoryFilter"
        private const val COL_UsedDeviceId   = "UsedDeviceId"
        private const val COL_Role  = "Role"
        private const val COL_CheckMinSellingForLP  = "CheckMinSellingForLP"
        private const val COL_VisibleActualCost  = "VisibleActualCost"

        /**
         * Creates the table only when it is absent, so an existing table keeps its rows and its
         * old layout. A column added to this string reaches existing installs only through
         * FullAlterTable. Code is the primary key, so a second row with the same Code fails to
         * insert. A null database makes the call do nothing, and SQL errors are printed rather
         * than thrown.
         */
        fun TableCreate(database: SQLiteDatabase?){
            try {
                // The column order here must match the 18 placeholders and bind positions in
                // insertData and FullAlterTable, because those INSERT statements list no column
                // names and fill the columns by position.
                val create = "CREATE TABLE IF NOT EXISTS  $TABLE_NAME (" +
                        "$COL_Code NVARCHAR,$COL_Name  NVARCHAR," +
                        "$COL_Password  NVARCHAR,$COL_SalesPersonCode  NVARCHAR," +
                        "$COL_Email  NVARCHAR,$COL_Phone  NVARCHAR,$COL_IsMinimumSellingPrice  NVARCHAR," +
                        "$COL_isItemDiscount  NVARCHAR,$COL_isFreeItem  NVARCHAR," +
                        "$COL_mustReturnReasonCode  NVARCHAR,$COL_creditDiscountPercentage  FLOAT," +
                        "$COL_CustomerAccNo  NVARCHAR,$COL_IsCurrentStock  NVARCHAR," +
                        "$COL_CategoryFilter  NVARCHAR,$COL_UsedDeviceId  NVARCHAR," +
                        "$COL_Role  NVARCHAR,$COL_CheckMinSellingForLP  NVARCHAR," +
                        "$COL_VisibleActualCost  NVARCHAR," +
                        "constraint keys primary key($COL_Code))"
                database?.execSQL(create)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }

        /**
         * Removes the table together with all its rows. A null database is ignored, and errors are
         * printed instead of being thrown.
         */
        fun DropTable(database: SQLiteDatabase?){
            try {
                val drop = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(drop)
            }
            catch (e: Exception){
                e.printStackTrace()
            }
        }
        /**
         * Moves existing rows into the current layout. It creates New_ plus the table name with
         * the current columns, reads the old rows using only the columns that exist, and copies
         * them in. It then drops the old table and renames the new one. All of this runs in one
         * transaction, so an exception during any insert, the drop or the rename leaves the
         * original table as it was. A null database throws at the !! below.
         */
        fun FullAlterTable(database: SQLiteDatabase?) {
            val newTempTable ="New_$TABLE_NAME"
            // Must be set before beginTransaction, because Android does not allow this setting to
            // change while a transaction is open.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()

            // This layout must stay identical to the one in TableCreate. After the rename, this
            // table takes the place of the one TableCreate would have built.
            val createNewTable = "CREATE TABLE IF NOT EXISTS $newTempTable (" +
                    "$COL_Code NVARCHAR,$COL_Name  NVARCHAR," +
                    "$COL_Password  NVARCHAR,$COL_SalesPersonCode  NVARCHAR," +
                    "$COL_Email  NVARCHAR,$COL_Phone  NVARCHAR,$COL_IsMinimumSellingPrice  NVARCHAR," +
                    "$COL_isItemDiscount  NVARCHAR,$COL_isFreeItem  NVARCHAR," +
                    "$COL_mustReturnReasonCode  NVARCHAR,$COL_creditDiscountPercentage  FLOAT," +
                    "$COL_CustomerAccNo  NVARCHAR,$COL_IsCurrentStock  NVARCHAR," +
                    "$COL_CategoryFilter  NVARCHAR,$COL_UsedDeviceId  NVARCHAR," +
                    "$COL_Role  NVARCHAR,$COL_CheckMinSellingForLP  NVARCHAR," +
                    "$COL_VisibleActualCost  NVARCHAR," +
                    "constraint keys primary key($COL_Code))"
            database.execSQL(createNewTable)

            // The old rows are read before the old table is dropped. The whole list is held in
            // memory.
            val readDataList = readDataForUpgradeTable(database)

            // The statement is compiled once and reused for every row; clearBindings resets the
            // values between rows.
            val insertStatement_LOC: SQLiteStatement? = database.compileStatement("INSERT INTO $newTempTable VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            try {
                readDataList.forEach {
                    insertStatement_LOC?.clearBindings()
                    // A null text field is stored as an empty string, not as SQL NULL, so later
                    // reads return "" for it.
                    insertStatement_LOC?.bindString(1, it.code?:"")
                    insertStatement_LOC?.bindString(2, it.name?:"")
                    insertStatement_LOC?.bindString(3, it.password?:"")
                    insertStatement_LOC?.bindString(4, it.salesPersonCode?:"")
                    insertStatement_LOC?.bindString(5, it.email?:"")
                    insertStatement_LOC?.bindString(6, it.phone?:"")
                    // Booleans are stored as "true" or "false". Kotlin's toBoolean gives true only
                    // for "true" (case ignored), so any other stored text reads back as false.
                    insertStatement_LOC?.bindString(7, it.checkMinSellingForUp.toString())
                    insertStatement_LOC?.bindString(8, it.isItemDiscount.toString())
                    insertStatement_LOC?.bindString(9, it.isFreeItem.toString())
                    insertStatement_LOC?.bindString(10, it.mustReturnReasonCode.toString())
                    insertStatement_LOC?.bindDouble(11, it.creditDiscountPercentage!!)
                    insertStatement_LOC?.bindString(12, it.customerAccNo?:"")
                    insertStatement_LOC?.bindString(13, it.isCurrentStock.toString())
                    insertStatement_LOC?.bindString(14, it.categoryFilter?:"")
                    insertStatement_LOC?.bindString(15, it.usedDeviceId?:"")
                    insertStatement_LOC?.bindString(16, it.role?:"")
                    insertStatement_LOC?.bindString(17, it.checkMinSellingForLP.toString())
                    insertStatement_LOC?.bindString(18, it.visibleActualCost.toString())
                    insertStatement_LOC?.executeInsert()
                }
                // The drop and rename run only after every row has been copied. Both are inside
                // the transaction, so a failure here also rolls back.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                database.execSQL("ALTER TABLE $newTempTable RENAME TO $TABLE_NAME")
                // Without this mark, the endTransaction in finally rolls back the whole rebuild.
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                // The exception is printed and not rethrown, so the caller cannot tell a
                // rolled-back rebuild from a successful one.
                e.printStackTrace()
            } finally {
                // This runs on both paths, so the compiled statement is closed and the transaction
                // ended whether or not the copy succeeded.
                insertStatement_LOC?.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }
        /**
         * Reads every row while tolerating an older layout. It first collects the real column
         * names, then sets only the model fields whose column exists; the other fields keep the
         * values UserModel.User() starts with. For example, if the old table has no
         * VisibleActualCost column, each user keeps the default visibleActualCost. A NULL in any
         * text boolean column throws at its !!.
         */
        fun readDataForUpgradeTable(database: SQLiteDatabase?) :ArrayList<UserModel.User>{
            val column: MutableList<String> = ArrayList()
            val cursor = database!!.rawQuery("PRAGMA table_info($TABLE_NAME)", null)

            if (cursor.moveToFirst()) {
                do {
                    column.add(cursor.getString(cursor.getColumnIndex("name"))) // Add the column name to the list
                } while (cursor.moveToNext())
            }
            cursor.close()
            val readDataList = ArrayList<UserModel.User>()
            val query = "select * from $TABLE_NAME"
            val cursor1: Cursor = database.rawQuery(query,null)
            if (cursor1.moveToFirst()){
                do {
                    val data= UserModel.User()
                    // The contains check matters because getColumnIndex returns -1 for a missing
                    // column, and reading index -1 would fail.
                    if (column.contains(COL_Code))
                        data.code= cursor1.getString(cursor1.getColumnIndex(COL_Code))
                    if (column.contains(COL_Name))
                        data.name = cursor1.getString(cursor1.getColumnIndex(COL_Name))
                    if (column.contains(COL_Password))
                        data.password = cursor1.getString(cursor1.getColumnIndex(COL_Password))
                    if (column.contains(COL_SalesPersonCode))
                        data.salesPersonCode = cursor1.getString(cursor1.getColumnIndex(COL_SalesPersonCode))
                    if (column.contains(COL_Email))
                        data.email = cursor1.getString(cursor1.getColumnIndex(COL_Email))
                    if (column.contains(COL_Phone))
                        data.phone= cursor1.getString(cursor1.getColumnIndex(COL_Phone))
                    if (column.contains(COL_IsMinimumSellingPrice))
                        data.checkMinSellingForUp = cursor1.getString(cursor1.getColumnIndex(COL_IsMinimumSellingPrice))!!.toBoolean()
                    if (column.contains(COL_isItemDiscount))
                        data.isItemDiscount = cursor1.getString(cursor1.getColumnIndex(COL_isItemDiscount))!!.toBoolean()
                    if (column.contains(COL_isFreeItem))
                        data.isFreeItem = cursor1.getString(cursor1.getColumnIndex(COL_isFreeItem))!!.toBoolean()
                    if (column.contains(COL_mustReturnReasonCode))
                        data.mustReturnReasonCode = cursor1.getString(cursor1.getColumnIndex(COL_mustReturnReasonCode))!!.toBoolean()
                    if (column.contains(COL_creditDiscountPercentage))
                        // For a NULL value, getDouble returns 0.0.
                        data.creditDiscountPercentage = cursor1.getDouble(cursor1.getColumnIndex(COL_creditDiscountPercentage))
                    if (column.contains(COL_CustomerAccNo))
                        data.customerAccNo = cursor1.getString(cursor1.getColumnIndex(COL_CustomerAccNo))
                    if (column.contains(COL_IsCurrentStock))
                        data.isCurrentStock = cursor1.getString(cursor1.getColumnIndex(COL_IsCurrentStock))!!.toBoolean()
                    if (column.contains(COL_CategoryFilter))
                        data.categoryFilter = cursor1.getString(cursor1.getColumnIndex(COL_CategoryFilter))
                    if (column.contains(COL_UsedDeviceId))
                        data.usedDeviceId = cursor1.getString(cursor1.getColumnIndex(COL_UsedDeviceId))
                    if (column.contains(COL_Role))
                        data.role = cursor1.getString(cursor1.getColumnIndex(COL_Role))
                    if (column.contains(COL_CheckMinSellingForLP))
                        data.checkMinSellingForLP = cursor1.getString(cursor1.getColumnIndex(COL_CheckMinSellingForLP))!!.toBoolean()
                    if (column.contains(COL_VisibleActualCost))
                        data.visibleActualCost = cursor1.getString(cursor1.getColumnIndex(COL_VisibleActualCost))!!.toBoolean()
                    readDataList.add(data)
                }while (cursor1.moveToNext())
            }
            cursor1.close()
            return readDataList
        }

        /**
         * Reads every row assuming the current layout. Each column is looked up without an
         * existence check, so the table must have been created by TableCreate or rebuilt by
         * FullAlterTable. An empty table gives an empty list, and a null database throws at the
         * !!.
         */
        fun readData(database: SQLiteDatabase?) :ArrayList<UserModel.User>{
            val readDataList = ArrayList<UserModel.User>()
            val query = "select * from $TABLE_NAME"
            val cursor: Cursor = database!!.rawQuery(query,null)
            if (cursor.moveToFirst()){
                do {
                    val data= UserModel.User()
                    data.code= cursor.getString(cursor.getColumnIndex(COL_Code))
                    data.name = cursor.getString(cursor.getColumnIndex(COL_Name))
                    data.password = cursor.getString(cursor.getColumnIndex(COL_Password))
                    data.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    data.email = cursor.getString(cursor.getColumnIndex(COL_Email))
                    data.phone= cursor.getString(cursor.getColumnIndex(COL_Phone))
                    // IsMinimumSellingPrice is read into checkMinSellingForUp, matching what
                    // insertData binds at position 7.
                    data.checkMinSellingForUp = cursor.getString(cursor.getColumnIndex(COL_IsMinimumSellingPrice))!!.toBoolean()
                    data.isItemDiscount = cursor.getString(cursor.getColumnIndex(COL_isItemDiscount))!!.toBoolean()
                    data.isFreeItem = cursor.getString(cursor.getColumnIndex(COL_isFreeItem))!!.toBoolean()
                    data.mustReturnReasonCode = cursor.getString(cursor.getColumnIndex(COL_mustReturnReasonCode))!!.toBoolean()
                    data.creditDiscountPercentage = cursor.getDouble(cursor.getColumnIndex(COL_creditDiscountPercentage))
                    data.customerAccNo = cursor.getString(cursor.getColumnIndex(COL_CustomerAccNo))
                    data.isCurrentStock = cursor.getString(cursor.getColumnIndex(COL_IsCurrentStock))!!.toBoolean()
                    data.categoryFilter = cursor.getString(cursor.getColumnIndex(COL_CategoryFilter))
                    data.usedDeviceId = cursor.getString(cursor.getColumnIndex(COL_UsedDeviceId))
                    data.role = cursor.getString(cursor.getColumnIndex(COL_Role))
                    data.checkMinSellingForLP = cursor.getString(cursor.getColumnIndex(COL_CheckMinSellingForLP))!!.toBoolean()
                    data.visibleActualCost = cursor.getString(cursor.getColumnIndex(COL_VisibleActualCost))!!.toBoolean()
                    readDataList.add(data)
                }while (cursor.moveToNext())
            }
            cursor.close()
            return readDataList
        }

        /**
         * Inserts every user in one transaction, reusing one compiled statement. It returns true
         * only after the loop finishes and the transaction is marked successful; an empty list
         * commits nothing and returns true. Any exception is printed, the transaction rolls back
         * with no rows kept, and the method returns false. Examples are a null userList at the !!
         * or a Code that duplicates the primary key.
         */
        fun insertData(userList:List<UserModel.User>?, database: SQLiteDatabase?): Boolean {

            val sql ="INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            val stmt = database?.compileStatement(sql)
            database?.beginTransaction()
            try {
                userList!!.forEach {
                    stmt?.clearBindings()
                    // The bind positions follow the column order in TableCreate. Null text fields
                    // are stored as empty strings.
                    stmt?.bindString(1,it.code?:"")
                    stmt?.bindString(2,it.name?:"")
                    stmt?.bindString(3,it.password?:"")
                    stmt?.bindString(4,it.salesPersonCode?:"")
                    stmt?.bindString(5,it.email?:"")
                    stmt?.bindString(6,it.phone?:"")
                    stmt?.bindString(7,it.checkMinSellingForUp.toString())
                    stmt?.bindString(8,it.isItemDiscount.toString())
                    stmt?.bindString(9,it.isFreeItem.toString())
                    stmt?.bindString(10,it.mustReturnReasonCode.toString())
                    stmt?.bindDouble(11,it.creditDiscountPercentage)
                    stmt?.bindString(12,it.customerAccNo?:"")
                    stmt?.bindString(13,it.isCurrentStock.toString())
                    stmt?.bindString(14,it.categoryFilter?:"")
                    stmt?.bindString(15,it.usedDeviceId?:"")
                    stmt?.bindString(16,it.role?:"")
                    stmt?.bindString(17,it.checkMinSellingForLP.toString())
                    stmt?.bindString(18,it.visibleActualCost.toString())
                    stmt?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The finally block still runs after this return, so the statement is closed and
                // the transaction committed before the caller receives true.
                return true
            }
            catch (e: Exception){
                e.printStackTrace()
            }
            finally {
                stmt?.close()
                database?.endTransaction()
            }
            // Reached only when the catch handled an exception.
            return false
        }

        /**
         * Deletes every row, because the where clause is null, but keeps the table and its schema,
         * unlike DropTable. A null database throws at the !!.
         */
        fun deleteAllData(database:SQLiteDatabase?) {
            database!!.delete(TABLE_NAME,null,null )
        }
    }
}
