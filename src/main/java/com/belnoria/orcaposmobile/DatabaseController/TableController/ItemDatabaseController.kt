/*
 * Keeps a local SQLite table of sale items in step with ItemModel.Item objects: it creates, drops
 * and rebuilds the table, loads it in bulk, and reads it back whole, filtered or by key. Every SQL
 * string is built from the shared column-name constants. Both CREATE statements and both
 * 23-placeholder inserts depend on the same column order, so a new column must go in the same
 * position in all four. Writers bind values by position, while readers look up columns by name.
 * Schema upgrades go through FullAlterTable, which reads the old rows via readDataForUpgradeTable,
 * copies them into a fresh table inside one transaction, and swaps that table in only when the
 * copy finished.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.ItemModel

/**
 * Holds no instance state; all work is in the companion, so callers go through the class name and
 * pass their own SQLiteDatabase to each call.
 */
class ItemDatabaseController {
    /**
     * Because the companion is named, its members can also be reached as
     * ItemDatabaseController.DatabaseController.
     */
    companion object DatabaseController{
        /**
         * Table name used by every statement here; FullAlterTable renames its work table New_Item
         * to this name.
         */
        private const val TABLE_NAME = "Item"
        /**
         * Column names, listed in the order the CREATE statements declare them; this is also the
         * order of the 23 positional parameters in both inserts, so ItemNo is parameter 1 and
         * ItemDiscGroup is parameter 23.
         */
        private const val COL_ItemNo = "ItemNo"
        private const val COL_Brand = "Brand"
        private const val COL_CountryName = "CountryName"
        /**
         * The Name column holds the model's description field; every reader and writer maps the
         * two to each other.
         */
        private const val COL_Name = "Name"
        private const val COL_PackSize = "PackSize"
        /**
         * SalesUnit is paired with the model's salesUnitOfMeasure field.
         */
        private const val COL_SalesUnit = "SalesUnit"
        private const val COL_SearchDescription = "SearchDescription"
        private const val COL_StockQty = "StockQty"
        private const val COL_UnitPrice = "UnitPrice"
        private const val COL_UnitSize = "UnitSize"
        private const val COL_Vat = "Vat"
        private const val COL_ItemCategory = "ItemCategory"
        private const val COL_ProductGroup = "ProductGroup"
        /**
         * NewItem, AlcoholItem and DiscountBlocked hold boolean fields stored as the text produced
         * by toString, such as 'true' or 'false'.
         */
        private const val COL_NewItem = "NewItem"
        private const val COL_MinimumSellingPrice = "MinimumSellingPrice"
        private const val COL_Name2 = "Name2"
        private const val COL_ActualCost = "ActualCost"
        private const val COL_WebOffer = "WebOffer"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_AlcoholItem = "AlcoholItem"
        private const val COL_DiscountBlocked = "DiscountBlocked"
        private const val COL_ItemDiscGroup = "ItemDiscGroup"

        /**
         * Removes the table together with its rows; with a null database nothing runs, and SQL
         * errors are printed and swallowed, so the caller gets no sign of failure.
         */
        fun DropTable(database: SQLiteDatabase?){
            try{
                val statement ="DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(statement)
            }catch(e : Exception){
                e.printStackTrace()
            }
        }

        /*
            create table
         */
        fun TableCreate(database: SQLiteDatabase?){
            // Errors are printed and not rethrown, so the caller cannot tell whether the table was
            // created.
            try {
                // SQLite gives NVARCHAR columns text affinity and FLOAT columns real affinity; the
                // 50 in NVARCHAR(50) is not enforced, so longer item numbers are still stored.
                val create_table_sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME " +
                        "($COL_ItemNo NVARCHAR(50) PRIMARY KEY ," +
                        "$COL_Brand  NVARCHAR," +
                        "$COL_CountryName  NVARCHAR," +
                        "$COL_Name  NVARCHAR," +
                        "$COL_PackSize  NVARCHAR," +
                        "$COL_SalesUnit  NVARCHAR," +
                        "$COL_SearchDescription  NVARCHAR," +
                        "$COL_StockQty  FLOAT," +
                        "$COL_UnitPrice FLOAT," +
                        "$COL_UnitSize  NVARCHAR," +
                        "$COL_Vat  FLOAT," +
                        "$COL_ItemCategory  NVARCHAR," +
                        "$COL_ProductGroup  NVARCHAR," +
                        "$COL_NewItem  NVARCHAR," +
                        "$COL_MinimumSellingPrice  FLOAT," +
                        "$COL_Name2  NVARCHAR," +
                        "$COL_ActualCost  FLOAT," +
                        "$COL_WebOffer  FLOAT," +
                        "$COL_TimeStamp  NVARCHAR," +
                        "$COL_BridgeNo  NVARCHAR," +
                        "$COL_AlcoholItem  NVARCHAR," +
                        "$COL_DiscountBlocked  NVARCHAR," +
                        "$COL_ItemDiscGroup  NVARCHAR)"
                // IF NOT EXISTS leaves an existing table, and whatever column layout it has,
                // untouched; FullAlterTable is what brings an existing table to this layout.
                database?.execSQL(create_table_sql)
            }catch(e : Exception){
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table in the current layout while keeping its rows: it creates New_Item,
         * copies every row read from the old table into it, then drops the old table and renames
         * New_Item; a null database throws at the !! before any transaction starts.
         */
        fun FullAlterTable(database: SQLiteDatabase?){
            database!!.setForeignKeyConstraintsEnabled(false)
            // Everything from here to endTransaction is one transaction, so if the copy fails the
            // CREATE of New_Item is rolled back along with any rows already inserted.
            database.beginTransaction()
            // This column list must stay identical to the one in TableCreate, because after the
            // rename it becomes the live table.
            val createQuery = "CREATE TABLE IF NOT EXISTS New_Item " +
                    "($COL_ItemNo NVARCHAR(50) PRIMARY KEY ," +
                    "$COL_Brand  NVARCHAR," +
                    "$COL_CountryName  NVARCHAR," +
                    "$COL_Name  NVARCHAR," +
                    "$COL_PackSize  NVARCHAR," +
                    "$COL_SalesUnit  NVARCHAR," +
                    "$COL_SearchDescription  NVARCHAR," +
                    "$COL_StockQty  FLOAT," +
                    "$COL_UnitPrice FLOAT," +
                    "$COL_UnitSize  NVARCHAR," +
                    "$COL_Vat  FLOAT," +
                    "$COL_ItemCategory  NVARCHAR," +
                    "$COL_ProductGroup  NVARCHAR," +
                    "$COL_NewItem  NVARCHAR," +
                    "$COL_MinimumSellingPrice  FLOAT," +
                    "$COL_Name2  NVARCHAR," +
                    "$COL_ActualCost  FLOAT," +
                    "$COL_WebOffer  FLOAT," +
                    "$COL_TimeStamp  NVARCHAR," +
                    "$COL_BridgeNo  NVARCHAR," +
                    "$COL_AlcoholItem  NVARCHAR," +
                    "$COL_DiscountBlocked  NVARCHAR," +
                    "$COL_ItemDiscGroup  NVARCHAR)"
            database.execSQL(createQuery)
            // The read runs on the same connection inside the open transaction, so it sees the old
            // table; if no old table exists the list comes back empty and an empty table is
            // swapped in.
            val List = readDataForUpgradeTable(database)
            // The placeholders are filled by position, in the column order of the CREATE above.
            val insertStatement = database.compileStatement("INSERT INTO New_Item VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            // Set to true only after the whole loop finishes without an exception; the finally
            // uses it to decide whether the swap is committed.
            var copied = false
            try {
                List.forEach {
                    insertStatement?.apply {
                        clearBindings()
                        // Text fields fall back to an empty string when the row or the field is
                        // null, so bindString never receives null.
                        bindString(1, it?.itemNo ?: "")
                        bindString(2, it?.brand ?: "")
                        bindString(3, it?.countryName ?: "")
                        bindString(4, it?.description ?: "")
                        bindString(5, it?.packSize ?: "")
                        bindString(6, it?.salesUnitOfMeasure ?: "")
                        bindString(7, it?.searchDescription ?: "")
                        // Numeric fields are forced with !!, so a null here throws. The catch ends
                        // the loop, and the finally then rolls the upgrade back, leaving the old
                        // table as it was.
                        bindDouble(8, it?.stockQty!!)
                        bindDouble(9, it?.unitPrice!!)
                        bindString(10, it?.unitSize ?: "")
                        bindDouble(11, it?.vat!!)
                        bindString(12, it?.itemCategory ?: "")
                        bindString(13, it?.productGroup ?: "")
                        // When the row itself is null, toString on the null-safe call yields the
                        // text 'null' rather than throwing.
                        bindString(14, it?.newItem.toString())
                        bindDouble(15, it?.minimumSellingPrice!!)
                        bindString(16, it?.name2 ?: "")
                        bindDouble(17, it?.actualCost!!)
                        bindDouble(18, it?.webOffer!!)
                        bindString(19, it?.timeStamp ?: "")
                        bindString(20, it?.bridgeNo ?: "")
                        bindString(21, it?.alcoholItem.toString())
                        bindString(22, it?.discountBlocked.toString())
                        bindString(23, it?.itemDiscGroup ?: "")
                    }
                    insertStatement?.executeInsert()
                }
                copied = true
            }catch (e:Exception){
                e.printStackTrace()
            }
            finally {
                // The statement is released on both the success and the failure path.
                insertStatement?.close()
                if (copied) {
                    // The drop and the rename run inside the same transaction, so they commit
                    // together with the copied rows; without setTransactionSuccessful,
                    // endTransaction rolls all of it back and the old table stays.
                    database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                    database.execSQL("ALTER TABLE New_Item RENAME TO $TABLE_NAME")
                    database.setTransactionSuccessful()
                }
                database.apply {
                    // When copied is false, the rollback happens here, discarding New_Item and its
                    // rows.
                    endTransaction()
                    setForeignKeyConstraintsEnabled(false)
                }
            }
        }

        fun readDataForUpgradeTable(database: SQLiteDatabase?):ArrayList<ItemModel.Item?>{
            val columnsName = ArrayList<String>()
            val getColumnStatement = "PRAGMA table_info($TABLE_NAME)"
            var cursor = database!!.rawQuery(getColumnStatement, null)
            // Build a list of column names
            if (cursor.moveToFirst()) {
                do {
                    val columnIndex = cursor.getColumnIndex("name")
                    val columnName = cursor.getString(columnIndex)
                    columnsName.add(columnName)
                } while (cursor.moveToNext())
            }
            cursor.close()
            val list = ArrayList<ItemModel.Item?>()
            // Errors while reading rows are printed and the rows gathered so far are returned, so
            // a failure part-way through yields a shorter list instead of an exception.
            try{

                val statement ="select * from $TABLE_NAME"
                cursor =database.rawQuery(statement,null)
                if(cursor.moveToFirst()){
                    do{
                        val st = ItemModel.Item()
                        // Names are matched exactly, case included, because contains on the list
                        // compares strings with equals.
                        if(columnsName.contains(COL_ItemNo)){
                            st.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        }
                        if(columnsName.contains(COL_Brand)){
                            st.brand = cursor.getString(cursor.getColumnIndex(COL_Brand))
                        }
                        if(columnsName.contains(COL_CountryName)){
                            st.countryName = cursor.getString(cursor.getColumnIndex(COL_CountryName))
                        }
                        if(columnsName.contains(COL_Name)){
                            st.description = cursor.getString(cursor.getColumnIndex(COL_Name))
                        }
                        if(columnsName.contains(COL_PackSize)){
                            st.packSize = cursor.getString(cursor.getColumnIndex(COL_PackSize))
                        }
                        if(columnsName.contains(COL_SalesUnit)){
                            st.salesUnitOfMeasure = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                        }
                        if(columnsName.contains(COL_SearchDescription)){
                            st.searchDescription = cursor.getString(cursor.getColumnIndex(COL_SearchDescription))
                        }
                        if(columnsName.contains(COL_StockQty)){
                            st.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        }
                        if(columnsName.contains(COL_UnitPrice)){
                            st.unitPrice = cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
                        }
                        if(columnsName.contains(COL_UnitSize)){
                            st.unitSize = cursor.getString(cursor.getColumnIndex(COL_UnitSize))
                        }
                        if(columnsName.contains(COL_Vat)){
                            st.vat = cursor.getDouble(cursor.getColumnIndex(COL_Vat))
                        }
                        if(columnsName.contains(COL_ItemCategory)){
                            st.itemCategory = cursor.getString(cursor.getColumnIndex(COL_ItemCategory))
                        }
                        if(columnsName.contains(COL_ProductGroup)){
                            st.productGroup = cursor.getString(cursor.getColumnIndex(COL_ProductGroup))
                        }
                        if(columnsName.contains(COL_NewItem)){
                            // toBoolean gives true only for the text 'true', ignoring case;
                            // 'false' or any other text gives false.
                            st.newItem = cursor.getString(cursor.getColumnIndex(COL_NewItem)).toBoolean()
                        }
                        if(columnsName.contains(COL_MinimumSellingPrice)){
                            st.minimumSellingPrice = cursor.getDouble(cursor.getColumnIndex(COL_MinimumSellingPrice))
                        }
                        if(columnsName.contains(COL_Name2)){
                            st.name2 = cursor.getString(cursor.getColumnIndex(COL_Name2))
                        }
                        if(columnsName.contains(COL_ActualCost)){
                            st.actualCost = cursor.getDouble(cursor.getColumnIndex(COL_ActualCost))
                        }
                        if(columnsName.contains(COL_WebOffer)){
                            st.webOffer = cursor.getDouble(cursor.getColumnIndex(COL_WebOffer))
                        }
                        if(columnsName.contains(COL_TimeStamp)){
                            st.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        }
                        if(columnsName.contains(COL_BridgeNo)){
                            st.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        }
                        if(columnsName.contains(COL_AlcoholItem)){
                            st.alcoholItem = cursor.getString(cursor.getColumnIndex(COL_AlcoholItem)).toBoolean()
                        }
                        if(columnsName.contains(COL_DiscountBlocked)){
                            st.discountBlocked = cursor.getString(cursor.getColumnIndex(COL_DiscountBlocked)).toBoolean()
                        }
                        if(columnsName.contains(COL_ItemDiscGroup)){
                            st.itemDiscGroup = cursor.getString(cursor.getColumnIndex(
                                COL_ItemDiscGroup))
                        }
                        list.add(st)
                    }while(cursor.moveToNext())
                }
                cursor.close()
            }catch (e :Exception){
                e.printStackTrace()
            }
            return list
        }


        /*
            read data from database
         */
        fun readData(database:SQLiteDatabase?):ArrayList<ItemModel.Item?>{
            // Reads every row and all 23 columns without checking that they exist, unlike
            // readDataForUpgradeTable. A null database throws inside the try, so it is caught and
            // an empty list is returned.
            val list = ArrayList<ItemModel.Item?>()
            var cursor: Cursor? = null
            try{

                val statement ="select * from $TABLE_NAME"
                cursor = database!!.rawQuery(statement,null)
                if(cursor.moveToFirst()){
                    do{
                        val st = ItemModel.Item()
                        st.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        st.brand = cursor.getString(cursor.getColumnIndex(COL_Brand))
                        st.countryName = cursor.getString(cursor.getColumnIndex(COL_CountryName))
                        st.description = cursor.getString(cursor.getColumnIndex(COL_Name))
                        st.packSize = cursor.getString(cursor.getColumnIndex(COL_PackSize))
                        st.salesUnitOfMeasure = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                        st.searchDescription = cursor.getString(cursor.getColumnIndex(COL_SearchDescription))
                        st.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        st.unitPrice = cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
                        st.unitSize = cursor.getString(cursor.getColumnIndex(COL_UnitSize))
                        st.vat = cursor.getDouble(cursor.getColumnIndex(COL_Vat))
                        st.itemCategory = cursor.getString(cursor.getColumnIndex(COL_ItemCategory))
                        st.productGroup = cursor.getString(cursor.getColumnIndex(COL_ProductGroup))
                        st.newItem = cursor.getString(cursor.getColumnIndex(COL_NewItem)).toBoolean()
                        st.minimumSellingPrice = cursor.getDouble(cursor.getColumnIndex(COL_MinimumSellingPrice))
                        st.name2 = cursor.getString(cursor.getColumnIndex(COL_Name2))
                        st.actualCost = cursor.getDouble(cursor.getColumnIndex(COL_ActualCost))
                        st.webOffer = cursor.getDouble(cursor.getColumnIndex(COL_WebOffer))
                        st.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        st.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        st.alcoholItem = cursor.getString(cursor.getColumnIndex(COL_AlcoholItem)).toBoolean()
                        st.discountBlocked = cursor.getString(cursor.getColumnIndex(COL_DiscountBlocked)).toBoolean()
                        st.itemDiscGroup = cursor.getString(cursor.getColumnIndex(
                            COL_ItemDiscGroup))
                        list.add(st)
                    }while(cursor.moveToNext())
                }
                cursor.close()
            }catch (e :Exception){
                e.printStackTrace()
            }
            finally {
                // Closes the cursor when an exception skipped the close inside the try.
                cursor?.close()
            }
            return list
        }


        fun readNewItemData(database:SQLiteDatabase?):ArrayList<ItemModel.Item?>{
            // Uses the same mapping as readData, limited to rows whose NewItem text is exactly
            // 'true', the form toString writes for a true flag.
            val list = ArrayList<ItemModel.Item?>()
            var cursor: Cursor? = null
            try{
                // SQLite compares text here case-sensitively, so a stored 'TRUE' would not match
                // even though toBoolean would read it as true.
                val statement ="select * from $TABLE_NAME where $COL_NewItem='true'"
                cursor = database!!.rawQuery(statement,null)
                if(cursor.moveToFirst()){
                    do{
                        val st = ItemModel.Item()
                        st.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        st.brand = cursor.getString(cursor.getColumnIndex(COL_Brand))
                        st.countryName = cursor.getString(cursor.getColumnIndex(COL_CountryName))
                        st.description = cursor.getString(cursor.getColumnIndex(COL_Name))
                        st.packSize = cursor.getString(cursor.getColumnIndex(COL_PackSize))
                        st.salesUnitOfMeasure = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                        st.searchDescription = cursor.getString(cursor.getColumnIndex(COL_SearchDescription))
                        st.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        st.unitPrice = cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
                        st.unitSize = cursor.getString(cursor.getColumnIndex(COL_UnitSize))
                        st.vat = cursor.getDouble(cursor.getColumnIndex(COL_Vat))
                        st.itemCategory = cursor.getString(cursor.getColumnIndex(COL_ItemCategory))
                        st.productGroup = cursor.getString(cursor.getColumnIndex(COL_ProductGroup))
                        st.newItem = cursor.getString(cursor.getColumnIndex(COL_NewItem)).toBoolean()
                        st.minimumSellingPrice = cursor.getDouble(cursor.getColumnIndex(COL_MinimumSellingPrice))
                        st.name2 = cursor.getString(cursor.getColumnIndex(COL_Name2))
                        st.actualCost = cursor.getDouble(cursor.getColumnIndex(COL_ActualCost))
                        st.webOffer = cursor.getDouble(cursor.getColumnIndex(COL_WebOffer))
                        st.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        st.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        st.alcoholItem = cursor.getString(cursor.getColumnIndex(COL_AlcoholItem)).toBoolean()
                        st.discountBlocked = cursor.getString(cursor.getColumnIndex(COL_DiscountBlocked)).toBoolean()
                        st.itemDiscGroup = cursor.getString(cursor.getColumnIndex(
                            COL_ItemDiscGroup))
                        list.add(st)
                    }while(cursor.moveToNext())
                }
                cursor.close()
            }catch (e :Exception){
                e.printStackTrace()
            }
            finally {
                cursor?.close()
            }
            return list
        }




        /*
            Insert data
         */
        fun insertData(items: List<ItemModel.Item?>?,database:SQLiteDatabase?):Boolean{
            // Replaces the whole table with the given items; the delete and the inserts share one
            // transaction, so either all the new rows are committed or the old rows remain.
            val insertStatement ="INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // With a null database, the statement and every ?. call below are skipped, and the
            // method still returns true for a non-null list.
            val statement = database?.compileStatement(insertStatement)
            database?.beginTransaction()
            try{
                // The delete runs after beginTransaction, so a failed insert later brings these
                // rows back on rollback.
                database?.delete(TABLE_NAME,null,null)
                // A null list throws here; the exception is caught and reported as false.
                items!!.forEach {
                    statement?.apply {
                        clearBindings()
                        // Every text and number field is forced with !!, so one null item or null
                        // field aborts the whole load and setTransactionSuccessful is never
                        // reached. For example, with 100 items where the 40th has no brand, the
                        // call returns false and the table keeps its old rows.
                        bindString(1, it?.itemNo!!)
                        bindString(2, it.brand!!)
                        bindString(3, it.countryName!!)
                        bindString(4, it.description!!)
                        bindString(5, it.packSize!!)
                        bindString(6, it.salesUnitOfMeasure!!)
                        bindString(7, it.searchDescription!!)
                        bindDouble(8, it.stockQty!!)
                        bindDouble(9, it.unitPrice!!)
                        bindString(10, it.unitSize!!)
                        bindDouble(11, it.vat!!)
                        bindString(12, it.itemCategory!!)
                        bindString(13, it.productGroup!!)
                        bindString(14, it.newItem.toString())
                        bindDouble(15, it.minimumSellingPrice!!)
                        bindString(16, it.name2!!)
                        bindDouble(17, it.actualCost!!)
                        bindDouble(18, it.webOffer!!)
                        bindString(19, it.timeStamp!!)
                        bindString(20, it.bridgeNo!!)
                        bindString(21, it.alcoholItem.toString())
                        bindString(22, it.discountBlocked.toString())
                        bindString(23, it.itemDiscGroup!!)
                    }
                    // A repeated ItemNo in the list violates the primary key and throws here,
                    // leading to the same false result and rollback.
                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
            }catch (e : Exception) {
                e.printStackTrace()
                // Returning from the catch still runs the finally, which closes the statement and
                // ends the transaction without marking it successful.
                return false
            }
            finally {
                statement?.close()
                database?.endTransaction()
            }
            return true
        }
        /**
         * Deletes every row but keeps the table and its layout; this opens no transaction of its
         * own, and a null database throws.
         */
        fun deleteAllData(database: SQLiteDatabase?){
            database!!.delete(TABLE_NAME,null,null)
        }


        /*
            select 1 row by itemNo
         */fun getItem(itemNo:String,database:SQLiteDatabase?): ItemModel.Item {
            // The lookup is by primary key, so at most one row matches, and the ? binding passes
            // itemNo as a value, not as SQL text.
            val statement ="select * from $TABLE_NAME where $COL_ItemNo=? "
            // Returned as is when no row matches, so a miss gives an object with no fields read
            // from the table instead of null.
            val st = ItemModel.Item()
            val cursor = database!!.rawQuery(statement,arrayOf(itemNo))
            if(cursor.moveToFirst()){
                do{
                    st.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    st.brand = cursor.getString(cursor.getColumnIndex(COL_Brand))
                    st.countryName = cursor.getString(cursor.getColumnIndex(COL_CountryName))
                    st.description = cursor.getString(cursor.getColumnIndex(COL_Name))
                    st.packSize = cursor.getString(cursor.getColumnIndex(COL_PackSize))
                    st.salesUnitOfMeasure = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                    st.searchDescription = cursor.getString(cursor.getColumnIndex(COL_SearchDescription))
                    st.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                    st.unitPrice = cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
                    st.unitSize = cursor.getString(cursor.getColumnIndex(COL_UnitSize))
                    st.vat = cursor.getDouble(cursor.getColumnIndex(COL_Vat))
                    st.itemCategory = cursor.getString(cursor.getColumnIndex(COL_ItemCategory))
                    st.productGroup = cursor.getString(cursor.getColumnIndex(COL_ProductGroup))
                    st.newItem = cursor.getString(cursor.getColumnIndex(COL_NewItem)).toBoolean()
                    st.minimumSellingPrice = cursor.getDouble(cursor.getColumnIndex(COL_MinimumSellingPrice))
                    st.name2 = cursor.getString(cursor.getColumnIndex(COL_Name2))
                    st.actualCost = cursor.getDouble(cursor.getColumnIndex(COL_ActualCost))
                    st.webOffer = cursor.getDouble(cursor.getColumnIndex(COL_WebOffer))
                    st.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    st.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                    st.alcoholItem = cursor.getString(cursor.getColumnIndex(COL_AlcoholItem)).toBoolean()
                    st.discountBlocked = cursor.getString(cursor.getColumnIndex(COL_DiscountBlocked)).toBoolean()
                    st.itemDiscGroup = cursor.getString(cursor.getColumnIndex(
                        COL_ItemDiscGroup))
                }while(cursor.moveToNext())
            }
            cursor.close()
            return st
        }

        /**
         * Reports whether at least one item has a non-empty product group. NULL groups are not
         * counted, because NULL <> '' is not true in SQL; with groups 'A', '' and NULL the count
         * is 1 and the result is true.
         */
        fun availableProductCode(database:SQLiteDatabase?):Boolean{
            var size = 0
            val statement ="select count(*) as size from $TABLE_NAME where $COL_ProductGroup <> '' "
            val cursor = database!!.rawQuery(statement,null)
            if(cursor.moveToFirst()){
                do{
                    // count(*) yields exactly one row, so this loop runs once.
                    size = cursor.getInt(0)
                }while(cursor.moveToNext())
            }
            cursor.close()
            return (size>0)
        }

        /**
         * Removes every row whose BridgeNo equals the argument, and that can be several rows,
         * since BridgeNo is not a key. A null argument becomes the text 'null' through toString,
         * so only rows storing that text are removed.
         */
        fun deleteItem(bridgeNo:String?,database: SQLiteDatabase?){
            database!!.delete(TABLE_NAME,"$COL_BridgeNo=?",arrayOf(bridgeNo.toString()))
        }
    }
}
