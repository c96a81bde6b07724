/*
 * Keeps a SQLite table of item units, keyed by item number plus unit, whose item number refers to
 * the Item table. Every method sits in the companion object and gets the database as a parameter,
 * so no state is kept between calls. TableCreate builds the table. FullAlterTable rebuilds it: it
 * reads the current rows through readDataForUpgradeTable, copies them into a new table, drops the
 * old one and renames the new one. readData and insertData convert between table rows and
 * ItemUnitModel.ItemUnit objects, and deleteAllData empties the table.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.ItemUnitModel

class BufferItemUnitDatabaseController {

    companion object DatabaseController {

        private const val TABLE_NAME = "Buffer_ItemUnit"

        private const val COL_ItemNo = "ItemNo"

        private const val COL_Unit = "Unit"

        private const val COL_QtyPerUnit = "QtyPerUnit"

        private const val COL_Color = "Color"

        private const val COL_TimeStamp = "TimeStamp"

        private const val COL_BridgeNo = "BridgeNo"

        /**
         * create table
         * @param database this is SQLiteDatabase
         * */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // The composite primary key rejects a second row with the same ItemNo and Unit
                // pair. The column order here must match the six positional placeholders used by
                // the inserts below.
                val tableCreate = ("CREATE TABLE IF NOT EXISTS ${TABLE_NAME} ("
                        + "$COL_ItemNo NVARCHAR(50) NOT NULL,"
                        + "$COL_Unit  NVARCHAR(50) NOT NULL,"
                        + "$COL_QtyPerUnit  FLOAT,"
                        + "$COL_Color  FLOAT,"
                        + "$COL_TimeStamp  NVARCHAR,"
                        + "$COL_BridgeNo  NVARCHAR,constraint keys primary key($COL_ItemNo,$COL_Unit ),FOREIGN KEY($COL_ItemNo) REFERENCES Item(ItemNo)"
                        + ")")

                // A null database is silently ignored, and SQL errors are printed rather than
                // rethrown.
                if (database != null) {
                    database.execSQL(tableCreate)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        /**
         * full alter table
         * @param database this is SQLiteDatabase
         * */
        fun FullAlterTable(database: SQLiteDatabase?){
            // Foreign key enforcement is switched off before the transaction begins, because
            // Android does not allow this setting to change inside a transaction. With it off,
            // dropping and recreating the table does not trip the Item reference.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()

            // The rows are built in a differently named table first, so the old table stays
            // readable while it is being copied.
            val newTableName = "New_$TABLE_NAME"

            val tableCreate = ("CREATE TABLE IF NOT EXISTS $newTableName ("
                    + "$COL_ItemNo NVARCHAR(50) NOT NULL,"
                    + "$COL_Unit  NVARCHAR(50) NOT NULL,"
                    + "$COL_QtyPerUnit  FLOAT,"
                    + "$COL_Color  FLOAT,"
                    + "$COL_TimeStamp  NVARCHAR,"
                    + "$COL_BridgeNo  NVARCHAR,constraint keys primary key($COL_ItemNo,$COL_Unit ),FOREIGN KEY($COL_ItemNo) REFERENCES Item(ItemNo)"
                    + ")")

            database.execSQL(tableCreate)



            // The old rows are read within the same transaction, before the old table is dropped.
            val itemUnitDataList = readDataForUpgradeTable(database)

            val insertQuery = "INSERT INTO $newTableName VALUES(?,?,?,?,?,?)"

            val statement = database.compileStatement(insertQuery)

            try {
                for (itemUnitData in itemUnitDataList) {
                    // Clearing the bindings keeps the values of the previous row from carrying
                    // over to this one.
                    statement?.clearBindings()

                    // A null string field is stored as an empty string, so a null timeStamp
                    // becomes "".
                    statement?.bindString(1, itemUnitData.itemNo ?: "")
                    statement?.bindString(2, itemUnitData.unit ?: "")
                    statement?.bindDouble(3, itemUnitData.qtyPerUnit!!)
                    statement?.bindDouble(4, itemUnitData.color!!)
                    statement?.bindString(5, itemUnitData.timeStamp ?: "")
                    statement?.bindString(6, itemUnitData.bridgeNo ?: "")
                    statement?.executeInsert()
                }
            }catch (e: Exception){
                e.printStackTrace()
            }finally {
                statement?.close()

                // Dropping the old table and renaming the new one to TABLE_NAME keeps every other
                // method working against the same name.
                val dropTableQuery = "DROP TABLE IF EXISTS ${TABLE_NAME} "
                database.execSQL(dropTableQuery)

                val oldTable = "ALTER TABLE $newTableName RENAME TO $TABLE_NAME"

                database.execSQL(oldTable)

                // The transaction commits only when endTransaction runs after it has been marked
                // successful.
                database.setTransactionSuccessful()

                database.endTransaction()

                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * drop table
         * @param database this is SQLiteDatabase
         * */
        fun DropTable(database: SQLiteDatabase?){
            try {
                // Dropping removes the table and all its rows, so TableCreate must run again
                // before the other methods can use the table.
                val query = "DROP TABLE IF EXISTS ${TABLE_NAME} "

                if (database != null) {
                    database.execSQL(query)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        /**
         * read data for upgrade table
         * @param database this is SQLiteDatabase
         * */
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<ItemUnitModel.ItemUnit> {

            val columnNameList = arrayListOf<String>()

            val newTableQuery = "PRAGMA table_info($TABLE_NAME)"

            val columnInfoCursor = database!!.rawQuery(newTableQuery, null)

            if (columnInfoCursor.moveToFirst()) {
                do {
                    val columnName = columnInfoCursor.getString(columnInfoCursor.getColumnIndex("name"))

                    columnNameList.add(columnName)

                } while (columnInfoCursor.moveToNext())
            }

            columnInfoCursor.close()

            val itemUnitList = arrayListOf<ItemUnitModel.ItemUnit>()
            val query = "select * from $TABLE_NAME"
            val cursor: Cursor = database.rawQuery(query, null)
            if (cursor.moveToFirst()) {
                do {

                    val itemUnit = ItemUnitModel.ItemUnit()

                    // Each field is read only when its column exists in the current schema. For
                    // example, a table created without Color leaves itemUnit.color unset instead
                    // of failing the lookup.
                    if(columnNameList.contains(COL_ItemNo)){
                        itemUnit.itemNo= cursor.getString(cursor.getColumnIndex(COL_ItemNo))}

                    if(columnNameList.contains(COL_Unit)){
                        itemUnit.unit= cursor.getString(cursor.getColumnIndex(COL_Unit))}

                    if(columnNameList.contains(COL_QtyPerUnit)){
                        itemUnit.qtyPerUnit= cursor.getDouble(cursor.getColumnIndex(COL_QtyPerUnit))}

                    if(columnNameList.contains(COL_Color)){
                        itemUnit.color= cursor.getDouble(cursor.getColumnIndex(COL_Color))}

                    if(columnNameList.contains(COL_TimeStamp)){
                        itemUnit.timeStamp= cursor.getString(cursor.getColumnIndex(COL_TimeStamp))}

                    if(columnNameList.contains(COL_BridgeNo)){
                        itemUnit.bridgeNo= cursor.getString(cursor.getColumnIndex(COL_BridgeNo))}

                    itemUnitList.add(itemUnit)
                } while (cursor.moveToNext())
            }
            cursor.close()

            return itemUnitList
        }

        /**
         * read data
         * @param database this is SQLiteDatabase
         * @return <ItemUnitModel>
         * */
        fun readData(database: SQLiteDatabase?): ArrayList<ItemUnitModel.ItemUnit> {
            val itemUnitList = arrayListOf<ItemUnitModel.ItemUnit>()
            val query = "select * from $TABLE_NAME"
            // Unlike readDataForUpgradeTable, this expects all six columns to exist. An empty
            // table returns an empty list.
            val cursor: Cursor = database!!.rawQuery(query, null)
            if (cursor.moveToFirst()) {
                do {

                    val itemUnit = ItemUnitModel.ItemUnit()
                    itemUnit.itemNo= cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    itemUnit.unit= cursor.getString(cursor.getColumnIndex(COL_Unit))
                    // Reading a NULL column with getDouble on an Android cursor gives 0.0, so a
                    // missing quantity comes back as 0.0 and not as null.
                    itemUnit.qtyPerUnit= cursor.getDouble(cursor.getColumnIndex(COL_QtyPerUnit))
                    itemUnit.color= cursor.getDouble(cursor.getColumnIndex(COL_Color))
                    itemUnit.timeStamp= cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    itemUnit.bridgeNo= cursor.getString(cursor.getColumnIndex(COL_BridgeNo))

                    itemUnitList.add(itemUnit)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return itemUnitList
        }

        /**
         * insert data to table
         * @param database this is SQLiteDatabase
         * */
        fun insertData(itemUnitList: List<ItemUnitModel.ItemUnit>?, database: SQLiteDatabase?): Boolean {
            val insertQuery = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?)"

            val statement = if(database != null){
                database.compileStatement(insertQuery)
            }
            else{
                null
            }

            if (database != null) {
                // All rows are inserted in one transaction, so a failure on any row rolls back the
                // whole batch.
                database.beginTransaction()
            }
            try {
                var index = 0
                // A null list throws here. The catch handles it, and the method returns false.
                for(itemUnit in itemUnitList!!){
                    index++

                    println("${index} : ${itemUnit.itemNo}")

                    statement?.clearBindings()

                    statement?.bindString(1,itemUnit.itemNo ?: "")
                    statement?.bindString(2,itemUnit.unit ?: "")
                    // A null qtyPerUnit or color throws at this point. The batch then rolls back
                    // and the method returns false.
                    statement?.bindDouble(3,itemUnit.qtyPerUnit!!)
                    statement?.bindDouble(4,itemUnit.color!!)
                    statement?.bindString(5,itemUnit.timeStamp ?: "")
                    statement?.bindString(6,itemUnit.bridgeNo ?: "")
                    statement?.executeInsert()
                }

                // The transaction is marked successful only after every row has been inserted. The
                // finally block still runs before the true result reaches the caller.
                database?.setTransactionSuccessful()
                return true
            }catch (e: Exception){
                e.printStackTrace()
            }finally {
                statement?.close()

                database?.endTransaction()
            }

            // The method reaches this point only when an exception was caught, in which case the
            // transaction was never marked successful.
            return false
        }

        /**
         * delete all data in table
         * @param database this is SQLiteDatabase
         * */
        fun deleteAllData(database: SQLiteDatabase?) {
            // A null where clause deletes every row but keeps the table, unlike DropTable.
            database!!.delete(TABLE_NAME, null, null)
        }
    }

}
