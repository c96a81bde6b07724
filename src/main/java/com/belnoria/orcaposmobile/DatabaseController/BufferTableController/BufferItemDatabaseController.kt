/*
 * Stores product items in a local SQLite table named Buffer_Item and reads them back as
 * ItemModel.Item objects, with all SQL kept in one companion object. TableCreate and DropTable set
 * up or remove the table, insertData writes a batch in one transaction, and readData and
 * deleteAllData read or clear it. FullAlterTable brings an existing table up to the current
 * 23-column layout: it builds a staging table, fills it from readDataForUpgradeTable, and swaps it
 * in only if every row copied. The column constants are shared by every method, so the CREATE
 * column order, the 23 positional placeholders and the bind indices must all agree.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.belnoria.orcaposmobile.Models.ItemModel

/**
 * Holds only a companion object, so callers use these methods on the class name without creating
 * an instance.
 */
class BufferItemDatabaseController {

    /**
     * Named companion object; its private constants are the single source of the table and column
     * names used in every statement below.
     */
    companion object DatabaseController {

        /**
         * Live table name; FullAlterTable uses New_Buffer_Item as a staging name and renames it to
         * this value.
         */
        private val TABLE_NAME = "Buffer_Item"
        /**
         * ItemNo is the primary key, so each value may appear only once in the table.
         */
        private val COL_ItemNo = "ItemNo"
        private val COL_Brand = "Brand"
        private val COL_CountryName = "CountryName"
        private val COL_Name = "Name"
        private val COL_PackSize = "PackSize"
        private val COL_SalesUnit = "SalesUnit"
        private val COL_SearchDescription = "SearchDescription"
        private val COL_StockQty = "StockQty"
        private val COL_UnitPrice = "UnitPrice"
        private val COL_UnitSize = "UnitSize"
        private val COL_Vat = "Vat"
        private val COL_ItemCategory = "ItemCategory"
        private val COL_ProductGroup = "ProductGroup"
        private val COL_NewItem = "NewItem"
        private val COL_MinimumSellingPrice = "MinimumSellingPrice"
        private val COL_Name2 = "Name2"
        private val COL_ActualCost = "ActualCost"
        private val COL_WebOffer = "WebOffer"
        private val COL_TimeStamp = "TimeStamp"
        private val COL_BridgeNo = "BridgeNo"
        private val COL_AlcoholItem = "AlcoholItem"
        private val COL_DiscountBlocked = "DiscountBlocked"
        private val COL_ItemDiscGroup = "ItemDiscGroup"

        /**
         * A null database skips the statement through the safe call, and SQL errors are printed,
         * not thrown, so the caller cannot tell whether the drop ran.
         */
        fun DropTable(database : SQLiteDatabase?) {
            try {
                val sQuery = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(sQuery)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Because of IF NOT EXISTS, calling this on a table built with an older layout changes
         * nothing; only FullAlterTable adds the missing columns to existing data.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // NewItem, AlcoholItem and DiscountBlocked are NVARCHAR, so booleans are stored as
                // the text written by toString and parsed back when read.
                val sQuery = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "$COL_ItemNo NVARCHAR(50) PRIMARY KEY ," +
                        COL_Brand + "  NVARCHAR," +
                        COL_CountryName + "  NVARCHAR," +
                        COL_Name + "  NVARCHAR," +
                        COL_PackSize + "  NVARCHAR," +
                        COL_SalesUnit + "  NVARCHAR," +
                        COL_SearchDescription + "  NVARCHAR," +
                        COL_StockQty + "  FLOAT," +
                        COL_UnitPrice + " FLOAT," +
                        COL_UnitSize + "  NVARCHAR," +
                        COL_Vat + "  FLOAT," +
                        COL_ItemCategory + "  NVARCHAR," +
                        COL_ProductGroup + "  NVARCHAR," +
                        COL_NewItem + "  NVARCHAR," +
                        COL_MinimumSellingPrice + "  FLOAT," +
                        COL_Name2 + "  NVARCHAR," +
                        COL_ActualCost + "  FLOAT," +
                        COL_WebOffer + "  FLOAT," +
                        COL_TimeStamp + "  NVARCHAR," +
                        COL_BridgeNo + "  NVARCHAR," +
                        COL_AlcoholItem + "  NVARCHAR," +
                        COL_DiscountBlocked + "  NVARCHAR," +
                        COL_ItemDiscGroup + "  NVARCHAR)"
                database?.execSQL(sQuery)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema, copying over the existing rows
        fun FullAlterTable(_db: SQLiteDatabase?) {
            // Exceptions and other Throwables are kept apart: an Exception is printed and
            // swallowed, while any other Throwable is rethrown after the transaction is closed.
            var err: Throwable? = null
            var ex: Exception? = null
            // Foreign keys are switched off before beginTransaction because Android does not allow
            // changing this setting while a transaction is open; a null database throws
            // NullPointerException here, before any transaction exists.
            _db!!.setForeignKeyConstraintsEnabled(false)
            _db.beginTransaction()
            // The staging table must match TableCreate exactly, since after the rename it becomes
            // the live table; adding a column means editing both schemas, both placeholder
            // strings, both bind lists and both readers.
            val sQuery = ("CREATE TABLE IF NOT EXISTS New_Buffer_Item ("
                    + "$COL_ItemNo NVARCHAR(50) PRIMARY KEY ,"
                    + "$COL_Brand  NVARCHAR,"
                    + "$COL_CountryName  NVARCHAR,"
                    + "$COL_Name  NVARCHAR,"
                    + "$COL_PackSize  NVARCHAR,"
                    + "$COL_SalesUnit  NVARCHAR,"
                    + "$COL_SearchDescription  NVARCHAR,"
                    + "$COL_StockQty  FLOAT,"
                    + "$COL_UnitPrice FLOAT,"
                    + "$COL_UnitSize  NVARCHAR,"
                    + "$COL_Vat  FLOAT,"
                    + "$COL_ItemCategory  NVARCHAR,"
                    + "$COL_ProductGroup  NVARCHAR,"
                    + "$COL_NewItem  NVARCHAR,"
                    + "$COL_MinimumSellingPrice  FLOAT,"
                    + "$COL_Name2  NVARCHAR,"
                    + "$COL_ActualCost  FLOAT,"
                    + "$COL_WebOffer  FLOAT,"
                    + "$COL_TimeStamp  NVARCHAR,"
                    + "$COL_BridgeNo  NVARCHAR,"
                    + "$COL_AlcoholItem  NVARCHAR,"
                    + "$COL_DiscountBlocked  NVARCHAR,"
                    + "$COL_ItemDiscGroup  NVARCHAR)")
            // If the staging table already exists, IF NOT EXISTS keeps it and its rows, and the
            // copied rows are added to them.
            _db.execSQL(sQuery)

            // The old rows are read into memory before any insert, so the whole table is held as a
            // list during the copy.
            val item = readDataForUpgradeTable(_db)
            // The INSERT has no column list, so the 23 placeholders fill columns in CREATE order:
            // index 1 is ItemNo and index 23 is ItemDiscGroup.
            val sqLiteStatement: SQLiteStatement? = _db.compileStatement("INSERT INTO New_Buffer_Item VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            try {
                for (i in item.indices) {
                    // One compiled statement is reused for every row, and its bindings are cleared
                    // first so no value carries over from the row before.
                    sqLiteStatement?.clearBindings()
                    // A null ItemNo becomes an empty string; two such rows collide on the primary
                    // key, which ends the copy and rolls back the swap.
                    sqLiteStatement?.bindString(1, item[i].itemNo ?: "")
                    sqLiteStatement?.bindString(2, item[i].brand ?: "")
                    sqLiteStatement?.bindString(3, item[i].countryName ?: "")
                    sqLiteStatement?.bindString(4, item[i].description ?: "")
                    sqLiteStatement?.bindString(5, item[i].packSize ?: "")
                    sqLiteStatement?.bindString(6, item[i].salesUnitOfMeasure ?: "")
                    sqLiteStatement?.bindString(7, item[i].searchDescription ?: "")
                    // Columns the old table lacked are left at the Item defaults by the reader and
                    // are written here with those defaults, or as empty strings for null text
                    // fields.
                    sqLiteStatement?.bindDouble(8, item[i].stockQty)
                    sqLiteStatement?.bindDouble(9, item[i].unitPrice)
                    sqLiteStatement?.bindString(10, item[i].unitSize ?: "")
                    sqLiteStatement?.bindDouble(11, item[i].vat)
                    sqLiteStatement?.bindString(12, item[i].itemCategory ?: "")
                    sqLiteStatement?.bindString(13, item[i].productGroup ?: "")
                    // The Boolean becomes "true" or "false", which the readers turn back into a
                    // Boolean with parseBoolean.
                    sqLiteStatement?.bindString(14, (item[i].newItem).toString())
                    sqLiteStatement?.bindDouble(15, item[i].minimumSellingPrice)
                    sqLiteStatement?.bindString(16, item[i].name2 ?: "")
                    sqLiteStatement?.bindDouble(17, item[i].actualCost)
                    sqLiteStatement?.bindDouble(18, item[i].webOffer)
                    sqLiteStatement?.bindString(19, item[i].timeStamp ?: "")
                    sqLiteStatement?.bindString(20, item[i].bridgeNo ?: "")
                    sqLiteStatement?.bindString(21, (item[i].alcoholItem).toString())
                    sqLiteStatement?.bindString(22, (item[i].discountBlocked).toString())
                    sqLiteStatement?.bindString(23, item[i].itemDiscGroup ?: "")
                    sqLiteStatement?.executeInsert()
                }
            } catch (e: Exception) {
                // An Exception ends the copy loop and is printed. The swap below is then skipped,
                // so the transaction rolls back and the old table keeps all of its rows.
                ex = e
            } catch (err1: Throwable) {
                err = err1
            }
            // Only the Exception case is printed here; a Throwable is reported by rethrowing it at
            // the end.
            if (err == null && ex != null) {
                ex.printStackTrace()
            }
            // The statement is closed on every path, before the transaction ends.
            sqLiteStatement?.close()
            // The drop and the rename run inside the same transaction, so they are committed
            // together or not at all, and the old table is never dropped unless the copy finished.
            if (err == null && ex == null) {
                _db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                _db.execSQL("ALTER TABLE New_Buffer_Item RENAME TO $TABLE_NAME")
                _db.setTransactionSuccessful()
            }
            // endTransaction commits only when setTransactionSuccessful was reached; otherwise the
            // staging table, the drop and the rename are all undone.
            _db.endTransaction()
            _db.setForeignKeyConstraintsEnabled(false)
            // A non-Exception Throwable is rethrown only after the transaction is closed, so the
            // database is not left with an open transaction.
            if (err != null) {
                throw err
            }
        }

        // Reads the old table, taking only the columns that exist in it
        fun readDataForUpgradeTable(database: SQLiteDatabase?): java.util.ArrayList<ItemModel.Item> {
            // Holds the names of the columns the table actually has, gathered before any row is
            // read.
            val arr_list_column_names = java.util.ArrayList<String>()
            val sQuery = "PRAGMA table_info($TABLE_NAME)"
            val cursor: Cursor? = database!!.rawQuery(sQuery, null)
            // A null database or cursor throws NullPointerException here, before the row read and
            // outside its try block.
            if (cursor!!.moveToFirst()) {
                do {
                    arr_list_column_names.add(cursor.getString(cursor.getColumnIndex("name")))

                } while (cursor.moveToNext())
            }
            cursor.close()
            val arr_list_item = java.util.ArrayList<ItemModel.Item>()
            try {
                // If Buffer_Item does not exist, this query throws and the catch returns an empty
                // list, so FullAlterTable then installs an empty table with the current layout.
                val rawQuery: Cursor? = database.rawQuery("select * from $TABLE_NAME", null)
                if (rawQuery!!.moveToFirst()) {
                    do {
                        val item = ItemModel.Item()
                        // Each column is read only if the old table has it, so getColumnIndex is
                        // never asked for an absent name; fields of absent columns keep the
                        // defaults of a new Item.
                        if (arr_list_column_names.contains(COL_ItemNo)) {
                            item.itemNo = rawQuery.getString(rawQuery.getColumnIndex(COL_ItemNo))
                        }
                        if (arr_list_column_names.contains(COL_Brand)) {
                            item.brand = rawQuery.getString(rawQuery.getColumnIndex(COL_Brand))
                        }
                        if (arr_list_column_names.contains(COL_CountryName)) {
                            item.countryName = rawQuery.getString(rawQuery.getColumnIndex(COL_CountryName))
                        }
                        if (arr_list_column_names.contains(COL_Name)) {
                            item.description = rawQuery.getString(rawQuery.getColumnIndex(COL_Name))
                        }
                        if (arr_list_column_names.contains(COL_PackSize)) {
                            item.packSize = rawQuery.getString(rawQuery.getColumnIndex(COL_PackSize))
                        }
                        if (arr_list_column_names.contains(COL_SalesUnit)) {
                            item.salesUnitOfMeasure = rawQuery.getString(rawQuery.getColumnIndex(COL_SalesUnit))
                        }
                        if (arr_list_column_names.contains(COL_SearchDescription)) {
                            item.searchDescription = rawQuery.getString(rawQuery.getColumnIndex(COL_SearchDescription))
                        }
                        if (arr_list_column_names.contains(COL_StockQty)) {
                            item.stockQty = rawQuery.getDouble(rawQuery.getColumnIndex(COL_StockQty))
                        }
                        if (arr_list_column_names.contains(COL_UnitPrice)) {
                            item.unitPrice = rawQuery.getDouble(rawQuery.getColumnIndex(COL_UnitPrice))
                        }
                        if (arr_list_column_names.contains(COL_UnitSize)) {
                            item.unitSize = rawQuery.getString(rawQuery.getColumnIndex(COL_UnitSize))
                        }
                        if (arr_list_column_names.contains(COL_Vat)) {
                            item.vat = rawQuery.getDouble(rawQuery.getColumnIndex(COL_Vat))
                        }
                        if (arr_list_column_names.contains(COL_ItemCategory)) {
                            item.itemCategory = rawQuery.getString(rawQuery.getColumnIndex(COL_ItemCategory))
                        }
                        if (arr_list_column_names.contains(COL_ProductGroup)) {
                            item.productGroup = rawQuery.getString(rawQuery.getColumnIndex(COL_ProductGroup))
                        }
                        if (arr_list_column_names.contains(COL_NewItem)) {
                            // parseBoolean returns true only for "true" in any letter case, so a
                            // stored "1" or a null value both read as false.
                            item.newItem = java.lang.Boolean.parseBoolean(rawQuery.getString(rawQuery.getColumnIndex(COL_NewItem)))
                        }
                        if (arr_list_column_names.contains(COL_MinimumSellingPrice)) {
                            item.minimumSellingPrice = rawQuery.getDouble(rawQuery.getColumnIndex(COL_MinimumSellingPrice))
                        }
                        if (arr_list_column_names.contains(COL_Name2)) {
                            item.name2 = rawQuery.getString(rawQuery.getColumnIndex(COL_Name2))
                        }
                        if (arr_list_column_names.contains(COL_ActualCost)) {
                            item.actualCost = rawQuery.getDouble(rawQuery.getColumnIndex(COL_ActualCost))
                        }
                        if (arr_list_column_names.contains(COL_WebOffer)) {
                            item.webOffer = rawQuery.getDouble(rawQuery.getColumnIndex(COL_WebOffer))
                        }
                        if (arr_list_column_names.contains(COL_TimeStamp)) {
                            item.timeStamp = rawQuery.getString(rawQuery.getColumnIndex(COL_TimeStamp))
                        }
                        if (arr_list_column_names.contains(COL_BridgeNo)) {
                            item.bridgeNo = rawQuery.getString(rawQuery.getColumnIndex(COL_BridgeNo))
                        }
                        if (arr_list_column_names.contains(COL_AlcoholItem)) {
                            item.alcoholItem = java.lang.Boolean.parseBoolean(rawQuery.getString(rawQuery.getColumnIndex(COL_AlcoholItem)))
                        }
                        if (arr_list_column_names.contains(COL_DiscountBlocked)) {
                            item.discountBlocked = java.lang.Boolean.parseBoolean(rawQuery.getString(rawQuery.getColumnIndex(COL_DiscountBlocked)))
                        }
                        if (arr_list_column_names.contains(COL_ItemDiscGroup)) {
                            item.itemDiscGroup = rawQuery.getString(rawQuery.getColumnIndex(COL_ItemDiscGroup))
                        }
                        // Each row read becomes one Item in the list, in the order the query
                        // returns them.
                        arr_list_item.add(item)
                    } while (rawQuery.moveToNext())
                }
                // The cursor is closed only when the loop finishes; the exception path skips this
                // call.
                rawQuery.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return arr_list_item
        }

        /**
         * Unlike readDataForUpgradeTable, every column is read without a check, so the table is
         * expected to have the current layout. The return type allows null, but the list returned
         * is never null.
         */
        fun readData(database: SQLiteDatabase?): java.util.ArrayList<ItemModel.Item>? {
            val array_list: java.util.ArrayList<ItemModel.Item> = java.util.ArrayList()
            var cursor: Cursor? = null
            try {
                val sQuery = "select * from $TABLE_NAME"
                // A null database throws NullPointerException here; it is caught below, and an
                // empty list is returned.
                cursor = database!!.rawQuery(sQuery, null)
                if (cursor!!.moveToFirst()) {
                    do {
                        val item = ItemModel.Item()
                        item.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        item.brand = cursor.getString(cursor.getColumnIndex(COL_Brand))
                        item.countryName = cursor.getString(cursor.getColumnIndex(COL_CountryName))
                        item.description = cursor.getString(cursor.getColumnIndex(COL_Name))
                        item.packSize = cursor.getString(cursor.getColumnIndex(COL_PackSize))
                        item.salesUnitOfMeasure = cursor.getString(cursor.getColumnIndex(COL_SalesUnit))
                        item.searchDescription = cursor.getString(cursor.getColumnIndex(COL_SearchDescription))
                        item.stockQty = cursor.getDouble(cursor.getColumnIndex(COL_StockQty))
                        item.unitPrice = cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
                        item.unitSize = cursor.getString(cursor.getColumnIndex(COL_UnitSize))
                        item.vat = cursor.getDouble(cursor.getColumnIndex(COL_Vat))
                        item.itemCategory = cursor.getString(cursor.getColumnIndex(COL_ItemCategory))
                        item.productGroup = cursor.getString(cursor.getColumnIndex(COL_ProductGroup))
                        // The same text-to-Boolean rule as in the upgrade reader applies: only
                        // "true", in any letter case, gives true.
                        item.newItem = java.lang.Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COL_NewItem)))
                        item.minimumSellingPrice = cursor.getDouble(cursor.getColumnIndex(COL_MinimumSellingPrice))
                        item.name2 = cursor.getString(cursor.getColumnIndex(COL_Name2))
                        item.actualCost = cursor.getDouble(cursor.getColumnIndex(COL_ActualCost))
                        item.webOffer = cursor.getDouble(cursor.getColumnIndex(COL_WebOffer))
                        item.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        item.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        item.alcoholItem = java.lang.Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COL_AlcoholItem)))
                        item.discountBlocked = java.lang.Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(COL_DiscountBlocked)))
                        item.itemDiscGroup = cursor.getString(cursor.getColumnIndex(COL_ItemDiscGroup))
                        array_list.add(item)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // The finally block closes the cursor on the error path as well as on the normal
                // path.
                cursor?.close()
            }
            return array_list
        }

        /**
         * All rows go in one transaction. Any Exception, such as a duplicate ItemNo hitting the
         * primary key or a null list, leaves the transaction unmarked, so endTransaction rolls
         * back the whole batch and false is returned. An empty list commits nothing.
         */
        fun insertData(Array_List_Item: List<ItemModel.Item>?, database: SQLiteDatabase?): Boolean {
            // Placeholders fill columns in CREATE order, as in FullAlterTable, so the bind indices
            // below must follow that same order.
            val INSERT_QUERY_ITEM = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            // With a null database the statement is null, every bind and insert below is skipped,
            // and no row is written.
            val sqLiteStatement: SQLiteStatement? = database?.compileStatement(INSERT_QUERY_ITEM)
            database?.beginTransaction()
            var exp: Exception? = null
            var err: Throwable? = null
            try {
                // A null list throws NullPointerException here, which the Exception catch turns
                // into a false result.
                for (item in Array_List_Item!!) {
                    // Clearing the bindings before each row stops any value from the previous row
                    // being reused.
                    sqLiteStatement?.clearBindings()
                    // A null ItemNo is stored as an empty string, so only one such item can exist;
                    // a second one fails the primary key and rolls back the whole batch.
                    sqLiteStatement?.bindString(1, item.itemNo ?: "")
                    sqLiteStatement?.bindString(2, item.brand ?: "")
                    sqLiteStatement?.bindString(3, item.countryName ?: "")
                    sqLiteStatement?.bindString(4, item.description ?: "")
                    sqLiteStatement?.bindString(5, item.packSize ?: "")
                    sqLiteStatement?.bindString(6, item.salesUnitOfMeasure ?: "")
                    sqLiteStatement?.bindString(7, item.searchDescription ?: "")
                    sqLiteStatement?.bindDouble(8, item.stockQty)
                    sqLiteStatement?.bindDouble(9, item.unitPrice)
                    sqLiteStatement?.bindString(10, item.unitSize ?: "")
                    sqLiteStatement?.bindDouble(11, item.vat)
                    sqLiteStatement?.bindString(12, item.itemCategory ?: "")
                    sqLiteStatement?.bindString(13, item.productGroup ?: "")
                    // Booleans are stored as the text "true" or "false" to fit the NVARCHAR
                    // columns.
                    sqLiteStatement?.bindString(14, (item.newItem).toString())
                    sqLiteStatement?.bindDouble(15, item.minimumSellingPrice)
                    sqLiteStatement?.bindString(16, item.name2 ?: "")
                    sqLiteStatement?.bindDouble(17, item.actualCost)
                    sqLiteStatement?.bindDouble(18, item.webOffer)
                    sqLiteStatement?.bindString(19, item.timeStamp ?: "")
                    sqLiteStatement?.bindString(20, item.bridgeNo ?: "")
                    sqLiteStatement?.bindString(21, (item.alcoholItem).toString())
                    sqLiteStatement?.bindString(22, (item.discountBlocked).toString())
                    sqLiteStatement?.bindString(23, item.itemDiscGroup ?: "")
                    sqLiteStatement?.executeInsert()
                }
                // Success is marked only after the last row is inserted, so a failure on row 5 of
                // 10 commits none of the 10.
                database?.setTransactionSuccessful()
            } catch (ex: Exception) {
                exp = ex
            } catch (exp1: Throwable) {
                err = exp1
            }
            // The message, the localized message and the stack trace are printed to standard
            // output for the Exception case only.
            if (err == null && exp != null) {
                val msg1 = exp.message
                println(msg1)
                val msg2 = exp.localizedMessage
                println(msg2)
                exp.printStackTrace()
            }
            // The statement is closed before the transaction ends, on every path.
            sqLiteStatement?.close()
            database?.endTransaction()
            // Any non-Exception Throwable is rethrown after the rollback, instead of being turned
            // into a false result.
            if (err != null) {
                throw err
            }
            // The result is true only when no Exception was caught, which also holds for an empty
            // list.
            return exp == null
        }

        fun deleteAllData(database: SQLiteDatabase?) {
            // A null where clause removes every row but keeps the table and its layout, unlike
            // DropTable; the count of deleted rows is discarded, and a null database throws
            // NullPointerException.
            database!!.delete("$TABLE_NAME", null, null)
        }
    }
}
