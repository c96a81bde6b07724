/*
 * Stores sales document headers in one SQLite table and maps each row to and from SalesHeader.
 * Every function lives in the companion object, so callers need no instance. TableCreate, or
 * FullAlterTable when the schema changes, must run before any reader or writer touches the table.
 * Flags are written as the text true or false, and every filter compares against those lowercase
 * literals. Dates pass through extensionFunctions: changeDateFormatForSql on most writes and
 * changeDateFormatForApp on most reads. The INSERT statements name no columns and bind twenty
 * values by position, so column order must match in both CREATE statements and every binding
 * block.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Globals.ExtensionFunctions
import com.belnoria.orcaposmobile.Models.SalesHeaderModel.SalesHeader

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no state of its own; the companion below carries the table name, the column names, the
 * shared converter and every operation.
 */
class SalesHeaderDatabaseController {
    /**
     * A named companion, so members are reached as SalesHeaderDatabaseController.readData(...) or
     * through the DatabaseController name. Each function takes its SQLiteDatabase from the caller
     * and never opens or closes it.
     */
    companion object DatabaseController {
        /**
         * Table name used by every statement; FullAlterTable adds the prefix New_ to it for the
         * temporary table it builds.
         */
        private const val TABLE_NAME = "SalesHeader"
        /**
         * Column names shared by the CREATE statements, WHERE clauses, cursor lookups and
         * ContentValues keys. Renaming one here renames it everywhere except in the positional
         * INSERTs, which rely on column order rather than names.
         */
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_DocumentType = "DocumentType"
        private const val COL_LastInvoice = "LastInvoice"
        private const val COL_OrderDate = "OrderDate"
        private const val COL_ReadyToSync = "ReadyToSync"
        private const val COL_RequestDeliveryDate = "RequestDeliveryDate"
        private const val COL_SellToCustomerNo = "SellToCustomerNo"
        private const val COL_Comment = "Comment"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_InputRequestedDeliveryDate = "InputRequestedDeliveryDate"
        private const val COL_PostedSalesOrder = "PostedSalesOrder"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_CanceledDocNo = "CanceledDocNo"
        private const val COL_PrintedOrderReceipt = "PrintedOrderReceipt"
        private const val COL_PostedDate = "PostedDate"
        private const val COL_StartingDegree = "StartingDegree"
        private const val COL_EndingDegree = "EndingDegree"
        private const val COL_HotSales="HotSales"
        private const val COL_CashOnDelivery="CashOnDelivery"

        /**
         * One converter instance shared by all functions. It turns dates between the form
         * SalesHeader carries and the stored form; its formats are defined in ExtensionFunctions.
         */
        val extensionFunctions = ExtensionFunctions()

        /**
         * Creates the table if it is absent. IF NOT EXISTS makes a repeat call a no-op on an
         * existing table, and a null database makes the whole call do nothing. SQLite maps the
         * declared types to affinities: NVARCHAR to TEXT, FLOAT to REAL and DATETIME to NUMERIC.
         * It does not enforce the (50) lengths.
         */
        fun TableCreate(database: SQLiteDatabase?){
            try {

                // The composite key lets one document number appear more than once, for example as
                // an open Order row with LastInvoice false and again as a last-invoice row with
                // LastInvoice true. Inserting the same triple twice fails with a constraint error.
                val createTable = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                            "$COL_DocumentNo NVARCHAR(50) NOT NULL," +
                            "$COL_DocumentType NVARCHAR(50) NOT NULL," +
                            "$COL_LastInvoice  NVARCHAR(50) NOT NULL," +
                            "$COL_OrderDate DATETIME," +
                            "$COL_ReadyToSync NVARCHAR," +
                            "$COL_RequestDeliveryDate DATETIME," +
                            "$COL_SellToCustomerNo  NVARCHAR," +
                            "$COL_Comment  NVARCHAR," +
                            "$COL_TimeStamp  NVARCHAR," +
                            "$COL_BridgeNo  NVARCHAR," +
                            "$COL_InputRequestedDeliveryDate  NVARCHAR," +
                            "$COL_PostedSalesOrder  NVARCHAR," +
                            "$COL_SalesPersonCode  NVARCHAR," +
                            "$COL_CanceledDocNo  NVARCHAR," +
                            "$COL_PrintedOrderReceipt NVARCHAR," +
                            "$COL_PostedDate NVARCHAR," +
                            "$COL_StartingDegree  FLOAT," +
                            "$COL_EndingDegree  FLOAT,"+
                            "$COL_HotSales  NVARCHAR,"+
                            "$COL_CashOnDelivery  NVARCHAR,"+
                            "constraint keys primary key($COL_DocumentNo,$COL_DocumentType,$COL_LastInvoice))"

                    database?.execSQL(createTable)
            } catch (ex: Exception) {
                // Any SQL error is printed and swallowed, so the caller gets no signal that
                // creation failed.
                ex.printStackTrace()
            }
        }

        /**
         * Drops the table along with all its rows. IF EXISTS stops it failing when the table is
         * already gone, and errors are printed rather than thrown.
         */
        fun DropTable(database: SQLiteDatabase?){
            try {
                val dropTable = "DROP TABLE IF EXISTS $TABLE_NAME "

                database?.execSQL(dropTable)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Rebuilds the table in place to apply the current column set without losing rows. It
         * creates New_SalesHeader, reads every old row through readDataForUpgradeTable and inserts
         * them into the new table. It then drops the old table and renames the new one, all inside
         * one transaction.
         */
        fun FullAlterTable(database: SQLiteDatabase?){
            // Foreign key enforcement is switched off before beginTransaction because Android
            // allows changing that setting only outside a transaction. The database must be
            // non-null here, or the !! throws.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()

            // Same column list and key as TableCreate. When adding a column, update both CREATE
            // statements, the placeholder count in every INSERT and every binding block. Otherwise
            // the positional inserts misalign, or fail on a value-count mismatch.
            val createTable = "CREATE TABLE IF NOT EXISTS ${"New_$TABLE_NAME"} (" +
                    "$COL_DocumentNo NVARCHAR(50) NOT NULL," +
                    "$COL_DocumentType NVARCHAR(50) NOT NULL," +
                    "$COL_LastInvoice  NVARCHAR(50) NOT NULL," +
                    "$COL_OrderDate DATETIME," +
                    "$COL_ReadyToSync NVARCHAR," +
                    "$COL_RequestDeliveryDate DATETIME," +
                    "$COL_SellToCustomerNo  NVARCHAR," +
                    "$COL_Comment  NVARCHAR," +
                    "$COL_TimeStamp  NVARCHAR," +
                    "$COL_BridgeNo  NVARCHAR," +
                    "$COL_InputRequestedDeliveryDate  NVARCHAR," +
                    "$COL_PostedSalesOrder  NVARCHAR," +
                    "$COL_SalesPersonCode  NVARCHAR," +
                    "$COL_CanceledDocNo  NVARCHAR," +
                    "$COL_PrintedOrderReceipt NVARCHAR," +
                    "$COL_PostedDate NVARCHAR," +
                    "$COL_StartingDegree  FLOAT," +
                    "$COL_EndingDegree  FLOAT,"+
                    "$COL_HotSales  NVARCHAR,"+
                    "$COL_CashOnDelivery  NVARCHAR,"+
                    "constraint keys primary key($COL_DocumentNo,$COL_DocumentType,$COL_LastInvoice))"

            // The old table is read only after this point, while it still exists under its own
            // name with its old columns.
            database.execSQL(createTable)

            //region READ BEFORE OLD DATA
            val oldData=readDataForUpgradeTable(database)
            //endregion


            val sqLiteStatement = database.compileStatement("INSERT INTO ${"New_$TABLE_NAME"} VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            // Stays true only if every row copies; the finally block uses it to decide whether the
            // transaction commits.
            var copiedAll = true

            try {

                //region INSERT BEFORE OLD DATA

                oldData.forEach {
                    // Clears the previous row's values so nothing carries over into this row's
                    // bindings.
                    sqLiteStatement?.clearBindings()

                    sqLiteStatement?.bindString(1, it.documentNo)
                    sqLiteStatement?.bindString(2, it.documentType)
                    // Flags become the text true or false, matching the literals the queries
                    // compare against. For example, lastInvoice false is stored as false and is
                    // then found by getOrders.
                    sqLiteStatement?.bindString(3, it.lastInvoice.toString())
                    // Dates read back in app form are turned into stored form again. A null date
                    // becomes a null argument, which bindString rejects by throwing; that ends the
                    // copy and clears copiedAll.
                    sqLiteStatement?.bindString(4, it.orderDate?.let { date -> extensionFunctions.changeDateFormatForSql(date) })
                    sqLiteStatement?.bindString(5, it.readyToSync.toString())
                    sqLiteStatement?.bindString(6, it.requestDeliveryDate?.let { date -> extensionFunctions.changeDateFormatForSql(date) })
                    sqLiteStatement?.bindString(7, it.sellToCustomerNo)
                    sqLiteStatement?.bindString(8, it.comment)
                    sqLiteStatement?.bindString(9, it.timeStamp)
                    sqLiteStatement?.bindString(10, it.bridgeNo)
                    sqLiteStatement?.bindString(11, it.inputRequestDeliveryDate.toString())
                    sqLiteStatement?.bindString(12, it.postedSalesOrder.toString())
                    sqLiteStatement?.bindString(13, it.salesPersonCode)
                    sqLiteStatement?.bindString(14, it.canceledDocNo)
                    sqLiteStatement?.bindString(15, it.printedOrderReceipt.toString())
                    sqLiteStatement?.bindString(16, it.postedDate)
                    // A missing degree is written as 0.0, so a null startingDegree reads back as
                    // 0.0 after the rebuild.
                    sqLiteStatement?.bindDouble(17, it.startingDegree?:0.0)
                    sqLiteStatement?.bindDouble(18, it.endingDegree?:0.0)
                    sqLiteStatement?.bindString(19, it.hotSales.toString())
                    sqLiteStatement?.bindString(20, it.cashOnDelivery.toString())

                    // Each row is its own insert under the outer transaction. A duplicate key
                    // triple throws and stops the loop at that row.
                    sqLiteStatement?.executeInsert()
                }

                //endregion

            } catch (ex: Exception) {
                ex.printStackTrace()
                copiedAll = false
            } finally {
                // The drop and the rename sit in finally, so they run whether or not copying a row
                // threw. If a row failed, the transaction is not marked successful and all of it rolls back.
                sqLiteStatement?.close()
                //region Drop Old Table
                val dropTable = "DROP TABLE IF EXISTS $TABLE_NAME "

                database.execSQL(dropTable)
                //endregion

                //region CHANGE TABLE NAME
                val renameTable = "ALTER TABLE ${"New_$TABLE_NAME"} RENAME TO $TABLE_NAME"

                // The rename keeps the rows and the key constraint of New_SalesHeader under the
                // old table name.
                database.execSQL(renameTable)
                //endregion
                if (copiedAll) database.setTransactionSuccessful()
                // The transaction commits here only when setTransactionSuccessful was called just
                // before.
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        fun readDataForUpgradeTable(database: SQLiteDatabase?):ArrayList<SalesHeader>{

            //region FIND TABLE COLUMNS
            val tableColumnList= arrayListOf<String>()
            val sqlPragma="PRAGMA table_info($TABLE_NAME)"
            val pragmaCursor=database!!.rawQuery(sqlPragma,null)

            // An absent table gives an empty column list, and the select below then raises an
            // error.
            if(pragmaCursor.moveToFirst()){
                do {
                    val columnName=pragmaCursor.getString(pragmaCursor.getColumnIndex("name"))
                    tableColumnList.add(columnName)
                }while (pragmaCursor.moveToNext())
            }

            pragmaCursor.close()
            //endregion

            val oldData= arrayListOf<SalesHeader>()

            //region TRANSFER THE OLD DATA
            val sql="select * from $TABLE_NAME "
            // There is no WHERE clause, so every row is carried over, whether open, posted or
            // last-invoice.
            val cursor=database.rawQuery(sql,null)

            if(cursor.moveToFirst()){
                do {
                    val salesHeader=SalesHeader()

                    // Each field is guarded by contains so that a column added later is never
                    // looked up in an older table. There getColumnIndex would return -1 and the
                    // getter would fail.
                    if(tableColumnList.contains(COL_DocumentNo))
                        salesHeader.documentNo=cursor.getString(cursor.getColumnIndex(COL_DocumentNo))

                    if(tableColumnList.contains(COL_DocumentType))
                        salesHeader.documentType=cursor.getString(cursor.getColumnIndex(COL_DocumentType))

                    if(tableColumnList.contains(COL_LastInvoice))
                        // Text flags convert with toBoolean, which ignores case: true or TRUE
                        // gives true, and any other text gives false.
                        salesHeader.lastInvoice=cursor.getString(cursor.getColumnIndex(COL_LastInvoice)).toBoolean()

                    if(tableColumnList.contains(COL_OrderDate))
                        // Dates are converted to app form here, and FullAlterTable converts them
                        // back to stored form before reinserting them.
                        salesHeader.orderDate=extensionFunctions.changeDateFormatForApp(cursor.getString(cursor.getColumnIndex(
                            COL_OrderDate)))

                    if(tableColumnList.contains(COL_ReadyToSync))
                        salesHeader.readyToSync=cursor.getString(cursor.getColumnIndex(COL_ReadyToSync)).toBoolean()

                    if(tableColumnList.contains(COL_RequestDeliveryDate))
                        salesHeader.requestDeliveryDate=extensionFunctions.changeDateFormatForApp(cursor.getString(cursor.getColumnIndex(
                            COL_RequestDeliveryDate)))

                    if(tableColumnList.contains(COL_SellToCustomerNo))
                        salesHeader.sellToCustomerNo=cursor.getString(cursor.getColumnIndex(
                            COL_SellToCustomerNo))

                    if(tableColumnList.contains(COL_Comment))
                        salesHeader.comment=cursor.getString(cursor.getColumnIndex(
                            COL_Comment))

                    if(tableColumnList.contains(COL_TimeStamp))
                        salesHeader.timeStamp=cursor.getString(cursor.getColumnIndex(
                            COL_TimeStamp))

                    if(tableColumnList.contains(COL_BridgeNo))
                        salesHeader.bridgeNo=cursor.getString(cursor.getColumnIndex(
                            COL_BridgeNo))

                    if(tableColumnList.contains(COL_InputRequestedDeliveryDate))
                        // A stored NULL reads as false.
                        salesHeader.inputRequestDeliveryDate=cursor.getString(cursor.getColumnIndex(COL_InputRequestedDeliveryDate)).toBoolean()

                    if(tableColumnList.contains(COL_PostedSalesOrder))
                        salesHeader.postedSalesOrder=cursor.getString(cursor.getColumnIndex(
                            COL_PostedSalesOrder)).toBoolean()

                    if(tableColumnList.contains(
                            COL_SalesPersonCode))
                        salesHeader.salesPersonCode=cursor.getString(cursor.getColumnIndex(
                            COL_SalesPersonCode))

                    if(tableColumnList.contains(COL_CanceledDocNo))
                        salesHeader.canceledDocNo=cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))

                    if(tableColumnList.contains(COL_PrintedOrderReceipt))
                        salesHeader.printedOrderReceipt=cursor.getString(cursor.getColumnIndex(COL_PrintedOrderReceipt)).toBoolean()

                    if(tableColumnList.contains(COL_PostedDate))
                        salesHeader.postedDate=cursor.getString(cursor.getColumnIndex(COL_PostedDate))

                    if(tableColumnList.contains(COL_StartingDegree))
                        // The REAL column is read straight into the double field.
                        salesHeader.startingDegree=cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))

                    if(tableColumnList.contains(COL_EndingDegree))
                        salesHeader.endingDegree=cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))

                    if(tableColumnList.contains(COL_HotSales))
                        salesHeader.hotSales=cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()

                    if(tableColumnList.contains(COL_CashOnDelivery))
                        salesHeader.cashOnDelivery=cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                    // Every row is kept, so the list holds as many entries as the old table had
                    // rows.
                    oldData.add(salesHeader)
                }while (cursor.moveToNext())
            }

            cursor.close()
            //endregion

            return oldData

        }

