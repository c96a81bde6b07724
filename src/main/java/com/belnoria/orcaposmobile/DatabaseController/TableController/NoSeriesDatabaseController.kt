/*
 * Keeps a SQLite table of number series, each row holding a code (primary key), a last used number
 * stored as text, and a type. Every member sits in a companion object and takes the database as a
 * parameter, so the only shared state is the table itself. TableCreate and DropTable set up or
 * remove the table, and FullAlterTable rebuilds it by creating a temporary copy, filling it
 * through readDataForUpgradeTable, then dropping the old table and renaming the copy. Readers
 * parse LastUsedNo back to Int, the three getters pick one row by type, insertNoSeries bulk-loads
 * in one transaction, and updateLastUsedNo writes back a counter by code.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.NoSeries

class NoSeriesDatabaseController {

    companion object DatabaseController {
        /**
         * These names are used both in the CREATE statements and in the cursor lookups, so
         * renaming one changes the schema and the reads together; updateLastUsedNo spells its
         * column names out literally and would not follow.
         */
        private const val TABLE_NAME = "NoSeries"
        private const val COL_Code = "Code"
        private const val COL_LastUsedNo = "LastUsedNo"
        private const val COL_Type = "Type"

        /**
         * A null database does nothing because of the safe call, and SQL errors are printed and
         * swallowed.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val tableCreate = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(tableCreate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * IF NOT EXISTS makes repeated calls harmless; LastUsedNo is text in the table, which is
         * why every reader converts it with toInt.
         */
        fun TableCreate(database: SQLiteDatabase?) {

            try {
                val tableCreate =
                    (" CREATE TABLE IF NOT EXISTS $TABLE_NAME( " +
                            "$COL_Code NVARCHAR(50) PRIMARY KEY , " +
                            "$COL_LastUsedNo NVARCHAR(50), " +
                            "$COL_Type NVARCHAR(50))")
                database?.execSQL(tableCreate)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun FullAlterTable(database: SQLiteDatabase?) {
            // This must come before beginTransaction because Android refuses to change foreign key
            // enforcement while a transaction is open; a null database throws here.
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()

            // The copy is built as "New_NoSeries" and later renamed over the original.
            val tempTableName = "New_$TABLE_NAME"
            val createTemp =
                " CREATE TABLE IF NOT EXISTS $tempTableName( " +
                        "$COL_Code NVARCHAR(50) PRIMARY KEY , " +
                        "$COL_LastUsedNo NVARCHAR(50), " +
                        "$COL_Type NVARCHAR(50))"
            database.execSQL(createTemp)


            // Old rows are read while the original table still exists and are held in memory until
            // copied.
            val oldData = readDataForUpgradeTable(database)

            val noSeriesInsert = "INSERT INTO $tempTableName VALUES(?,?,?)"
            val noSeriesStatement = database.compileStatement(noSeriesInsert)

            try {
                for (item in oldData) {
                    noSeriesStatement?.clearBindings()

                    // bindString rejects null, so a missing code or type is stored as an empty
                    // string instead.
                    noSeriesStatement?.bindString(1, item.noSeriesCode ?: "")
                    noSeriesStatement?.bindString(2, item.lastUsedNo.toString())
                    noSeriesStatement?.bindString(3, item.type ?: "")

                    noSeriesStatement?.executeInsert()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // The new table replaces the old one even if copying failed
                noSeriesStatement?.close()
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")

                val renameTable = "ALTER TABLE $tempTableName RENAME TO $TABLE_NAME"
                database.execSQL(renameTable)

                // Drop, rename and the copied rows all commit together when endTransaction runs,
                // because the success flag is set here without checking whether the copy loop
                // threw.
                database.setTransactionSuccessful()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        /**
         * Reads rows from a table whose schema may be older than the current one; the Range lint
         * is suppressed because getColumnIndex can return -1, and the column list gathered first
         * prevents that.
         */
        @SuppressLint("Range")
        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<NoSeries> {
            val columns = arrayListOf<String>()

            val columnCountQuery = "PRAGMA table_info($TABLE_NAME)"
            val c = database!!.rawQuery(columnCountQuery, null)
            if (c.moveToFirst()) {
                do {
                    val columnName = c.getString(c.getColumnIndex("name"))
                    columns.add(columnName)
                } while (c.moveToNext())
            }
            c.close()


            val selectQuery = "select * from $TABLE_NAME"

            val cursor = database.rawQuery(selectQuery, null)
            val AllDataList = ArrayList<NoSeries>()

            if (cursor.moveToFirst()) {
                do {
                    val noSeries = NoSeries()

                    // Columns absent from the old table are skipped, so those fields keep the
                    // NoSeries defaults; for example, a table with only Code and Type leaves
                    // lastUsedNo unset.
                    if (columns.contains(COL_Code))
                        noSeries.noSeriesCode = cursor.getString(cursor.getColumnIndex(COL_Code))

                    // Stored text like "1005" parses to 1005; non-numeric or null text throws, and
                    // there is no catch in this method.
                    if (columns.contains(COL_LastUsedNo))
                        noSeries.lastUsedNo =
                            cursor.getString(cursor.getColumnIndex(COL_LastUsedNo)).toInt()

                    if (columns.contains(COL_Type))
                        noSeries.type = cursor.getString(cursor.getColumnIndex(COL_Type))

                    AllDataList.add(noSeries)

                } while (cursor.moveToNext())
            }
            cursor.close()
            return AllDataList

        }

        /**
         * Any exception, including a null database or an unparseable LastUsedNo, is swallowed and
         * the rows gathered so far are returned; an empty table gives an empty list.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<NoSeries> {
            val AllDataList = ArrayList<NoSeries>()

            try {
                val selectQuery = "select * from $TABLE_NAME"

                val cursor = database!!.rawQuery(selectQuery, null)
                if (cursor.moveToFirst()) {
                    do {
                        val noSeries = NoSeries()

                        noSeries.noSeriesCode = cursor.getString(cursor.getColumnIndex(COL_Code))
                        noSeries.lastUsedNo =
                            cursor.getString(cursor.getColumnIndex(COL_LastUsedNo)).toInt()
                        noSeries.type = cursor.getString(cursor.getColumnIndex(COL_Type))

                        AllDataList.add(noSeries)

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {

            }
            return AllDataList

        }

        /**
         * Every matching row overwrites the same object, so with several 'Order' rows the last one
         * read wins, and with none the caller gets a NoSeries with default values.
         */
        fun getSalesOrderData(database: SQLiteDatabase?): NoSeries {
            val noSeries = NoSeries()
            try {
                val selectQuery = "select * from $TABLE_NAME WHERE $COL_Type='Order'"
                val cursor = database!!.rawQuery(selectQuery, null)
                if (cursor.moveToFirst()) {
                    do {
                        noSeries.noSeriesCode = cursor.getString(cursor.getColumnIndex(COL_Code))
                        noSeries.lastUsedNo =
                            cursor.getString(cursor.getColumnIndex(COL_LastUsedNo)).toInt()
                        noSeries.type = cursor.getString(cursor.getColumnIndex(COL_Type))

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return noSeries
        }

        /**
         * Same single-object pattern as getSalesOrderData, filtered on 'Transfer'.
         */
        fun getTransferData(database: SQLiteDatabase?): NoSeries {
            val noSeries = NoSeries()
            try {
                val selectQuery = "select * from $TABLE_NAME WHERE $COL_Type='Transfer'"
                val cursor = database!!.rawQuery(selectQuery, null)
                if (cursor.moveToFirst()) {
                    do {
                        noSeries.noSeriesCode = cursor.getString(cursor.getColumnIndex(COL_Code))
                        noSeries.lastUsedNo =
                            cursor.getString(cursor.getColumnIndex(COL_LastUsedNo)).toInt()
                        noSeries.type = cursor.getString(cursor.getColumnIndex(COL_Type))

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return noSeries
        }

        /**
         * Same single-object pattern, filtered on 'Payment'.
         */
        fun getPaymentNoSeries(database: SQLiteDatabase?): NoSeries {
            val noSeries = NoSeries()
            try {
                val selectQuery = "select * from $TABLE_NAME WHERE $COL_Type='Payment'"
                val cursor = database!!.rawQuery(selectQuery, null)
                if (cursor.moveToFirst()) {
                    do {
                        noSeries.noSeriesCode = cursor.getString(cursor.getColumnIndex(COL_Code))
                        noSeries.lastUsedNo =
                            cursor.getString(cursor.getColumnIndex(COL_LastUsedNo)).toInt()
                        noSeries.type = cursor.getString(cursor.getColumnIndex(COL_Type))

                    } while (cursor.moveToNext())
                }
                cursor.close()
            } catch (e: Exception) {
            }
            return noSeries
        }

        /**
         * VALUES(?,?,?) is positional and relies on the column order Code, LastUsedNo, Type from
         * TableCreate.
         */
        fun insertNoSeries(noSeriesList: List<NoSeries>?, database: SQLiteDatabase?) {
            val noSeriesInsert = "INSERT INTO $TABLE_NAME VALUES(?,?,?)"
            val noSeriesStatement = database?.compileStatement(noSeriesInsert)


            database?.beginTransaction()

            try {

                try {
                    // A null list throws here; that exception, or a duplicate Code hitting the
                    // primary key, skips setTransactionSuccessful, so endTransaction rolls back
                    // every row inserted by this call.
                    for (item in noSeriesList!!) {
                        noSeriesStatement?.clearBindings()

                        noSeriesStatement?.bindString(1, item.noSeriesCode)
                        noSeriesStatement?.bindString(2, item.lastUsedNo.toString())
                        noSeriesStatement?.bindString(3, item.type)

                        noSeriesStatement?.executeInsert()
                    }
                    database?.setTransactionSuccessful()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } finally {
                noSeriesStatement?.close()
                database?.endTransaction()
            }
        }

        /**
         * Both values are turned into text before binding, so LastUsedNo stays text; a null code
         * becomes the text "null" through the template, and an update that matches no row raises
         * no error.
         */
        fun updateLastUsedNo(noSeries: NoSeries, database: SQLiteDatabase?) {
            try {
                val lastnoTxt="${noSeries.lastUsedNo}"
                val codeTxt="${noSeries.noSeriesCode}"
                val query = "UPDATE $TABLE_NAME SET LastUsedNo=? WHERE Code=?"
                database!!.execSQL(query, arrayOf<Any>(lastnoTxt, codeTxt))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * A null where clause deletes every row but keeps the table; a null database throws, and
         * nothing here catches it.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }

    }
}
