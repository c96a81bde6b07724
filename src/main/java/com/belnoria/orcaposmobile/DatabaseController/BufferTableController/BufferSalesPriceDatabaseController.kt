/*
 * Manages a buffer table of sales prices in SQLite: creating and dropping it, rebuilding it under
 * the current schema while keeping its rows, reading all rows or one item's rows, bulk inserting
 * and clearing. Every function sits in the companion object and takes the database as an argument,
 * so no state is shared apart from the column-name constants. Each row maps to one SalesPrice
 * object. Inserts bind eleven positional values in column declaration order, so the CREATE
 * statements and the bind indices must stay in step. FullAlterTable calls readDataForUpgradeTable
 * to read the old rows before the old table is dropped and the new one renamed.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.SalesPriceModel.SalesPrice

@SuppressLint("Recycle")
class BufferSalesPriceDatabaseController {
	companion object DatabaseController
	{
		// These names serve both in the DDL and in the getColumnIndex lookups, so renaming one
		// changes the schema and the read mapping together.
		private const val TABLE_NAME = "Buffer_SalesPrice"
		private const val COL_ItemNo = "ItemNo"
		private const val COL_ItemUnit = "ItemUnit"
		private const val COL_MinQty = "MinQty"
		private const val COL_UnitPrice = "UnitPrice"
		private const val COL_SalesCode = "SalesCode"
		private const val COL_StartingDate = "StartingDate"
		private const val COL_EndingDate = "EndingDate"
		private const val COL_SalesType = "SalesType"
		private const val COL_ItemCategoryCode = "ItemCategoryCode"
		private const val COL_TimeStamp="TimeStamp"
		private const val COL_BridgeNo="BridgeNo"

		// Because of IF NOT EXISTS, calling this on an existing table leaves its schema and rows
		// untouched. A null database does nothing, and SQL errors are only printed, not rethrown.
		fun TableCreate(database: SQLiteDatabase?) {
			try {
				// The primary key spans seven columns, so two rows that differ only in UnitPrice,
				// ItemCategoryCode, TimeStamp or BridgeNo count as duplicates. ItemNo must exist
				// in Item(ItemNo) whenever foreign keys are enforced.
				val createTableQuery = ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
						+ COL_ItemNo + " NVARCHAR(50) NOT NULL,"
						+ COL_ItemUnit + " NVARCHAR(50) NOT NULL,"
						+ COL_MinQty + "  FLOAT NOT NULL,"
						+ COL_UnitPrice + " FLOAT,"
						+ COL_SalesCode + " NVARCHAR NOT NULL,"
						+ COL_StartingDate + " DATETIME NOT NULL,"
						+ COL_EndingDate + " DATETIME NOT NULL,"
						+ COL_SalesType + " NVARCHAR NOT NULL,"
						+ COL_ItemCategoryCode + "  NVARCHAR,"
						+ COL_TimeStamp + "  NVARCHAR,"
						+ COL_BridgeNo + "  NVARCHAR"
						+ ",constraint keys primary key(" +
						COL_ItemNo + "," +
						COL_ItemUnit + "," +
						COL_MinQty + "," +
						COL_SalesCode + "," +
						COL_StartingDate + "," +
						COL_EndingDate + "," +
						COL_SalesType + ")"+
						",FOREIGN KEY(" +
						COL_ItemNo + ") REFERENCES Item(ItemNo)" +
						")")
				database?.execSQL(createTableQuery)
			}
			catch (Ex:Exception)
			{
				Ex.printStackTrace()
			}
		}

		// Does nothing if the table is missing or the database is null.
		fun DropTable(database: SQLiteDatabase?) {
			try {
				val dropQuery = ("DROP TABLE IF EXISTS $TABLE_NAME ")
				database?.execSQL(dropQuery)
			} catch (ex: Exception) {
				ex.printStackTrace()
			}
		}

		// Rebuilds the table with the current schema, copying over the existing rows.
		fun FullAlterTable(database: SQLiteDatabase?) {
			// Android does not allow this call while a transaction is open, so it must come before
			// beginTransaction. With the check off, the drop and rename below are not blocked by
			// foreign-key checks.
			database!!.setForeignKeyConstraintsEnabled(false)
			database.beginTransaction()
			// Same definition as TableCreate, built under a temporary name so the old table stays
			// readable until the copy is done.
			val createTableQuery =
				("CREATE TABLE IF NOT EXISTS New_Buffer_SalesPrice ("
						+ COL_ItemNo + " NVARCHAR(50) NOT NULL,"
						+ COL_ItemUnit + " NVARCHAR(50) NOT NULL,"
						+ COL_MinQty + "  FLOAT NOT NULL,"
						+ COL_UnitPrice + " FLOAT,"
						+ COL_SalesCode + " NVARCHAR NOT NULL,"
						+ COL_StartingDate + " DATETIME NOT NULL,"
						+ COL_EndingDate + " DATETIME NOT NULL,"
						+ COL_SalesType + " NVARCHAR NOT NULL,"
						+ COL_ItemCategoryCode + "  NVARCHAR,"
						+ COL_TimeStamp + "  NVARCHAR,"
						+ COL_BridgeNo + "  NVARCHAR"
						+ ",constraint keys primary key(" +
						COL_ItemNo + "," +
						COL_ItemUnit + "," +
						COL_MinQty + "," +
						COL_SalesCode + "," +
						COL_StartingDate + "," +
						COL_EndingDate + "," +
						COL_SalesType + ")" +
						",FOREIGN KEY(" + COL_ItemNo + ") REFERENCES Item(ItemNo)" +
						")")
			database.execSQL(createTableQuery)

			// Runs inside the transaction but before the drop, so the rows come from the old table
			// whatever columns it has.
			val salesPriceList = readDataForUpgradeTable(database)

			// The eleven placeholders follow the eleven columns in the order they are declared in
			// the CREATE statement above.
			val queryInsertSalesPrice = "INSERT INTO New_Buffer_SalesPrice VALUES(?,?,?,?,?,?,?,?,?,?,?)"
			val stateSalesPrice: SQLiteStatement? = database.compileStatement(queryInsertSalesPrice)
			try {
				for (priceObj in salesPriceList) {
					stateSalesPrice?.let {
						// The compiled statement is reused for every row, so the previous row's
						// values are cleared first.
						it.clearBindings()
						// A null field is stored as an empty string, not SQL NULL, so the NOT NULL
						// key columns still accept rows read from older tables that lacked those
						// columns.
						it.bindString(1, priceObj.itemNo ?: "")
						it.bindString(2, priceObj.itemUnit ?: "")
						it.bindDouble(3, priceObj.minQty)
						it.bindDouble(4, priceObj.unitPrice)
						it.bindString(5, priceObj.salesCode ?: "")
						it.bindString(6, priceObj.startingDate ?: "")
						it.bindString(7, priceObj.endingDate ?: "")
						it.bindString(8, priceObj.salesType ?: "")
						it.bindString(9, priceObj.itemCategoryCode ?: "")
						it.bindString(10, priceObj.timeStamp ?: "")
						it.bindString(11, priceObj.bridgeNo ?: "")
						it.executeInsert()
					}
				}
				// Reached only once every row is copied, so a failed copy rolls back and leaves
				// the old table in place.
				database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
				// After the rename the rebuilt table answers to the original name, so the other
				// functions need no change.
				database.execSQL("ALTER TABLE New_Buffer_SalesPrice RENAME TO $TABLE_NAME")
				database.setTransactionSuccessful()
			} catch (ex: Exception) {
				ex.printStackTrace()
			} finally {
				stateSalesPrice?.close()
				database.endTransaction()
				database.setForeignKeyConstraintsEnabled(false)
			}
		}

		// Reads only the columns that exist in the current (possibly older) table.
		fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<SalesPrice> {
			val columnList: ArrayList<String> = ArrayList()
			val table_info = "PRAGMA table_info($TABLE_NAME)"
			val tableInfoCursor = database!!.rawQuery(table_info, null)!!
			if (tableInfoCursor.moveToFirst()) {
				do {
					columnList.add(tableInfoCursor.getString(tableInfoCursor.getColumnIndex("name")))
				} while (tableInfoCursor.moveToNext())
			}
			tableInfoCursor.close()
			val salesPrice: ArrayList<SalesPrice> = ArrayList()
			val cursor = database.rawQuery("select * from $TABLE_NAME", null)!!
			if (cursor.moveToFirst()) {
				do {
					val saleObj = SalesPrice()
					if (columnList.contains(COL_ItemNo)) saleObj.itemNo = cursor.getString(cursor.getColumnIndex(
						COL_ItemNo))
					if (columnList.contains(COL_ItemUnit)) saleObj.itemUnit = cursor.getString(cursor.getColumnIndex(
						COL_ItemUnit))
					if (columnList.contains(COL_MinQty)) saleObj.minQty = cursor.getDouble(cursor.getColumnIndex(
						COL_MinQty))
					if (columnList.contains(COL_UnitPrice)) saleObj.unitPrice = cursor.getDouble(cursor.getColumnIndex(
						COL_UnitPrice))
					if (columnList.contains(COL_SalesCode)) saleObj.salesCode = cursor.getString(cursor.getColumnIndex(
						COL_SalesCode))
					if (columnList.contains(COL_StartingDate)) saleObj.startingDate = cursor.getString(cursor.getColumnIndex(
						COL_StartingDate))
					if (columnList.contains(COL_EndingDate)) saleObj.endingDate = cursor.getString(cursor.getColumnIndex(
						COL_EndingDate))
					if (columnList.contains(COL_SalesType)) saleObj.salesType = cursor.getString(cursor.getColumnIndex(
						COL_SalesType))
					if (columnList.contains(COL_ItemCategoryCode)) saleObj.itemCategoryCode = cursor.getString(cursor.getColumnIndex(
						COL_ItemCategoryCode))
					if (columnList.contains(COL_TimeStamp)) saleObj.timeStamp = cursor.getString(cursor.getColumnIndex(
						COL_TimeStamp))
					if (columnList.contains(COL_BridgeNo)) saleObj.bridgeNo = cursor.getString(cursor.getColumnIndex(
						COL_BridgeNo))
					salesPrice.add(saleObj)
				} while (cursor.moveToNext())
			}
			cursor.close()
			return salesPrice
		}

		// Returns an empty list for an empty table. It assumes all eleven columns exist, so it
		// fits a table already rebuilt by TableCreate or FullAlterTable.
		fun readData(database: SQLiteDatabase?): ArrayList<SalesPrice> {
			val salesPrice: ArrayList<SalesPrice> = ArrayList()
			val sql = "select * from $TABLE_NAME"
			val cursor = database!!.rawQuery(sql, null)!!
			if (cursor.moveToFirst()) {
				do {
					val saleObj = SalesPrice()
					saleObj.itemNo =
						cursor.getString(cursor.getColumnIndex(COL_ItemNo))
					saleObj.itemUnit =
						cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
					saleObj.minQty =
						cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
					saleObj.unitPrice =
						cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
					saleObj.salesCode =
						cursor.getString(cursor.getColumnIndex(COL_SalesCode))
					saleObj.startingDate =
						cursor.getString(cursor.getColumnIndex(COL_StartingDate))
					saleObj.endingDate =
						cursor.getString(cursor.getColumnIndex(COL_EndingDate))
					saleObj.salesType =
						cursor.getString(cursor.getColumnIndex(COL_SalesType))
					saleObj.itemCategoryCode =
						cursor.getString(cursor.getColumnIndex(COL_ItemCategoryCode))
					saleObj.timeStamp =
						cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
					saleObj.bridgeNo =
						cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
					salesPrice.add(saleObj)
				} while (cursor.moveToNext())
			}
			cursor.close()

			return salesPrice
		}

		// itemNo is passed as a bound argument, not concatenated into the SQL. Every matching row
		// is returned, across units, minimum quantities, sales codes and date ranges. There is no
		// ORDER BY, so the order of the list is not fixed.
		fun getItemPrices(database: SQLiteDatabase?, itemNo:String): ArrayList<SalesPrice> {
			val salesPrice: ArrayList<SalesPrice> = ArrayList()
			val sql = "select * from $TABLE_NAME WHERE $COL_ItemNo=?"
			val cursor = database!!.rawQuery(sql, arrayOf(itemNo))!!
			if (cursor.moveToFirst()) {
				do {
					val saleObj = SalesPrice()
					saleObj.itemNo =
						cursor.getString(cursor.getColumnIndex(COL_ItemNo))
					saleObj.itemUnit =
						cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
					saleObj.minQty =
						cursor.getDouble(cursor.getColumnIndex(COL_MinQty))
					saleObj.unitPrice =
						cursor.getDouble(cursor.getColumnIndex(COL_UnitPrice))
					saleObj.salesCode =
						cursor.getString(cursor.getColumnIndex(COL_SalesCode))
					saleObj.startingDate =
						cursor.getString(cursor.getColumnIndex(COL_StartingDate))
					saleObj.endingDate =
						cursor.getString(cursor.getColumnIndex(COL_EndingDate))
					saleObj.salesType =
						cursor.getString(cursor.getColumnIndex(COL_SalesType))
					saleObj.itemCategoryCode =
						cursor.getString(cursor.getColumnIndex(COL_ItemCategoryCode))
					saleObj.timeStamp =
						cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
					saleObj.bridgeNo =
						cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
					salesPrice.add(saleObj)
				} while (cursor.moveToNext())
			}
			cursor.close()

			return salesPrice
		}

		// All rows are inserted in one transaction. A duplicate primary key makes executeInsert
		// throw, which rolls back the whole batch and returns false. A null list throws at the !!
		// inside the try and also returns false.
		fun insertData(salesPriceList: List<SalesPrice>?, database: SQLiteDatabase?): Boolean {
			val query = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?)"
			val state: SQLiteStatement? = database?.compileStatement(query)
			database?.beginTransaction()
			try {
				salesPriceList!!.forEach { priceObj ->
					state?.let {
						it.clearBindings()
						it.bindString(1, priceObj.itemNo ?: "")
						it.bindString(2, priceObj.itemUnit ?: "")
						it.bindDouble(3, priceObj.minQty)
						it.bindDouble(4, priceObj.unitPrice)
						it.bindString(5, priceObj.salesCode ?: "")
						it.bindString(6, priceObj.startingDate ?: "")
						it.bindString(7, priceObj.endingDate ?: "")
						it.bindString(8, priceObj.salesType ?: "")
						it.bindString(9, priceObj.itemCategoryCode ?: "")
						it.bindString(10, priceObj.timeStamp ?: "")
						it.bindString(11, priceObj.bridgeNo ?: "")
						it.executeInsert()
					}
				}
				database?.setTransactionSuccessful()
				// The finally block still runs after this return, closing the statement and ending
				// the transaction, which commits because it was marked successful.
				return true
			} catch (ex: Exception) {
				ex.printStackTrace()
			} finally {
				state?.close()
				database?.endTransaction()
			}
			return false
		}

		fun deleteAllData(database: SQLiteDatabase?) {
			// Removes every row but keeps the table and its schema. A null database throws here,
			// since nothing catches the exception.
			database!!.delete(TABLE_NAME, null, null)
		}
	}
}
