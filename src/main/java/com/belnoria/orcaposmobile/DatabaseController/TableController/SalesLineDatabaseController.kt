/*
 * Stores the order lines of sales documents in one SQLite table and reads, sums, updates and
 * deletes them. Each row is keyed by document number, line number and a LastInvoice flag that is
 * stored as the text "true" or "false". Rows marked 'false' are the lines of the order being
 * worked on, and nearly every lookup, sum and line-number query filters on them. Rows marked
 * 'true' are read by getLastInvoiceLines and are all replaced by each insertData call. The class
 * keeps no state of its own apart from a shared GlobalFunctions instance, and callers pass an
 * SQLiteDatabase into every method. TableCreate, DropTable and FullAlterTable manage the schema;
 * FullAlterTable rebuilds the table through a temporary copy that readDataForUpgradeTable fills
 * from whichever columns the old table has.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Globals.GlobalFunctions
import com.belnoria.orcaposmobile.Models.SalesLineModel

/**
 * Only the companion object has members, so callers use this class as
 * SalesLineDatabaseController.someMethod(db, ...) and never need an instance.
 */
class SalesLineDatabaseController {

    /**
     * A named companion object holds the column constants and every method. They are reached
     * through the class name, and no state lives between calls apart from globalFunctions.
     */
    companion object DatabaseController {
        /**
         * Shared helper instance. Within this controller only addItemInOrder calls it, to get the
         * best line discount percentage for an item, unit, document and quantity.
         */
        val globalFunctions = GlobalFunctions()
        /**
         * The table name appears in every query, and FullAlterTable also uses it as the rename
         * target, so a change here renames the live table for all methods at once.
         */
        private const val TABLE_NAME = "SalesLine"
        /**
         * The column names below are used both in SQL text and as ContentValues keys. The order of
         * columns in the CREATE statements, not the order of these constants, decides which
         * positional ? each INSERT binds, running from 1 for DocumentNo to 20 for
         * SalesLineDiscountValue.
         */
        private const val COL_DocumentNo = "DocumentNo"
        private const val COL_ItemName = "ItemName"
        private const val COL_ItemNo = "ItemNo"
        private const val COL_ItemUnit = "ItemUnit"
        private const val COL_ItemUnitPrice = "ItemUnitPrice"
        /**
         * LastInvoice holds Boolean.toString output, so queries compare it with the literals
         * 'true' and 'false'. Any other stored text matches neither filter.
         */
        private const val COL_LastInvoice = "LastInvoice"
        private const val COL_CurrentStock = "CurrentStock"
        private const val COL_LineAmount = "LineAmount"
        private const val COL_LineNo = "LineNo"
        private const val COL_OrderDate = "OrderDate"
        private const val COL_Quantity = "Quantity"
        private const val COL_ReturnReasonCode = "ReturnReasonCode"
        private const val COL_SalesPersonCode = "SalesPersonCode"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_LineDiscount = "LineDiscount"
        private const val COL_NonDiscountPrice = "NonDiscountPrice"
        /**
         * FreeItem is stored as the text "true" or "false". The per-item lookups compare it with
         * freeStatus.toString(), so a paid line and a free line of the same item and unit are
         * found separately.
         */
        private const val COL_FreeItem = "FreeItem"
        private const val COL_LineAmountInclVat = "LineAmountInclVat"
        private const val COL_DiscountPercentValue = "DiscountPercentValue"
        private const val COL_SalesLineDiscountValue = "SalesLineDiscountValue"

        /**
         * Creates the table only when it is missing, so calling this on every database open leaves
         * existing rows in place. With a null db nothing runs, and SQL errors are printed rather
         * than thrown.
         */
        fun TableCreate(db: SQLiteDatabase?) {

            try {

                // The composite primary key lets the same document and line number exist once as a
                // current line ('false') and once as a last-invoice row ('true'). A second insert
                // with all three values equal fails with a constraint error. SQLite gives NVARCHAR
                // columns text affinity and does not enforce the (50) length; FLOAT columns get
                // real affinity.
                val createQuery = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "$COL_DocumentNo NVARCHAR(50) NOT NULL," +
                        "$COL_ItemName NVARCHAR,$COL_ItemNo NVARCHAR NOT NULL," +
                        "$COL_ItemUnit NVARCHAR,$COL_ItemUnitPrice FLOAT," +
                        "$COL_LastInvoice NVARCHAR(50) NOT NULL," +
                        "$COL_CurrentStock  FLOAT,$COL_LineAmount  FLOAT," +
                        "$COL_LineNo  FLOAT,$COL_OrderDate  DATETIME," +
                        "$COL_Quantity  FLOAT,$COL_ReturnReasonCode  NVARCHAR," +
                        "$COL_SalesPersonCode  NVARCHAR,$COL_TimeStamp  NVARCHAR," +
                        "$COL_LineDiscount  FLOAT,$COL_NonDiscountPrice  FLOAT," +
                        "$COL_FreeItem  NVARCHAR,$COL_LineAmountInclVat  FLOAT," +
                        "$COL_DiscountPercentValue  FLOAT," +
                        "$COL_SalesLineDiscountValue  FLOAT," +
                        "constraint keys primary key($COL_DocumentNo,$COL_LineNo,$COL_LastInvoice))"
                // The safe call skips the statement when db is null, so the caller gets no error
                // and no table.
                db?.execSQL(createQuery)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Removes the table and all its rows; IF EXISTS keeps a missing table from raising an
         * error. A null db is skipped and failures are only printed.
         */
        fun DropTable(db: SQLiteDatabase?) {
            try {

                val dropQuery = "DROP TABLE IF EXISTS $TABLE_NAME "
                db?.execSQL(dropQuery)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the table with the current schema while keeping its rows. It creates
         * New_SalesLine, copies every row read by readDataForUpgradeTable into it, drops SalesLine
         * and renames the copy. All of this happens in one transaction that commits only when
         * every row was copied. A null db throws NullPointerException to the caller.
         */
        @SuppressLint("Recycle")
        @Suppress("DEPRECATION")
        fun FullAlterTable(db: SQLiteDatabase?) {

            // Foreign key enforcement is changed before beginTransaction because Android refuses
            // to change this setting while a transaction is open.
            db!!.setForeignKeyConstraintsEnabled(false)
            db.beginTransaction()

            //New Table Create
            val createQuery =
                "New_SalesLine".let {
                    "CREATE TABLE IF NOT EXISTS $it (" +
                            "$COL_DocumentNo NVARCHAR(50) NOT NULL," +
                            "$COL_ItemName NVARCHAR,$COL_ItemNo NVARCHAR NOT NULL," +
                            "$COL_ItemUnit NVARCHAR,$COL_ItemUnitPrice FLOAT," +
                            "$COL_LastInvoice NVARCHAR(50) NOT NULL," +
                            "$COL_CurrentStock  FLOAT,$COL_LineAmount  FLOAT," +
                            "$COL_LineNo  FLOAT,$COL_OrderDate  DATETIME," +
                            "$COL_Quantity  FLOAT,$COL_ReturnReasonCode  NVARCHAR," +
                            "$COL_SalesPersonCode  NVARCHAR,$COL_TimeStamp  NVARCHAR," +
                            "$COL_LineDiscount  FLOAT,$COL_NonDiscountPrice  FLOAT," +
                            "$COL_FreeItem  NVARCHAR,$COL_LineAmountInclVat  FLOAT," +
                            "$COL_DiscountPercentValue  FLOAT," +
                            "$COL_SalesLineDiscountValue  FLOAT," +
                            "constraint keys primary key($COL_DocumentNo,$COL_LineNo,$COL_LastInvoice))"
                }
            // The temporary table uses the same column order as TableCreate, so the positional
            // INSERT below lines up with it.
            db.execSQL(createQuery)

            //add all old data in new table
            val readData = readDataForUpgradeTable(db)
            // Twenty placeholders, one per column in CREATE order. The statement is compiled once
            // and rebound for each row.
            val stmt = db.compileStatement(
                "INSERT INTO " + "New_SalesLine" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            )
            // Becomes true only after the loop has inserted every row. If any bind or insert
            // throws, it stays false and the finally block rolls the whole rebuild back.
            var copied = false
            try {
                // Runs once per old row. An empty old table leaves the new table empty but still
                // counts as a successful copy.
                for (readObject in readData) {

                    // Clears the previous row's values so none of them carry into this row.
                    stmt.clearBindings()
                    // bindString rejects null, so text fields that are null, for example because
                    // the old table lacked that column, are written as "" and numeric ones as 0.0.
                    stmt.bindString(1, readObject.documentNo ?: "")
                    stmt.bindString(2, readObject.itemName ?: "")
                    stmt.bindString(3, readObject.itemNo ?: "")
                    stmt.bindString(4, readObject.itemUnit ?: "")
                    stmt.bindDouble(5, readObject.itemUnitPrice ?: 0.0)
                    // The flag is written as its text form, so copied rows still match the 'true'
                    // and 'false' filters used by the queries.
                    stmt.bindString(6, readObject.lastInvoice.toString())
                    stmt.bindDouble(7, readObject.currentStock ?: 0.0)
                    stmt.bindDouble(8, readObject.lineAmount ?: 0.0)
                    // LineNo is part of the primary key together with DocumentNo and LastInvoice;
                    // two old rows that share all three make executeInsert throw and cancel the
                    // copy.
                    stmt.bindDouble(9, readObject.lineNo ?: 0.0)
                    stmt.bindString(10, readObject.orderDate ?: "")
                    stmt.bindDouble(11, readObject.quantity ?: 0.0)
                    stmt.bindString(12, readObject.returnReasonCode ?: "")
                    stmt.bindString(13, readObject.salesPersonCode ?: "")
                    stmt.bindString(14, readObject.timeStamp ?: "")
                    stmt.bindDouble(15, readObject.lineDiscount)
                    stmt.bindDouble(16, readObject.nonDiscountPrice)
                    stmt.bindString(17, readObject.freeItem.toString())
                    stmt.bindDouble(18, readObject.lineAmountInclVat)
                    stmt.bindDouble(19, readObject.discountPercentValue)
                    stmt.bindDouble(20, readObject.salesLineDiscountValue)

                    // Each insert joins the transaction begun above, so nothing becomes visible
                    // unless the transaction is later marked successful.
                    stmt.executeInsert()

                }
                // Reached only when the loop finished without an exception.
                copied = true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The statement is closed before the DDL below runs. The drop and rename run
                // whether or not the copy finished; when copied is false they are undone together
                // with the inserts by endTransaction, and the old table stays as it was.
                stmt.close()

                //Old table drop
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")

                //New Table rename to Old Table
                db.execSQL("ALTER TABLE ${"New_SalesLine"} RENAME TO $TABLE_NAME")


                // Without this mark, endTransaction rolls back the create, the inserts, the drop
                // and the rename as one unit.
                if (copied) db.setTransactionSuccessful()
                db.endTransaction()
                db.setForeignKeyConstraintsEnabled(false)
            }

        }

        /**
         * Reads every row of the existing table into models, setting a field only when the table
         * has its column. This lets FullAlterTable read a table built with fewer columns; fields
         * whose column is missing keep the model's defaults. There is no try block, so query
         * errors reach the caller, and a null db throws.
         */
        @SuppressLint("Range")
        fun readDataForUpgradeTable(db: SQLiteDatabase?): ArrayList<SalesLineModel.SalesLine> {

            var oldColumns = ArrayList<String>()
            val PRAGMA = "PRAGMA table_info($TABLE_NAME)"
            // The cursor is closed right after the names are collected, before the data query
            // opens.
            val c5 = db!!.rawQuery(PRAGMA, null)
            if (c5.moveToFirst()) {
                do {
                    oldColumns.add(
                        c5.getString(
                            c5.getColumnIndex("name")
                        )
                    )
                } while (c5.moveToNext())
            }
            c5.close()

            val data = ArrayList<SalesLineModel.SalesLine>()
            // Selects every row, current and last-invoice alike, so the rebuild keeps both kinds.
            val query = "select * from $TABLE_NAME"
            val cursor = db.rawQuery(query, null)
            if (cursor.moveToFirst()) {
                do {

                    val salesLineModel = SalesLineModel.SalesLine()

                    if (COL_DocumentNo in oldColumns) {
                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                    }
                    if (COL_ItemName in oldColumns) {
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                    }
                    if (COL_ItemNo in oldColumns) {
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                    }
                    if (COL_ItemUnit in oldColumns) {
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                    }
                    if (COL_ItemUnitPrice in oldColumns) {
                        // A NULL cell read with getDouble comes back as 0.0, so a stored NULL and
                        // a stored zero look the same once read.
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))
                    }
                    if (COL_LastInvoice in oldColumns) {
                        // parseBoolean returns true only for the text "true" in any letter case;
                        // NULL or any other text gives false.
                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                    }
                    if (COL_CurrentStock in oldColumns) {
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                    }
                    if (COL_LineAmount in oldColumns) {
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                    }
                    if (COL_LineNo in oldColumns) {
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                    }
                    if (COL_OrderDate in oldColumns) {
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                    }
                    if (COL_Quantity in oldColumns) {
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                    }
                    if (COL_ReturnReasonCode in oldColumns) {
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                    }
                    if (COL_SalesPersonCode in oldColumns) {
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                    }
                    if (COL_TimeStamp in oldColumns) {
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    }
                    if (COL_LineDiscount in oldColumns) {
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                    }
                    if (COL_NonDiscountPrice in oldColumns) {
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                    }
                    if (COL_FreeItem in oldColumns) {
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                    }
                    if (COL_LineAmountInclVat in oldColumns) {
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                    }
                    if (COL_DiscountPercentValue in oldColumns) {
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                    }
                    if (COL_SalesLineDiscountValue in oldColumns) {
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))
                    }

                    // One model per row, added in cursor order.
                    data.add(salesLineModel)

                } while (cursor.moveToNext())
            }
            cursor.close()
            return data
        }

        /**
         * Returns every row of the table, with no filter on document or LastInvoice. Any exception
         * is swallowed and the rows read before it are returned, so an error can look like an
         * empty or shorter list. A null db also ends with an empty list.
         */
        @SuppressLint("Recycle", "Range")
        fun readData(db: SQLiteDatabase?): ArrayList<SalesLineModel.SalesLine> {

            val data = ArrayList<SalesLineModel.SalesLine>()

            try {

                val query = "select * from $TABLE_NAME"
                // The db!! null check is inside the try, so a null database produces the empty
                // list rather than an exception.
                val cursor = db!!.rawQuery(query, null)
                if (cursor.moveToFirst()) {
                    do {

                        val salesLineModel = SalesLineModel.SalesLine()

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        // The stored text becomes a Boolean again; anything other than "true"
                        // reads as false.
                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))

                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                        // Rows are added in the order SQLite returns them, since the query has no
                        // ORDER BY.
                        data.add(salesLineModel)

                    } while (cursor.moveToNext())
                }

                cursor.close()
            } catch (ex: Exception) {

            }