        /**
         * Returns every header belonging to one salesperson, whatever its type, posted state or
         * last-invoice flag. The code is bound as an argument. A null code becomes the text null
         * through toString and matches only rows holding that literal text.
         */
        fun readData(database: SQLiteDatabase?, salesPersonCode: String?): ArrayList<SalesHeader> {
            val salesHeaders = arrayListOf<SalesHeader>()

            try {
                val sql =
                    "select * from $TABLE_NAME  where $COL_SalesPersonCode=?"

                val cursor = database!!.rawQuery(sql, arrayOf(salesPersonCode.toString()))

                // When moveToFirst returns false there are no matching rows, and the empty list is
                // returned.
                if (cursor.moveToFirst()) {
                    do {
                        // A fresh SalesHeader per row, so no field values leak from one row into
                        // the next.
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        // The flag is read from LastInvoice; any text other than true, in any
                        // case, gives false.
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_LastInvoice)).toBoolean()
                        // Stored dates are turned back into app form for the model.
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        // The !! makes a NULL PrintedOrderReceipt throw. The empty catch then ends
                        // the read, and the list holds only the rows built before that one.
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        // REAL columns are read directly as doubles.
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                        salesHeaders.add(salesHeader)
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            // The list is empty both when nothing matched and when the query failed before the
            // first row.
            return salesHeaders
        }

        /**
         * Lists a customer's open documents for one salesperson: any document type, with
         * LastInvoice false and not yet posted. The customer number and the salesperson code are
         * both bound, and a null for either becomes the text null.
         */
        fun getCustomerOrders(database: SQLiteDatabase?,customerNo:String?,salesPersonCode: String?): ArrayList<SalesHeader> {
            val salesHeaders = arrayListOf<SalesHeader>()

            try {
                // ${false} interpolates to false, so both flag tests compare against the same
                // lowercase literal. SQLite's default comparison is case-sensitive, so a stored
                // False would not match.
                val sql =
                    "select * from $TABLE_NAME where $COL_SellToCustomerNo=? and $COL_LastInvoice='${false}' and $COL_PostedSalesOrder='false' and $COL_SalesPersonCode=?"

                // Arguments bind in placeholder order: customer number first, then salesperson
                // code.
                val cursor = database!!.rawQuery(sql, arrayOf(customerNo.toString(), salesPersonCode.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        // Each row is mapped to a new SalesHeader with the same field mapping
                        // readData uses.
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_DocumentType)).toBoolean()
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        // As in readData, a NULL here ends the read early through the empty catch.
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                        salesHeaders.add(salesHeader)
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            // Empty on no match or on any error; callers cannot tell the two apart.
            return salesHeaders
        }

        /**
         * Returns open documents of type Order only, for one salesperson: LastInvoice false and
         * PostedSalesOrder false. The type test is an exact text match, so Credit Memo rows and
         * any other type are left out.
         */
        fun getOrders(database: SQLiteDatabase?,salesPersonCode: String?): ArrayList<SalesHeader> {
            val salesHeaders = arrayListOf<SalesHeader>()

            try {
                val sql =
                    "select * from $TABLE_NAME where $COL_DocumentType='Order' and $COL_LastInvoice='${false}' and $COL_PostedSalesOrder='false' and $COL_SalesPersonCode=?"

                // Only the salesperson code is bound; the type and flag values are fixed in the
                // SQL text.
                val cursor = database!!.rawQuery(sql, arrayOf(salesPersonCode.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_DocumentType)).toBoolean()
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                        salesHeaders.add(salesHeader)
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {
                // Unlike most readers here, this one prints the exception before returning
                // whatever rows were collected.
                ex.printStackTrace()
            }
            finally {

            }

            return salesHeaders
        }

        /**
         * Counts open documents of any type for one salesperson. It uses the same filters as
         * getCustomerOrders, without the customer.
         */
        fun getOrdersCount(database: SQLiteDatabase?,salesPersonCode: String?):Int{
            var orderCount=0

            try {
                    val sql =
                        "select count(*) from $TABLE_NAME where $COL_LastInvoice='${false}' and $COL_PostedSalesOrder='false' and $COL_SalesPersonCode=?"

                    val cursor=database!!.rawQuery(sql,arrayOf(salesPersonCode.toString()))
                    // count(*) without GROUP BY yields exactly one row, so the loop runs once and
                    // the result is 0 when nothing matches.
                    if(cursor.moveToFirst()){
                        do {
                            orderCount=cursor.getInt(0)
                        }while (cursor.moveToNext())
                    }

                    cursor.close()

            }
            catch (ex:Exception){
                // Only the message is printed, and the count stays at 0.
                println(ex.message)
            }

            return orderCount
        }

        /**
         * Returns posted Order documents for one salesperson whose OrderDate lies between
         * startingDate and endingDate, both ends included. julianday turns the stored OrderDate
         * and both bounds into day numbers before comparing. NULL or unparseable text gives NULL,
         * and such rows never pass the test.
         */
        fun getPostedOrders(database: SQLiteDatabase?,startingDate:String,endingDate:String,salesPersonCode: String?): ArrayList<SalesHeader> {
            val salesHeaders = arrayListOf<SalesHeader>()

            try {
                val sql =
                    "select * from $TABLE_NAME where $COL_DocumentType='Order' and $COL_LastInvoice='${false}' and $COL_PostedSalesOrder='true' and  julianday($COL_OrderDate) >=  julianday(?) and  julianday($COL_OrderDate) <=  julianday(?) and $COL_SalesPersonCode=?"

                // Arguments bind in order: startingDate, endingDate, then the salesperson code. A
                // bound holding only a date means midnight. So if OrderDate carries a time, giving
                // the same day as both bounds leaves out every row stored later than midnight that
                // day.
                val cursor = database!!.rawQuery(sql, arrayOf(startingDate, endingDate, salesPersonCode.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_DocumentType)).toBoolean()
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                        salesHeaders.add(salesHeader)
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            return salesHeaders
        }

        /**
         * Same as getPostedOrders, but for documents of type Credit Memo.
         */
        fun getPostedCredits(database: SQLiteDatabase?,startingDate:String,endingDate:String,salesPersonCode: String?): ArrayList<SalesHeader> {
            val salesHeaders = arrayListOf<SalesHeader>()

            try {
                val sql =
                    "select * from $TABLE_NAME where $COL_DocumentType='Credit Memo' and $COL_LastInvoice='${false}' and $COL_PostedSalesOrder='true' and  julianday($COL_OrderDate) >=  julianday(?) and  julianday($COL_OrderDate) <=  julianday(?) and $COL_SalesPersonCode=?"

                // Bind order matches the placeholders: starting bound, ending bound, salesperson
                // code.
                val cursor = database!!.rawQuery(sql, arrayOf(startingDate, endingDate, salesPersonCode.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice =cursor.getString(cursor.getColumnIndex(COL_DocumentType)).toBoolean()
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync =cursor.getString(cursor.getColumnIndex(COL_ReadyToSync)).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(cursor.getColumnIndex(COL_InputRequestedDeliveryDate)).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(cursor.getColumnIndex(COL_PostedSalesOrder)).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        salesHeader.printedOrderReceipt = cursor.getString(cursor.getColumnIndex(COL_PrintedOrderReceipt))!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()


                        salesHeaders.add(salesHeader)
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            return salesHeaders
        }

        /**
         * Returns open Credit Memo documents for one salesperson, the counterpart of getOrders.
         */
        fun getCredits(database: SQLiteDatabase?,salesPersonCode: String?): ArrayList<SalesHeader> {
            val salesHeaders = arrayListOf<SalesHeader>()

            try {
                val sql =
                    "select * from $TABLE_NAME where $COL_DocumentType='Credit Memo' and $COL_LastInvoice='${false}' and $COL_PostedSalesOrder='false' and $COL_SalesPersonCode=?"

                val cursor = database!!.rawQuery(sql, arrayOf(salesPersonCode.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_DocumentType)).toBoolean()
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()


                        salesHeaders.add(salesHeader)
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            return salesHeaders
        }

        /**
         * Returns the document number of the customer's last-invoice row. It returns an empty
         * string when nothing matches or the query fails. There is no salesperson filter here.
         */
        fun getCustomerLastInvoiceDocNo(database: SQLiteDatabase?,customerNo:String?):String?{
            var docNo:String?=""

            try {
                val lastInvoice=true

                // There is no ORDER BY. If several rows carry LastInvoice true for the customer,
                // for example with different document types, the loop keeps the number from
                // whichever row the cursor returns last.
                val sql =
                    "select * from $TABLE_NAME where $COL_SellToCustomerNo=? and $COL_LastInvoice='$lastInvoice'"

                val cursor = database!!.rawQuery(sql, arrayOf(customerNo.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        val salesHeader = SalesHeader()

                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))

                        // Only documentNo is read; the temporary SalesHeader just carries it into
                        // the string.
                        docNo=salesHeader.documentNo.toString()
                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            return docNo
        }

        /**
         * Loads the customer's last-invoice row into one SalesHeader. The return type allows null,
         * but this code returns an object on every path: a blank SalesHeader() when nothing
         * matches or reading fails.
         */
        fun getCustomerLastInvoice(database: SQLiteDatabase?,customerNo:String?): SalesHeader?{
            val salesHeader=SalesHeader()

            try {
                val lastInvoice=true

                val sql =
                    "select * from $TABLE_NAME where $COL_SellToCustomerNo=? and $COL_LastInvoice='$lastInvoice'"

                val cursor = database!!.rawQuery(sql, arrayOf(customerNo.toString()))

                // With several matches, each row overwrites the same object, so the fields come
                // from the last row the cursor returns.
                if (cursor.moveToFirst()) {
                    do {
                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_DocumentType)).toBoolean()
                        // Dates are copied as stored, without changeDateFormatForApp, unlike the
                        // other readers in this class.
                        salesHeader.orderDate =
                            cursor.getString(
                                cursor.getColumnIndex(
                                    COL_OrderDate
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            cursor.getString(
                                cursor.getColumnIndex(
                                    COL_RequestDeliveryDate
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            return salesHeader
        }

        /**
         * Looks up a document by its number alone. The key also includes type and the last-invoice
         * flag, so several rows can match. Each overwrites the same object, and the fields come
         * from the last row read. With no match, the blank SalesHeader() is returned.
         */
        fun getOrder(database: SQLiteDatabase?, docNo: String?): SalesHeader {
            val sql =
                "select * from $TABLE_NAME where $COL_DocumentNo=?"

            val salesHeader = SalesHeader()

            try {
                // A null docNo becomes the text null through toString and so matches only a row
                // holding that literal.
                val cursor = database!!.rawQuery(sql, arrayOf(docNo.toString()))

                if (cursor.moveToFirst()) {
                    do {
                        salesHeader.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesHeader.documentType =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentType))
                        salesHeader.lastInvoice = cursor.getString(cursor.getColumnIndex(
                            COL_DocumentType)).toBoolean()
                        salesHeader.orderDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_OrderDate
                                    )
                                )
                            )
                        salesHeader.readyToSync = cursor.getString(
                            cursor.getColumnIndex(
                                COL_ReadyToSync
                            )
                        ).toBoolean()
                        salesHeader.requestDeliveryDate =
                            extensionFunctions.changeDateFormatForApp(
                                cursor.getString(
                                    cursor.getColumnIndex(
                                        COL_RequestDeliveryDate
                                    )
                                )
                            )
                        salesHeader.sellToCustomerNo =
                            cursor.getString(cursor.getColumnIndex(COL_SellToCustomerNo))
                        salesHeader.comment =
                            cursor.getString(cursor.getColumnIndex(COL_Comment))
                        salesHeader.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesHeader.bridgeNo =
                            cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        salesHeader.inputRequestDeliveryDate = cursor.getString(
                            cursor.getColumnIndex(
                                COL_InputRequestedDeliveryDate
                            )
                        ).toBoolean()
                        salesHeader.postedSalesOrder = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PostedSalesOrder
                            )
                        ).toBoolean()
                        salesHeader.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesHeader.canceledDocNo =
                            cursor.getString(cursor.getColumnIndex(COL_CanceledDocNo))
                        salesHeader.printedOrderReceipt = cursor.getString(
                            cursor.getColumnIndex(
                                COL_PrintedOrderReceipt
                            )
                        )!!.toBoolean()
                        salesHeader.postedDate =
                            cursor.getString(cursor.getColumnIndex(COL_PostedDate))
                        salesHeader.startingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_StartingDegree))
                        salesHeader.endingDegree =
                            cursor.getDouble(cursor.getColumnIndex(COL_EndingDegree))
                        salesHeader.hotSales = cursor.getString(cursor.getColumnIndex(COL_HotSales)).toBoolean()
                        salesHeader.cashOnDelivery = cursor.getString(cursor.getColumnIndex(COL_CashOnDelivery)).toBoolean()

                    } while (cursor.moveToNext())
                }

                cursor.close()
            }
            catch (ex:Exception ){
                // Errors are printed, and the possibly half-filled object is still returned.
                ex.printStackTrace()
            }
            finally {

            }


            return salesHeader
        }

        /**
         * Replaces the last-invoice rows with the given list in one transaction. It deletes every
         * row whose LastInvoice is true, then inserts each list item. If any step throws, the
         * transaction is not marked successful, so the delete is rolled back too and the method
         * returns false.
         */
        fun insertData(
            salesHeaderList: List<SalesHeader>?,
            database: SQLiteDatabase?
        ): Boolean {
            // Starts true and turns false only in the catch. With a null database every call is
            // skipped and true is returned.
            var isSuccess = true

            // Compiled once, reused for every row and closed in finally.
            val statement =
                database?.compileStatement("INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")

            database?.beginTransaction()
            try {
                val lastInvoice=true
                // Only last-invoice rows are cleared; open and posted documents stay, and
                // last-invoice rows absent from the new list are not kept.
                database?.delete(TABLE_NAME,"$COL_LastInvoice='$lastInvoice'",null)

                // A null list makes !! throw inside the try, giving false and a rollback. An
                // insert fails the same way for a duplicate key triple within the list, or for a
                // triple matching a row the delete left in place.
                salesHeaderList!!.forEach {
                    statement?.clearBindings()

                    statement?.bindString(1, it.documentNo)
                    statement?.bindString(2, it.documentType)
                    // Flags go in through string templates, producing the text true or false.
                    statement?.bindString(3, "${it.lastInvoice}")
                    // Dates are bound exactly as they arrive, without changeDateFormatForSql;
                    // newOrder, by contrast, converts them.
                    statement?.bindString(4, it.orderDate)
                    statement?.bindString(5, "${it.readyToSync}")
                    statement?.bindString(6, it.requestDeliveryDate)
                    statement?.bindString(7, it.sellToCustomerNo)
                    statement?.bindString(8, it.comment)
                    statement?.bindString(9, it.timeStamp)
                    statement?.bindString(10, it.bridgeNo)
                    statement?.bindString(11, it.inputRequestDeliveryDate.toString())
                    statement?.bindString(12, "${it.postedSalesOrder}")
                    statement?.bindString(13, it.salesPersonCode)
                    statement?.bindString(14, it.canceledDocNo)
                    statement?.bindString(15, "${it.printedOrderReceipt}")
                    statement?.bindString(16, it.postedDate)
                    // A null degree is stored as 0.0.
                    statement?.bindDouble(17, it.startingDegree?:0.0)
                    statement?.bindDouble(18, it.endingDegree?:0.0)
                    statement?.bindString(19, "${it.hotSales}")
                    statement?.bindString(20, "${it.cashOnDelivery}")

                    statement?.executeInsert()
                }

                // Marked successful only after every row went in, so endTransaction in finally
                // commits the delete and the inserts together.
                database?.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
                isSuccess = false
            } finally {
                statement?.close()
                database?.endTransaction()
            }

            return isSuccess
        }

        /**
         * Inserts one new header in its own transaction and returns whether it succeeded. If a row
         * with the same document number, type and last-invoice flag already exists, the insert
         * fails; that is caught and reported as false.
         */
        fun newOrder(
            salesHeader: SalesHeader?,
            database: SQLiteDatabase?
        ): Boolean {
            var isSuccess = true

            val statement =
                database?.compileStatement("INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")

            database?.beginTransaction()
            try {


                    statement?.clearBindings()

                    statement?.bindString(1, salesHeader?.documentNo)
                    statement?.bindString(2, salesHeader?.documentType)
                    statement?.bindString(3, "${salesHeader?.lastInvoice}")
                    // orderDate and requestDeliveryDate must be set. The !! throws on null, the
                    // catch turns that into false, and nothing is written.
                    statement?.bindString(4, extensionFunctions.changeDateFormatForSql(salesHeader?.orderDate!!))
                    statement?.bindString(5, "${salesHeader?.readyToSync}")
                    statement?.bindString(6, extensionFunctions.changeDateFormatForSql(salesHeader?.requestDeliveryDate!!))
                    statement?.bindString(7, salesHeader?.sellToCustomerNo)
                    statement?.bindString(8, salesHeader?.comment)
                    statement?.bindString(9, salesHeader?.timeStamp)
                    statement?.bindString(10, salesHeader?.bridgeNo)
                    statement?.bindString(11, "${salesHeader?.inputRequestDeliveryDate}")
                    statement?.bindString(12, "${salesHeader?.postedSalesOrder}")
                    statement?.bindString(13, salesHeader?.salesPersonCode)
                    statement?.bindString(14, salesHeader?.canceledDocNo)
                    statement?.bindString(15, "${salesHeader?.printedOrderReceipt}")
                    statement?.bindString(16, salesHeader?.postedDate)
                    // A null degree is stored as 0.0, as in insertData.
                    statement?.bindDouble(17, salesHeader?.startingDegree?:0.0)
                    statement?.bindDouble(18, salesHeader?.endingDegree?:0.0)
                    statement?.bindString(19, "${salesHeader?.hotSales}")
                    statement?.bindString(20, "${salesHeader?.cashOnDelivery}")

                    statement?.executeInsert()

                database?.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
                isSuccess = false
            } finally {
                statement?.close()
                database?.endTransaction()
            }

            return isSuccess
        }

        /**
         * Removes posted documents that are not last-invoice rows, across all salespeople and
         * customers. Open documents and last-invoice rows remain. A null database throws at !!,
         * and nothing here catches it.
         */
        fun deleteAllPostedOrders(database: SQLiteDatabase?){
            val lastInvoice=false.toString()
            database!!.delete(TABLE_NAME,"$COL_LastInvoice='$lastInvoice' and $COL_PostedSalesOrder='true'",null)

        }

        /**
         * Deletes only the rows whose LastInvoice is true; open and posted documents are
         * untouched.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            val lastInvoice=true.toString()
            database!!.delete(TABLE_NAME,"$COL_LastInvoice='$lastInvoice' ",null)
        }

        /**
         * Deletes every row with this document number, whatever its type or last-invoice flag, so
         * a last-invoice row sharing the number goes too. A null database throws at !!, and no
         * exception is caught here.
         */
        fun deleteOrder(docNo:String,database: SQLiteDatabase?){
            database!!.delete(TABLE_NAME,"$COL_DocumentNo=?",arrayOf(docNo))
        }

        /**
         * Same as deleteOrder, with the arguments in the order of the other controllers' deleteData.
         */
        fun deleteData(database: SQLiteDatabase?, documentNo: String) {
            deleteOrder(documentNo, database)
        }

        /**
         * Stores a new requested delivery date on every row with this document number, converted
         * to stored form first. A number that matches nothing changes no rows and raises no error.
         */
        fun updateRequestDeliveryDate(docNo:String,requestDeliveryDate:String,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_RequestDeliveryDate,extensionFunctions.changeDateFormatForSql(requestDeliveryDate))

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Overwrites the comment on every row with this document number; errors are printed, not
         * thrown.
         */
        fun updateOrderComment(docNo:String,comment:String,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_Comment,comment)

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Records cancelDocNo in CanceledDocNo on every row with this document number.
         */
        fun updateOrderCanceledDocNo(docNo:String,cancelDocNo:String,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_CanceledDocNo,cancelDocNo)

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Sets the posted flag to the given value and stamps PostedDate with the current UTC time,
         * on every row with this document number. The stamp is written even when posted is false.
         */
        fun updatePostedStatus(docNo:String,posted: Boolean,database: SQLiteDatabase?){
            try {

            val instance=Calendar.getInstance()
            instance.add(Calendar.DATE,0)
            val currentDate=instance.time

            // Date and time are formatted separately and joined with a T and a trailing Z, giving
            // text shaped like dd/MM/yyyyTHH:mm:ssZ. PostedDate stays plain text in that shape;
            // the posted range queries filter on OrderDate instead.
            val formatXmlDate=SimpleDateFormat("dd/MM/yyyy",Locale.getDefault())
            // Both formatters use UTC, so the date part and the time part come from the same
            // clock, and the Z suffix marks that zone.
            formatXmlDate.timeZone= TimeZone.getTimeZone("UTC")

            val formatXmlTime=SimpleDateFormat("HH:mm:ss",Locale.getDefault())
            formatXmlTime.timeZone= TimeZone.getTimeZone("UTC")

            val formattedTime=formatXmlDate.format(currentDate)+"T"+formatXmlTime.format(currentDate)+"Z"

                val contentValues = ContentValues()
                // The flag is written as the text true or false, which getPostedOrders and
                // getPostedCredits compare against.
                contentValues.put(COL_PostedSalesOrder,"$posted")
                contentValues.put(COL_PostedDate,formattedTime)

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Marks the receipt as printed by writing the text true. No function in this class sets it
         * back to false.
         */
        fun updatePrintOrderReceipt(docNo:String,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_PrintedOrderReceipt,"${true}")

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Writes the flag as the text true or false on every row with this document number.
         */
        fun updateInputRequestDeliveryDate(docNo:String,inputRequestDeliveryDate: Boolean,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_InputRequestedDeliveryDate,"$inputRequestDeliveryDate")

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Stores startingDate as a REAL in StartingDegree on every row with this document number.
         */
        fun updateStartingDegree(docNo: String,startingDate:Double,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_StartingDegree,startingDate)

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Stores endingDegree as a REAL on every row with this document number.
         */
        fun updateEndingDegree(docNo: String,endingDegree:Double,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_EndingDegree,endingDegree)

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        /**
         * Writes cashOnDelivery as the text true or false, the form the readers turn back into a
         * Boolean with toBoolean.
         */
        fun updateCashOnDelivery(docNo: String,cashOnDelivery:Boolean,database: SQLiteDatabase?){
            try {
                val contentValues = ContentValues()
                contentValues.put(COL_CashOnDelivery,cashOnDelivery.toString())

                database!!.update(TABLE_NAME,contentValues,"$COL_DocumentNo=?",arrayOf(docNo))
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }
    }
}
