/*
 * Manages a local SQLite table of sales document headers: it creates and drops the table, rebuilds
 * an older table into the current column layout, reads rows into SalesHeader objects, bulk-inserts
 * them and clears the table. Every method sits in the companion object and works on a
 * SQLiteDatabase passed in by the caller, so nothing is kept between calls except the table
 * itself. Rows map to SalesHeader by position: the CREATE column order, the sixteen ? placeholders
 * and bind indexes 1 to 16 must stay aligned. Booleans are stored as their text form and parsed
 * back with toBoolean, and absent strings are written as empty text rather than NULL.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader

class BufferSalesHeaderDatabaseController {
    /**
     * Because the companion is named, members can be reached both as
     * BufferSalesHeaderDatabaseController.X and as
     * BufferSalesHeaderDatabaseController.DatabaseController.X.
     */
    companion object DatabaseController
    {
        // FullAlterTable also uses this name as the base of its temporary New_ table, which it
        // renames back to this name once the rows are copied.
        private const val TABLE_NAME = "Buffer_SalesHeader"
        // DocumentNo and DocumentType together form the primary key, so the same DocumentNo may
        // appear once per DocumentType.
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_DocumentType = "DocumentType"
        // Holds the text form of a Boolean, which is read back with toBoolean. ReadyToSync,
        // HotSales and CashOnDelivery are stored the same way.
        private const val COL_LastInvoice = "LastInvoice"
        private const val COL_OrderDate = "OrderDate"
        private const val COL_ReadyToSync = "ReadyToSync"
        private const val COL_RequestDeliveryDate = "RequestDeliveryDate"
        private const val COL_SellToCustomerNo = "SellToCustomerNo"
        private const val COL_Comment = "Comment"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_CanceledDocNo = "CanceledDocNo"
        // The FLOAT columns are bound with bindDouble and read with getDouble. A missing degree is
        // written as 0.0.
        private const val COL_StartingDegree = "StartingDegree"
        private const val COL_EndingDegree = "EndingDegree"
        private const val COL_HotSales = "HotSales"
        private const val COL_CashOnDelivery = "CashOnDelivery"

        // Creates the table only if it is absent, so an existing older table keeps its old
        // columns; FullAlterTable brings such a table up to date. A null database does nothing,
        // and SQL errors are printed and swallowed, so the caller gets no signal that creation
        // failed.
        fun TableCreate(database : SQLiteDatabase?)
        {
            try {
                // This column order fixes the positional order used by both INSERT statements. A
                // new column has to be added here, in FullAlterTable, as an extra placeholder and
                // as a bind at the matching index.
                val createTable = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "$COL_DocumentNo NVARCHAR(50) NOT NULL," +
                        "$COL_DocumentType NVARCHAR(50) NOT NULL," +
                        "$COL_LastInvoice  NVARCHAR," +
                        "$COL_OrderDate DATETIME," +
                        "$COL_ReadyToSync NVARCHAR," +
                        "$COL_RequestDeliveryDate DATETIME," +
                        "$COL_SellToCustomerNo  NVARCHAR," +
                        "$COL_Comment  NVARCHAR," +
                        "$COL_TimeStamp  NVARCHAR," +
                        "$COL_BridgeNo  NVARCHAR," +
                        "$COL_SalesPersonCode  NVARCHAR,"+
                        "$COL_CanceledDocNo  NVARCHAR,"+
                        "$COL_StartingDegree  FLOAT,"+
                        "$COL_EndingDegree  FLOAT,"+
                        "$COL_HotSales  NVARCHAR,"+
                        "$COL_CashOnDelivery  NVARCHAR,"+
                        "constraint keys primary key($COL_DocumentNo,$COL_DocumentType))"

                database?.execSQL(createTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Removes the table together with all its rows. IF EXISTS makes a repeated call harmless,
        // and errors are printed and swallowed as in TableCreate.
        fun DropTable(database : SQLiteDatabase?)
        {
            try {
                val createTable = "DROP TABLE IF EXISTS $TABLE_NAME "

                database?.execSQL(createTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the table in the current layout while keeping its rows. It creates a New_ copy,
        // reads the old rows while tolerating missing columns, writes them into the copy, drops
        // the old table and renames the copy. The database must be non-null, because the !! throws
        // otherwise.
        fun FullAlterTable(database: SQLiteDatabase?)
        {
            // This is called before beginTransaction because Android does not allow this setting
            // to be changed inside a transaction.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            var createTable = "CREATE TABLE IF NOT EXISTS New_$TABLE_NAME (" +
                    "$COL_DocumentNo NVARCHAR(50) NOT NULL," +
                    "$COL_DocumentType NVARCHAR(50) NOT NULL," +
                    "$COL_LastInvoice  NVARCHAR," +
                    "$COL_OrderDate DATETIME," +
                    "$COL_ReadyToSync NVARCHAR," +
                    "$COL_RequestDeliveryDate DATETIME," +
                    "$COL_SellToCustomerNo  NVARCHAR," +
                    "$COL_Comment  NVARCHAR," +
                    "$COL_TimeStamp  NVARCHAR," +
                    "$COL_BridgeNo  NVARCHAR," +
                    "$COL_SalesPersonCode  NVARCHAR,"+
                    "$COL_CanceledDocNo  NVARCHAR,"+
                    "$COL_StartingDegree  FLOAT,"+
                    "$COL_EndingDegree  FLOAT,"+
                    "$COL_HotSales  NVARCHAR,"+
                    "$COL_CashOnDelivery  NVARCHAR,"+
                    "constraint keys primary key($COL_DocumentNo,$COL_DocumentType))"

            database.execSQL(createTable)

            // The rows are read before anything is dropped. A column missing from the old table
            // leaves the SalesHeader default in place, so for a table without HotSales, each row's
            // default hotSales is written as text.
            var dataList: List<SalesHeader?> = readDataForUpgradeTable(database)

            // The statement has no column list, so the sixteen values must follow the New_ table's
            // column order exactly.
            val sql = "INSERT INTO ${"New_"+ TABLE_NAME} VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            val statement: SQLiteStatement? = database.compileStatement(sql)
            try {
                dataList.forEach {
                    // The statement is reused for every row, and clearBindings resets the previous
                    // row's values first.
                    statement?.clearBindings()
                    statement?.bindString(1, it?.documentNo  ?: "")
                    statement?.bindString(2, it?.documentType ?: "")
                    // With it? a null list entry is tolerated. For such an entry, toString on the
                    // null result gives the text null, while the ?: fallbacks give empty text.
                    statement?.bindString(3, it?.lastInvoice.toString())
                    statement?.bindString(4, it?.orderDate ?: "")
                    statement?.bindString(5, it?.readyToSync.toString())
                    statement?.bindString(6, it?.requestDeliveryDate?:"")
                    statement?.bindString(7, it?.sellToCustomerNo?:"")
                    statement?.bindString(8, it?.comment ?: "")
                    statement?.bindString(9, it?.timeStamp?:"")
                    statement?.bindString(10, it?.bridgeNo ?: "")
                    statement?.bindString(11, it?.salesPersonCode?:"")
                    statement?.bindString(12, it?.canceledDocNo?:"")
                    statement?.bindDouble(13, it?.startingDegree ?:0.0)
                    statement?.bindDouble(14, it?.endingDegree?:0.0)
                    statement?.bindString(15, it?.hotSales.toString())
                    statement?.bindString(16, it?.cashOnDelivery.toString())
                    statement?.executeInsert()
                }
                // The drop and the rename run inside the same transaction. If either one fails,
                // nothing is committed and the old table is left as it was.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                database.execSQL("ALTER TABLE ${"New_"+ TABLE_NAME} RENAME TO " + TABLE_NAME)
                // Marks the rebuild as committed. endTransaction in finally applies it.
                database.setTransactionSuccessful()
            } catch (e: java.lang.Exception) {
                // Errors are only printed, and the method returns normally whether or not the
                // rebuild was committed.
                e.printStackTrace()
            } finally {
                statement?.close()
                // endTransaction commits only if setTransactionSuccessful was reached. Otherwise
                // it rolls back, which removes the New_ table and the rows copied into it.
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        // Reads every row from a table whose layout may be older than the current one. Each field
        // is filled only when its column exists; any other field keeps the value a new SalesHeader
        // starts with.
        fun readDataForUpgradeTable(database: SQLiteDatabase?) : ArrayList<SalesHeader>{

            var availableColumn = ArrayList<String>()
            val columnCursor = database!!.rawQuery("PRAGMA table_info($TABLE_NAME)", null)!!
            if (columnCursor.moveToFirst()) {
                // The loop collects each column name until moveToNext reports no further row. An
                // empty result leaves the list empty, so no field is read below.
                while (true) {
                    val columnName = columnCursor.getString(columnCursor.getColumnIndex("name"))
                    availableColumn.add(columnName)
                    if (!columnCursor.moveToNext())
                        break
                }
            }
            columnCursor.close()

            var dataList = ArrayList<SalesHeader>()
            val contacts: Cursor = database.rawQuery("select * from $TABLE_NAME", null)!!
            if (contacts.moveToFirst()) {
                do {
                    var data = SalesHeader()

                    if(availableColumn.contains(COL_DocumentNo))
                        data.documentNo = contacts.getString(contacts.getColumnIndex(COL_DocumentNo))
                    if (availableColumn.contains(COL_DocumentType))
                        data.documentType = contacts.getString(contacts.getColumnIndex(COL_DocumentType))
                    if(availableColumn.contains(COL_LastInvoice))
                        // Non-null text is parsed with toBoolean, so only true in any letter case
                        // gives true. The texts false and null and empty text all give false.
                        data.lastInvoice = contacts.getString(contacts.getColumnIndex(COL_LastInvoice)).toBoolean()
                    if(availableColumn.contains(COL_OrderDate))
                        data.orderDate = contacts.getString(contacts.getColumnIndex(COL_OrderDate))
                    if(availableColumn.contains(COL_ReadyToSync))
                        data.readyToSync = contacts.getString(contacts.getColumnIndex(COL_ReadyToSync)).toBoolean()
                    if(availableColumn.contains(COL_RequestDeliveryDate))
                        data.requestDeliveryDate = contacts.getString(contacts.getColumnIndex(COL_RequestDeliveryDate))
                    if(availableColumn.contains(COL_SellToCustomerNo))
                        data.sellToCustomerNo = contacts.getString(contacts.getColumnIndex(COL_SellToCustomerNo))
                    if(availableColumn.contains(COL_Comment))
                        data.comment = contacts.getString(contacts.getColumnIndex(COL_Comment))
                    if(availableColumn.contains(COL_TimeStamp))
                        data.timeStamp = contacts.getString(contacts.getColumnIndex(COL_TimeStamp))
                    if(availableColumn.contains(COL_BridgeNo))
                        data.bridgeNo = contacts.getString(contacts.getColumnIndex(COL_BridgeNo))
                    if(availableColumn.contains(COL_SalesPersonCode))
                        data.salesPersonCode = contacts.getString(contacts.getColumnIndex(COL_SalesPersonCode))
                    if(availableColumn.contains(COL_CanceledDocNo))
                        data.canceledDocNo = contacts.getString(contacts.getColumnIndex(COL_CanceledDocNo))
                    if(availableColumn.contains(COL_StartingDegree))
                        data.startingDegree = contacts.getDouble(contacts.getColumnIndex(COL_StartingDegree))
                    if(availableColumn.contains(COL_EndingDegree))
                        data.endingDegree = contacts.getDouble(contacts.getColumnIndex(COL_EndingDegree))
                    if(availableColumn.contains(COL_HotSales))
                        data.hotSales = contacts.getString(contacts.getColumnIndex(COL_HotSales)).toBoolean()
                    if(availableColumn.contains(COL_CashOnDelivery))
                        data.cashOnDelivery = contacts.getString(contacts.getColumnIndex(COL_CashOnDelivery)).toBoolean()
                    dataList.add(data)
                }
                while (contacts.moveToNext())
            }
            contacts.close()
            return dataList
        }


        // Reads every row and assumes the current layout. getColumnIndex yields -1 for a missing
        // column, so the getters fail on a table that has not been rebuilt. Strings that the
        // inserts stored as empty text come back as empty text, not as null.
        fun readData(database: SQLiteDatabase?) : ArrayList<SalesHeader>{
            var dataList = ArrayList<SalesHeader>()
            val contacts: Cursor = database!!.rawQuery("select * from $TABLE_NAME", null)!!
            if (contacts.moveToFirst()) {
                do {
                    var data = SalesHeader()
                    data.documentNo = contacts.getString(contacts.getColumnIndex(COL_DocumentNo))
                    data.documentType = contacts.getString(contacts.getColumnIndex(COL_DocumentType))
                    // Booleans come back true only where the stored text is true, matching the
                    // toString used when inserting.
                    data.lastInvoice = contacts.getString(contacts.getColumnIndex(COL_LastInvoice)).toBoolean()
                    data.orderDate = contacts.getString(contacts.getColumnIndex(COL_OrderDate))
                    data.readyToSync = contacts.getString(contacts.getColumnIndex(COL_ReadyToSync)).toBoolean()
                    data.requestDeliveryDate = contacts.getString(contacts.getColumnIndex(COL_RequestDeliveryDate))
                    data.sellToCustomerNo =contacts.getString(contacts.getColumnIndex(COL_SellToCustomerNo))
                    data.comment = contacts.getString(contacts.getColumnIndex(COL_Comment))
                    data.timeStamp = contacts.getString(contacts.getColumnIndex(COL_TimeStamp))
                    data.bridgeNo = contacts.getString(contacts.getColumnIndex(COL_BridgeNo))
                    data.salesPersonCode = contacts.getString(contacts.getColumnIndex(COL_SalesPersonCode))
                    data.canceledDocNo = contacts.getString(contacts.getColumnIndex(COL_CanceledDocNo))
                    data.startingDegree = contacts.getDouble(contacts.getColumnIndex(COL_StartingDegree))
                    data.endingDegree = contacts.getDouble(contacts.getColumnIndex(COL_EndingDegree))
                    data.hotSales = contacts.getString(contacts.getColumnIndex(COL_HotSales)).toBoolean()
                    data.cashOnDelivery = contacts.getString(contacts.getColumnIndex(COL_CashOnDelivery)).toBoolean()
                    dataList.add(data)
                }
                while (contacts.moveToNext())
            }
            contacts.close()
            return dataList
        }
        // Inserts the list in order with one compiled statement and returns true only when the
        // whole batch commits. A null list throws inside the try, is caught and yields false. An
        // empty list commits nothing and returns true.
        fun insertData(salesHeaderList: List<SalesHeader>?, database: SQLiteDatabase?): Boolean {
            val sql = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            val statement: SQLiteStatement? = database?.compileStatement(sql)
            // All rows go in one transaction. A failure on any row means setTransactionSuccessful
            // is never reached, every row of the batch is rolled back and false is returned. A
            // duplicate (DocumentNo, DocumentType) pair causes this, because it violates the
            // primary key.
            database?.beginTransaction()
            try {
                salesHeaderList!!.forEach {
                    statement?.clearBindings()
                    // A null string is bound as empty text, so after a round trip through the
                    // table a null field reads back as empty text.
                    statement?.bindString(1, it.documentNo  ?: "")
                    statement?.bindString(2, it.documentType ?: "")
                    statement?.bindString(3, it.lastInvoice.toString())
                    statement?.bindString(4, it.orderDate ?: "")
                    statement?.bindString(5, it.readyToSync.toString())
                    statement?.bindString(6, it.requestDeliveryDate?:"")
                    statement?.bindString(7, it.sellToCustomerNo?:"")
                    statement?.bindString(8, it.comment ?: "")
                    statement?.bindString(9, it.timeStamp?:"")
                    statement?.bindString(10, it.bridgeNo ?: "")
                    statement?.bindString(11, it.salesPersonCode?:"")
                    statement?.bindString(12, it.canceledDocNo?:"")
                    statement?.bindDouble(13, it.startingDegree ?:0.0)
                    statement?.bindDouble(14, it.endingDegree?:0.0)
                    statement?.bindString(15, it.hotSales.toString())
                    statement?.bindString(16, it.cashOnDelivery.toString())
                    statement?.executeInsert()
                }
                database?.setTransactionSuccessful()
                // The finally block still runs before this value is returned, closing the
                // statement and ending the transaction, which commits it.
                return true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                statement?.close()
                database?.endTransaction()
            }
            return false
        }
        // Deletes every row but keeps the table, because a null where clause matches all rows. The
        // database must be non-null, and this runs outside any transaction opened here.
        fun deleteAllData(database : SQLiteDatabase?)
        {
            database!!.delete(
                TABLE_NAME,null,null
            )
        }
    }



}