            return data
        }

        /**
         * Returns the quantity of the current line that matches document, item, unit and free
         * flag. With no match, or when the query fails, it returns 0.0. If several rows match,
         * each overwrites the result, so the quantity of the last row the cursor returns is kept.
         * Every column is read into a model, but only the quantity is used.
         */
        @SuppressLint("Recycle", "Range")
        fun getLineQuantity(
            db: SQLiteDatabase?,
            docNo: String,
            itemNo: String,
            unit: String,
            freeStatus: Boolean
        ): Double {

            var quantity = 0.0

            try {

                // The four values are bound as arguments; LastInvoice is fixed to 'false', so
                // last-invoice rows never count.
                val query =
                    "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                            "$COL_ItemNo=? and " +
                            "$COL_ItemUnit=? and " +
                            "$COL_FreeItem=? and " +
                            "$COL_LastInvoice='false' "
                // freeStatus.toString() gives "true" or "false", matching the text stored in
                // FreeItem.
                val cursor = db!!.rawQuery(query, arrayOf(docNo, itemNo, unit, freeStatus.toString()))
                if (cursor.moveToFirst()) {
                    do {

                        val salesLineModel = SalesLineModel.SalesLine()

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                        // A null quantity throws here, inside the try, and the method returns
                        // whatever value was found before, which is 0.0 when this is the first
                        // row.
                        quantity = salesLineModel.quantity!!

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return quantity
        }

        /**
         * Returns the current line that matches document, item, unit and free flag as a model. All
         * matching rows are written into the same object, so the last row the cursor returns wins.
         * With no match or an error, the caller gets a fresh SalesLine with the model's default
         * values rather than null.
         */
        @SuppressLint("Recycle", "Range")
        fun getLine(
            db: SQLiteDatabase?,
            docNo: String,
            itemNo: String,
            unit: String,
            freeStatus: Boolean
        ): SalesLineModel.SalesLine {

            // Created before the query so there is always an object to return, even when nothing
            // matches.
            val salesLineModel = SalesLineModel.SalesLine()
            try {

                val query =
                    "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                            "$COL_ItemNo=? and " +
                            "$COL_ItemUnit=? and " +
                            "$COL_FreeItem=? and " +
                            "$COL_LastInvoice='false' "
                // Same filter and argument order as getLineQuantity, so both methods find the same
                // row for the same arguments.
                val cursor = db!!.rawQuery(query, arrayOf(docNo, itemNo, unit, freeStatus.toString()))
                if (cursor.moveToFirst()) {
                    do {

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return salesLineModel
        }

        /**
         * Returns ItemUnitPrice of the matching current line, taken from the last row the cursor
         * returns, or 0.0 when nothing matches or the query fails. The query selects every column,
         * but only the price is read.
         */
        @SuppressLint("Recycle", "Range")
        fun getLinePrice(
            db: SQLiteDatabase?,
            docNo: String,
            itemNo: String,
            unit: String,
            freeStatus: Boolean
        ): Double {

            var itemUnitPrice = 0.0
            try {

                val query =
                    "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                            "$COL_ItemNo=? and " +
                            "$COL_ItemUnit=? and " +
                            "$COL_FreeItem=? and " +
                            "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo, itemNo, unit, freeStatus.toString()))
                if (cursor.moveToFirst()) {
                    do {
                        // A NULL price reads as 0.0, so it cannot be told apart from a missing
                        // line.
                        itemUnitPrice = cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return itemUnitPrice
        }

        /**
         * Returns true when at least one current line matches document, item, unit and free flag.
         * Each row sets the same value, so finding one row already decides the result. A failed
         * query returns false, the same as no match.
         */
        @SuppressLint("Recycle")
        fun getItemInLinesVisibleStatus(
            db: SQLiteDatabase?,
            docNo: String,
            itemNo: String,
            unit: String,
            freeStatus: Boolean
        ): Boolean {

            var itemVisible = false
            try {

                val query = "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_ItemNo=? and " +
                        "$COL_ItemUnit=? and " +
                        "$COL_FreeItem=? and " +
                        "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo, itemNo, unit, freeStatus.toString()))
                if (cursor.moveToFirst()) {
                    do {

                        // Setting the flag on every row changes nothing after the first, since
                        // moveToFirst succeeding already means a match exists.
                        itemVisible = true

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return itemVisible
        }

        /**
         * Returns LineDiscount of the matching current line, or 0.0 when nothing matches or the
         * query fails. With several matches, the last row the cursor returns wins.
         */
        @SuppressLint("Recycle", "Range")
        fun getLineDiscount(
            db: SQLiteDatabase?,
            docNo: String,
            itemNo: String,
            unit: String,
            freeStatus: Boolean
        ): Double {

            var lineDiscountValue = 0.0
            try {

                // Only the LineDiscount column is selected, so the cursor has a single column and
                // getColumnIndex below finds it at index 0.
                val query =
                    "select $COL_LineDiscount from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                            "$COL_ItemNo=? and " +
                            "$COL_ItemUnit=? and " +
                            "$COL_FreeItem=? and " +
                            "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo, itemNo, unit, freeStatus.toString()))
                if (cursor.moveToFirst()) {
                    do {
                        lineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return lineDiscountValue
        }

        /**
         * Returns every current line of one item in one document, across all units and both free
         * and paid lines. Unlike the per-line lookups above, it has no unit or FreeItem filter.
         * Errors are swallowed, and the rows read so far are returned.
         */
        @SuppressLint("Range")
        fun getItemLines(
            db: SQLiteDatabase?,
            docNo: String,
            itemNo: String
        ): ArrayList<SalesLineModel.SalesLine> {

            val data = ArrayList<SalesLineModel.SalesLine>()

            try {

                // Only two arguments are bound, in the order document then item, matching the two
                // ? marks.
                val query = "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_ItemNo=? and " +
                        "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo, itemNo))
                if (cursor.moveToFirst()) {
                    do {

                        val salesLineModel = SalesLineModel.SalesLine()

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                        data.add(salesLineModel)

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return data
        }

        /**
         * Returns the current lines of a document whose quantity is above zero. For example, lines
         * with quantities 3, 0 and -1 give a list holding only the first. Errors return what was
         * read before the failure.
         */
        @SuppressLint("Range")
        fun getOrderLines(
            db: SQLiteDatabase?,
            docNo: String
        ): ArrayList<SalesLineModel.SalesLine> {

            val data = ArrayList<SalesLineModel.SalesLine>()

            try {

                // Quantity > 0 leaves out lines that were zeroed but not deleted, as well as
                // negative quantities.
                val query = "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_Quantity > 0 and " +
                        "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo))
                if (cursor.moveToFirst()) {
                    do {

                        val salesLineModel = SalesLineModel.SalesLine()

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                        data.add(salesLineModel)

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return data
        }

        /**
         * Returns the last-invoice rows of a document, those stored with LastInvoice 'true',
         * keeping only positive quantities. These rows come from insertData, which replaces all of
         * them on each call.
         */
        @SuppressLint("Range")
        fun getLastInvoiceLines(
            db: SQLiteDatabase?,
            docNo: String
        ): ArrayList<SalesLineModel.SalesLine> {

            val data = ArrayList<SalesLineModel.SalesLine>()

            try {

                // The flag is 'true' here, unlike every other lookup in this controller.
                val query = "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_LastInvoice='true' and " +
                        "$COL_Quantity > 0"
                val cursor = db!!.rawQuery(query, arrayOf(docNo))
                if (cursor.moveToFirst()) {
                    do {

                        val salesLineModel = SalesLineModel.SalesLine()

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                        data.add(salesLineModel)

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return data
        }

        /**
         * Returns the current lines of a document whose item name contains the filter text. The
         * filter is wrapped in % and bound as an argument. SQLite LIKE ignores case for ASCII
         * letters, and % or _ inside the filter act as wildcards. An empty filter becomes "%%",
         * which matches every row with a non-null name. Unlike the other lookups, a failure is
         * printed before the partial list is returned.
         */
        @SuppressLint("Range")
        fun getOrderFilterLines(
            db: SQLiteDatabase?,
            docNo: String,
            filter: String
        ): ArrayList<SalesLineModel.SalesLine> {

            val data = ArrayList<SalesLineModel.SalesLine>()

            try {
                val query = "select * from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_LastInvoice='false' and " +
                        "$COL_ItemName LIKE ?"

                // The wildcards are added here instead of in the SQL text, so the filter is only
                // bound as a value and never becomes part of the statement.
                val cursor = db!!.rawQuery(query, arrayOf(docNo, "%$filter%"))
                if (cursor.moveToFirst()) {
                    do {

                        val salesLineModel = SalesLineModel.SalesLine()

                        salesLineModel.documentNo =
                            cursor.getString(cursor.getColumnIndex(COL_DocumentNo))
                        salesLineModel.itemName =
                            cursor.getString(cursor.getColumnIndex(COL_ItemName))
                        salesLineModel.itemNo = cursor.getString(cursor.getColumnIndex(COL_ItemNo))
                        salesLineModel.itemUnit =
                            cursor.getString(cursor.getColumnIndex(COL_ItemUnit))
                        salesLineModel.itemUnitPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_ItemUnitPrice))


                        salesLineModel.lastInvoice = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_LastInvoice))
                        )
                        salesLineModel.currentStock =
                            cursor.getDouble(cursor.getColumnIndex(COL_CurrentStock))
                        salesLineModel.lineAmount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmount))
                        salesLineModel.lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                        salesLineModel.orderDate =
                            cursor.getString(cursor.getColumnIndex(COL_OrderDate))
                        salesLineModel.quantity =
                            cursor.getDouble(cursor.getColumnIndex(COL_Quantity))
                        salesLineModel.returnReasonCode =
                            cursor.getString(cursor.getColumnIndex(COL_ReturnReasonCode))
                        salesLineModel.salesPersonCode =
                            cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        salesLineModel.timeStamp =
                            cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        salesLineModel.lineDiscount =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineDiscount))
                        salesLineModel.nonDiscountPrice =
                            cursor.getDouble(cursor.getColumnIndex(COL_NonDiscountPrice))
                        salesLineModel.freeItem = java.lang.Boolean.parseBoolean(
                            cursor.getString(cursor.getColumnIndex(COL_FreeItem))
                        )
                        salesLineModel.lineAmountInclVat =
                            cursor.getDouble(cursor.getColumnIndex(COL_LineAmountInclVat))
                        salesLineModel.discountPercentValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_DiscountPercentValue))
                        salesLineModel.salesLineDiscountValue =
                            cursor.getDouble(cursor.getColumnIndex(COL_SalesLineDiscountValue))

                        data.add(salesLineModel)

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return data
        }

        /**
         * Returns LineNo of the last current row the cursor returns for the document, or 0.0 when
         * it has no current lines or the query fails. The query has neither ORDER BY nor MAX, so
         * the result follows the row order SQLite produces.
         */
        @SuppressLint("Recycle", "Range")
        fun getLastLineNo(db: SQLiteDatabase?, docNo: String): Double {

            var lineNo = 0.0
            try {

                // Only LineNo is selected, and last-invoice rows are left out, so their line
                // numbers never affect the result.
                val query = "select $COL_LineNo from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo))
                if (cursor.moveToFirst()) {
                    do {
                        lineNo = cursor.getDouble(cursor.getColumnIndex(COL_LineNo))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return lineNo
        }

        /**
         * Sums LineAmountInclVat over the document's current lines. For example, lines of 10.5 and
         * 4.5 give 15.0. An aggregate query always returns one row; with no matching lines SUM
         * yields NULL, which getDouble reads as 0.0.
         */
        @SuppressLint("Recycle")
        fun getOrderAmount(db: SQLiteDatabase?, docNo: String): Double {

            var amount = 0.0
            try {

                val query = "select SUM($COL_LineAmountInclVat) from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo))
                if (cursor.moveToFirst()) {
                    do {
                        // The aggregate has no column name to look up, so it is read by position
                        // 0.
                        amount = cursor.getDouble(0)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return amount
        }

        /**
         * Same as getOrderAmount, but over LineAmount, the amount column used without VAT. A
         * document with no current lines also gives 0.0 here.
         */
        @SuppressLint("Recycle")
        fun getTotalLineAmount(db: SQLiteDatabase?, docNo: String): Double {

            var amount = 0.0
            try {

                val query = "select SUM($COL_LineAmount) from $TABLE_NAME WHERE $COL_DocumentNo=? and " +
                        "$COL_LastInvoice='false' "
                val cursor = db!!.rawQuery(query, arrayOf(docNo))
                if (cursor.moveToFirst()) {
                    do {
                        amount = cursor.getDouble(0)
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (ex: Exception) {

            }

            return amount
        }

        /**
         * Replaces all last-invoice rows with the given list inside one transaction. It deletes
         * every row whose LastInvoice is 'true', across all documents, and then inserts each list
         * item as it is. Returns true on commit. Any failure rolls back both the delete and the
         * inserts and returns false. A null db, null list, null element, null text field or
         * duplicate key all end in false.
         */
        fun insertData(
            salesLineList: List<SalesLineModel.SalesLine?>?,
            db: SQLiteDatabase?
        ): Boolean {

            // Compiled before the transaction starts. When db is null, stmt stays null and the
            // later db!! throws inside the try, so the method returns false.
            val stmt = db?.compileStatement(
                "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            )
            // Everything up to setTransactionSuccessful forms one unit, so the old last-invoice
            // rows survive if any insert fails.
            db?.beginTransaction()
            try {

                // The delete has no document filter, so the last-invoice rows of every document
                // are removed. Rows with LastInvoice 'false' stay, and a list item whose three key
                // values match one of them makes executeInsert throw.
                db!!.delete(TABLE_NAME, "$COL_LastInvoice='${true.toString()}'", null)
                for (salesLineModel in salesLineList!!) {

                    stmt?.clearBindings()
                    // bindString rejects null, so a missing text field, or a null element where
                    // every field reads as null, throws and fails the whole batch.
                    stmt?.bindString(1, salesLineModel?.documentNo)
                    stmt?.bindString(2, salesLineModel?.itemName)
                    stmt?.bindString(3, salesLineModel?.itemNo)
                    stmt?.bindString(4, salesLineModel?.itemUnit)
                    // The !! checks throw when a numeric field is null; the catch turns that into
                    // false and a rolled-back transaction.
                    stmt?.bindDouble(5, salesLineModel?.itemUnitPrice!!)
                    // The item's own flag is written, so the method inserts exactly what the list
                    // holds and does not force LastInvoice to 'true'.
                    stmt?.bindString(6, salesLineModel?.lastInvoice.toString())
                    stmt?.bindDouble(7, salesLineModel?.currentStock!!)
                    stmt?.bindDouble(8, salesLineModel?.lineAmount!!)
                    stmt?.bindDouble(9, salesLineModel?.lineNo!!)
                    stmt?.bindString(10, salesLineModel?.orderDate)
                    stmt?.bindDouble(11, salesLineModel?.quantity!!)
                    stmt?.bindString(12, salesLineModel?.returnReasonCode)
                    stmt?.bindString(13, salesLineModel?.salesPersonCode)
                    stmt?.bindString(14, salesLineModel?.timeStamp)
                    stmt?.bindDouble(15, salesLineModel?.lineDiscount!!)
                    stmt?.bindDouble(16, salesLineModel?.nonDiscountPrice!!)
                    stmt?.bindString(17, salesLineModel?.freeItem.toString())
                    stmt?.bindDouble(18, salesLineModel?.lineAmountInclVat!!)
                    stmt?.bindDouble(19, salesLineModel?.discountPercentValue!!)
                    stmt?.bindDouble(20, salesLineModel?.salesLineDiscountValue!!)

                    stmt?.executeInsert()

                }
                // Reached only after every item was inserted; it marks the delete and all inserts
                // for commit.
                db.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // The return still runs the finally block, which closes the statement and ends the
                // transaction without the success mark, rolling it back.
                return false
            } finally {
                stmt?.close()
                db?.endTransaction()
            }
            return true
        }

        /**
         * Inserts one current line after applying the best line discount from globalFunctions.
         * When that percentage is above zero, LineAmount and LineAmountInclVat are each reduced by
         * it, and the percentage is stored in SalesLineDiscountValue. A null model throws before
         * the transaction starts. Insert errors, such as a row with the same document, line number
         * and flag, return false with nothing written.
         */
        fun addItemInOrder(
            salesLineModel: SalesLineModel.SalesLine?, db: SQLiteDatabase?
        ): Boolean {


            //=============== Line Discount ================================

            val bestDiscountValue = globalFunctions.GetBestLineDiscountDbFunction(
                db, salesLineModel!!.itemNo, salesLineModel.itemUnit, salesLineModel.documentNo, salesLineModel.quantity!!
            )
            val lineAmount: Double
            val amountInclVat: Double
            // Only a positive percentage changes the amounts. Zero or a negative value leaves them
            // as given, and the percentage is still stored in column 20.
            if (bestDiscountValue > 0.0) {

                // Takes the percentage off the given amount. With lineAmount 200.0 and a
                // percentage of 10.0, this gives 200.0 - 200.0 * 10.0 / 100.0 = 180.0.
                lineAmount = salesLineModel.lineAmount!!.minus(
                    salesLineModel.lineAmount!!.times(bestDiscountValue).div(100.0)
                )
                // Same reduction on the VAT-inclusive amount. For example, 240.0 with 10.0 percent
                // gives 216.0.
                amountInclVat = salesLineModel.lineAmountInclVat.minus(
                    salesLineModel.lineAmountInclVat.times(bestDiscountValue).div(100.0)
                )
            } else {

                lineAmount = salesLineModel.lineAmount!!
                amountInclVat = salesLineModel.lineAmountInclVat

            }
            //==============================================================


            val stmt = db?.compileStatement(
                "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            )
            // A transaction around a single insert, so a failure leaves no partial row and the
            // finally block always ends it.
            db?.beginTransaction()
            try {

                // The statement is new, so clearing its bindings only resets it before the values
                // are bound.
                stmt?.clearBindings()
                stmt?.bindString(1, salesLineModel.documentNo)
                stmt?.bindString(2, salesLineModel.itemName)
                stmt?.bindString(3, salesLineModel.itemNo)
                stmt?.bindString(4, salesLineModel.itemUnit)
                stmt?.bindDouble(5, salesLineModel.itemUnitPrice!!)
                stmt?.bindString(6, salesLineModel.lastInvoice.toString())
                stmt?.bindDouble(7, salesLineModel.currentStock!!)
                // The reduced amount from above is stored, not the model's lineAmount, and the
                // model itself is left unchanged.
                stmt?.bindDouble(8, lineAmount)

                stmt?.bindDouble(9, salesLineModel.lineNo!!)
                stmt?.bindString(10, salesLineModel.orderDate)
                stmt?.bindDouble(11, salesLineModel.quantity!!)
                stmt?.bindString(12, salesLineModel.returnReasonCode)
                stmt?.bindString(13, salesLineModel.salesPersonCode)
                stmt?.bindString(14, salesLineModel.timeStamp)
                stmt?.bindDouble(15, salesLineModel.lineDiscount)
                stmt?.bindDouble(16, salesLineModel.nonDiscountPrice)
                stmt?.bindString(17, salesLineModel.freeItem.toString())
                // The reduced VAT-inclusive amount goes in; getOrderAmount later sums this column.
                stmt?.bindDouble(18, amountInclVat)
                stmt?.bindDouble(19, salesLineModel.discountPercentValue)
                // The percentage found by the discount lookup replaces the model's
                // salesLineDiscountValue. updateLineQuantity later reads this percentage from the
                // model to take the same discount off recalculated amounts.
                stmt?.bindDouble(20, bestDiscountValue)

                stmt?.executeInsert()

                db?.setTransactionSuccessful()
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Returning from the catch still runs the finally block, so the statement is
                // closed and the transaction is rolled back.
                return false
            } finally {
                stmt?.close()
                db?.endTransaction()
            }
            return true
        }

        /**
         * Writes a new price, quantity, amounts and discount fields to an existing line. The
         * model's salesLineDiscountValue percentage is taken off the model's lineAmount and
         * lineAmountInclVat first, so those two need to be the undiscounted amounts for the new
         * quantity. Errors, including a null model or database, are printed and not reported to
         * the caller.
         */
        fun updateLineQuantity(
            salesLineModel: SalesLineModel.SalesLine?, database: SQLiteDatabase?
        ) {
            try {

                // Calculate Amount
                val calculatedLineAmount: Double
                val calculatedLineAmountInclVat: Double
                // Same positive-only rule as addItemInOrder. For example, lineAmount 50.0 with a
                // stored percentage of 10.0 writes 45.0, and a percentage of 0.0 writes 50.0
                // unchanged.
                if (salesLineModel!!.salesLineDiscountValue > 0.0) {

                    calculatedLineAmount = salesLineModel.lineAmount!! - (salesLineModel.lineAmount!! *
                            salesLineModel.salesLineDiscountValue) / 100
                    calculatedLineAmountInclVat =
                        salesLineModel.lineAmountInclVat - (salesLineModel.lineAmountInclVat *
                                salesLineModel.salesLineDiscountValue) / 100

                } else {
                    calculatedLineAmount = salesLineModel.lineAmount!!
                    calculatedLineAmountInclVat = salesLineModel.lineAmountInclVat
                }

                // SalesLineDiscountValue is not among the updated columns, so the row keeps the
                // percentage stored when it was inserted.
                val contentValuesPrinterLines = ContentValues()
                contentValuesPrinterLines.put(COL_ItemUnitPrice, salesLineModel.itemUnitPrice)
                contentValuesPrinterLines.put(COL_Quantity, salesLineModel.quantity)
                contentValuesPrinterLines.put(COL_LineAmount, calculatedLineAmount)
                contentValuesPrinterLines.put(
                    COL_LineAmountInclVat,
                    calculatedLineAmountInclVat
                )
                contentValuesPrinterLines.put(
                    COL_LineDiscount,
                    salesLineModel.lineDiscount
                )
                contentValuesPrinterLines.put(
                    COL_DiscountPercentValue,
                    salesLineModel.discountPercentValue
                )
                // The match uses DocumentNo, LineNo and the line's own LastInvoice value, so a
                // current line and a last-invoice copy with the same numbers stay apart. LineNo is written into the SQL the
                // way Kotlin prints a Double, such as 3.0, and SQLite compares it numerically with
                // the stored FLOAT.
                database!!.update(
                    TABLE_NAME, contentValuesPrinterLines,
                    "$COL_DocumentNo=? and $COL_LineNo=${salesLineModel.lineNo} and $COL_LastInvoice=?",
                    arrayOf(salesLineModel.documentNo.toString(), salesLineModel.lastInvoice.toString())
                )


            } catch (e: Exception) {
                // The method returns nothing, so a failed update and an update that matched no row
                // look the same to the caller.
                e.printStackTrace()
            }
        }

        /**
         * Sets the return reason code of a line. The WHERE clause matches DocumentNo and LineNo
         * only, without LastInvoice, so a current line and a last-invoice row with the same two
         * values both get the new code. Errors are printed and not reported.
         */
        fun updateSalesLineReturnReassonCode(
            salesLineModel: SalesLineModel.SalesLine?, database: SQLiteDatabase?
        ) {
            try {

                val contentValuesPrinterLines = ContentValues()
                contentValuesPrinterLines.put(COL_ReturnReasonCode, salesLineModel!!.returnReasonCode)

                database!!.update(
                    TABLE_NAME, contentValuesPrinterLines,
                    "$COL_DocumentNo=? and $COL_LineNo=${salesLineModel.lineNo}",
                    arrayOf(salesLineModel.documentNo.toString())
                )


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Deletes the row with this document and line number and the line's own LastInvoice
         * value. A null line or database throws to the caller.
         */
        fun deleteSelectedLine(
            salesLineModel: SalesLineModel.SalesLine?,
            database: SQLiteDatabase?
        ) {
            // delete returns the number of rows removed; it is not passed on, so callers cannot
            // tell whether any row matched.
            database!!.delete(
                TABLE_NAME,
                "$COL_DocumentNo=? and $COL_LineNo=${salesLineModel!!.lineNo} and $COL_LastInvoice=?",
                arrayOf(salesLineModel.documentNo.toString(), salesLineModel.lastInvoice.toString())
            )
        }

        /**
         * A null WHERE clause removes every row of every document, current and last-invoice alike,
         * while the table itself stays. A null database throws to the caller.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }

        /**
         * Removes all rows of the document whatever their LastInvoice value, so its current lines
         * and its last-invoice rows go together. A null database throws.
         */
        fun deleteOrderLines(docNo: String, database: SQLiteDatabase?) {
            database!!.delete(
                TABLE_NAME, "$COL_DocumentNo=?", arrayOf(docNo)
            )
        }

        /**
         * Same as deleteOrderLines, with the arguments in the order of the other controllers'
         * deleteData.
         */
        fun deleteData(database: SQLiteDatabase?, documentNo: String) {
            deleteOrderLines(documentNo, database)
        }

    }
}
