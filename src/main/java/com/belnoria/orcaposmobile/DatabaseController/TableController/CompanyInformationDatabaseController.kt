/*
 * Keeps a table of company details in SQLite and handles creating, dropping, rebuilding, reading
 * and wholesale replacing its rows. Every function sits in the companion object, so callers use
 * the class name with no instance and pass in the database. FullAlterTable builds a New_-prefixed
 * copy of the current schema. It fills that copy through readDataForUpgradeTable, which only reads
 * columns the old table actually has, then drops the old table and renames the copy. readData
 * assumes every current column exists. insertData swaps the whole table contents inside one
 * transaction.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.CompanyInformationModel

class CompanyInformationDatabaseController {

    companion object DatabaseController {

        /**
         * Also used, with a New_ prefix, as the name of the temporary table built by
         * FullAlterTable.
         */
        private const val TABLE_NAME = "CompanyInformation"

        /**
         * Id appears in neither INSERT column list, so SQLite assigns it. The order of the other
         * ten names in both INSERT lists must match bind indexes 1 to 10.
         */
        private const val COL_Id = "Id"
        private const val COL_Name = "Name"
        private const val COL_Address = "Address"
        private const val COL_Phone = "Phone"
        private const val COL_Fax = "Fax"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"
        private const val COL_BankName = "BankName"
        private const val COL_BankSortCode = "BankSortCode"
        private const val COL_BankAccountNo = "BankAccountNo"
        private const val COL_AWRSNumber = "AWRSNumber"

        /**
         * IF NOT EXISTS makes a repeat call do nothing when the table is present. A null database
         * also does nothing. Any exception is printed and swallowed, so the caller never learns
         * the create failed.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                // These column definitions must stay the same as those in FullAlterTable, or a
                // freshly created table and a rebuilt one would differ.
                val createTable = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                        "$COL_Id INTEGER  PRIMARY KEY AUTOINCREMENT," +
                        "$COL_Name NVARCHAR ," +
                        "$COL_Address NVARCHAR," +
                        "$COL_Phone NVARCHAR," +
                        "$COL_Fax NVARCHAR," +
                        "$COL_TimeStamp NVARCHAR," +
                        "$COL_BridgeNo  NVARCHAR," +
                        "$COL_BankName NVARCHAR," +
                        "$COL_BankSortCode NVARCHAR," +
                        "$COL_BankAccountNo  NVARCHAR," +
                        "$COL_AWRSNumber  NVARCHAR)"

                database?.execSQL(createTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Same shape as TableCreate: it does nothing when the table is absent, and errors are only
         * printed.
         */
        fun DropTable(database: SQLiteDatabase?) {
            try {
                val createTable =
                    "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(createTable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema, carrying the existing row over
        fun FullAlterTable(database: SQLiteDatabase?) {
            try {
                val createTable = "CREATE TABLE IF NOT EXISTS New_$TABLE_NAME (" +
                        "$COL_Id INTEGER  PRIMARY KEY AUTOINCREMENT," +
                        "$COL_Name NVARCHAR ," +
                        "$COL_Address NVARCHAR," +
                        "$COL_Phone NVARCHAR," +
                        "$COL_Fax NVARCHAR," +
                        "$COL_TimeStamp NVARCHAR," +
                        "$COL_BridgeNo  NVARCHAR," +
                        "$COL_BankName NVARCHAR," +
                        "$COL_BankSortCode NVARCHAR," +
                        "$COL_BankAccountNo  NVARCHAR," +
                        "$COL_AWRSNumber  NVARCHAR)"


                // database!! throws on null, and the outer catch rethrows that to the caller.
                // Foreign keys are switched before beginTransaction because Android rejects
                // changing that setting while a transaction is open.
                database!!.setForeignKeyConstraintsEnabled(false)
                database.beginTransaction()
                // IF NOT EXISTS means a New_ table left behind by an earlier run is reused as it
                // stands.
                database.execSQL(createTable)

                // The snapshot has to be taken here, while the old table still exists, because the
                // finally block below drops it.
                val data = readDataForUpgradeTable(database)

                // Only one row is copied, because readDataForUpgradeTable keeps just the last row
                // it reads. Id is not copied, so the row gets a fresh id in the new table.
                val insertData = "INSERT INTO New_$TABLE_NAME(" +
                        COL_Name + "," +
                        COL_Address + "," +
                        COL_Phone + "," +
                        COL_Fax + "," +
                        COL_TimeStamp + "," +
                        COL_BridgeNo + "," +
                        COL_BankName + "," +
                        COL_BankSortCode + "," +
                        COL_BankAccountNo + "," +
                        COL_AWRSNumber + ") VALUES(?,?,?,?,?,?,?,?,?,?)"

                val insertTableStatement = database.compileStatement(insertData)

                try {
                    try {
                        insertTableStatement?.clearBindings()

                        // bindString does not accept null, so any field that is null on the model
                        // is written as an empty string instead.
                        insertTableStatement?.bindString(1, data?.name ?: "")
                        insertTableStatement?.bindString(2, data?.address ?: "")
                        insertTableStatement?.bindString(3, data?.phone ?: "")
                        insertTableStatement?.bindString(4, data?.fax ?: "")
                        insertTableStatement?.bindString(5, data?.timeStamp ?: "")
                        insertTableStatement?.bindString(6, data?.bridgeNo ?: "")
                        insertTableStatement?.bindString(7, data?.bankName ?: "")
                        insertTableStatement?.bindString(8, data?.bankSortCode ?: "")
                        insertTableStatement?.bindString(9, data?.bankAccountNo ?: "")
                        insertTableStatement?.bindString(10, data?.AWRSNumber ?: "")

                        insertTableStatement?.executeInsert()

                    } catch (e: Exception) {
                        // An insert error is only printed. The outer finally still drops the old
                        // table and renames the new one, so the rebuilt table then holds no row.
                        e.printStackTrace()
                    } finally {
                        insertTableStatement?.close()
                    }
                } finally {
                    // The old table has to be dropped before the rename, since RENAME TO fails if
                    // the target name already exists.
                    database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                    database.execSQL("ALTER TABLE New_$TABLE_NAME RENAME TO $TABLE_NAME")
                    // The transaction is marked successful right before endTransaction, which
                    // commits the create, insert, drop and rename as one unit.
                    database.setTransactionSuccessful()
                    database.endTransaction()
                    database.setForeignKeyConstraintsEnabled(false)
                }


            } catch (e: Exception) {
                // Rethrows the exception unchanged, so the caller sees any failure in this
                // rebuild.
                throw e
            }
        }

        // Reads only the columns that exist in the current table
        fun readDataForUpgradeTable(database: SQLiteDatabase?): CompanyInformationModel.CompanyInformation? {
            val columnList: MutableList<String> = ArrayList()
            var companyInformation = CompanyInformationModel.CompanyInformation()

            val columnQuery = "PRAGMA table_info($TABLE_NAME)"

            val c1 = database!!.rawQuery(columnQuery, null)!!
            if (c1.moveToFirst()) {
                do {
                    columnList.add(c1.getString(c1.getColumnIndex("name")))
                } while (c1.moveToNext())
            }
            c1.close()


            val selectQuery = "select * from $TABLE_NAME"
            val c = database.rawQuery(selectQuery, null)!!
            // Every row writes into the same model, so the last row wins. On an empty table the
            // model comes back with its default values rather than null.
            if (c.moveToFirst()) {
                do {
                    if (columnList.contains(COL_Name)) {
                        companyInformation.name = c.getString(c.getColumnIndex(COL_Name))
                    }
                    if (columnList.contains(COL_Address)) {
                        companyInformation.address = c.getString(c.getColumnIndex(COL_Address))
                    }
                    if (columnList.contains(COL_Phone)) {
                        companyInformation.phone = c.getString(c.getColumnIndex(COL_Phone))
                    }
                    if (columnList.contains(COL_Fax)) {
                        companyInformation.fax = c.getString(c.getColumnIndex(COL_Fax))
                    }
                    if (columnList.contains(COL_TimeStamp)) {
                        companyInformation.timeStamp =
                            c.getString(c.getColumnIndex(COL_TimeStamp))
                    }
                    if (columnList.contains(COL_BridgeNo)) {
                        companyInformation.bridgeNo = c.getString(c.getColumnIndex(COL_BridgeNo))
                    }
                    if (columnList.contains(COL_BankName)) {
                        companyInformation.bankName = c.getString(c.getColumnIndex(COL_BankName))
                    }
                    if (columnList.contains(COL_BankSortCode)) {
                        companyInformation.bankSortCode =
                            c.getString(c.getColumnIndex(COL_BankSortCode))
                    }
                    if (columnList.contains(COL_BankAccountNo)) {
                        companyInformation.bankAccountNo =
                            c.getString(c.getColumnIndex(COL_BankAccountNo))
                    }
                    if (columnList.contains(COL_AWRSNumber)) {
                        companyInformation.AWRSNumber =
                            c.getString(c.getColumnIndex(COL_AWRSNumber))
                    }
                } while (c.moveToNext())
            }
            c.close()
            return companyInformation
        }

        /**
         * There are no column checks here, so the table must already have the current schema. An
         * empty table returns a model holding only its defaults.
         */
        fun readData(database: SQLiteDatabase?): CompanyInformationModel.CompanyInformation {
            var companyInformation = CompanyInformationModel.CompanyInformation()
            val selectQuery = "select * from $TABLE_NAME"
            // A null database throws NullPointerException straight to the caller, since this
            // function has no try.
            val c = database!!.rawQuery(selectQuery, null)!!
            if (c.moveToFirst()) {
                do {
                    companyInformation.name = c.getString(c.getColumnIndex(COL_Name))
                    companyInformation.address = c.getString(c.getColumnIndex(COL_Address))
                    companyInformation.phone = c.getString(c.getColumnIndex(COL_Phone))
                    companyInformation.fax = c.getString(c.getColumnIndex(COL_Fax))
                    companyInformation.timeStamp =
                        c.getString(c.getColumnIndex(COL_TimeStamp))
                    companyInformation.bridgeNo = c.getString(c.getColumnIndex(COL_BridgeNo))
                    companyInformation.bankName = c.getString(c.getColumnIndex(COL_BankName))
                    companyInformation.bankSortCode =
                        c.getString(c.getColumnIndex(COL_BankSortCode))
                    companyInformation.bankAccountNo =
                        c.getString(c.getColumnIndex(COL_BankAccountNo))
                    companyInformation.AWRSNumber =
                        c.getString(c.getColumnIndex(COL_AWRSNumber))
                } while (c.moveToNext())
            }
            c.close()
            return companyInformation
        }

        /**
         * Replaces the whole table with the given list and returns true only when the delete and
         * every insert committed.
         */
        fun insertData(
            companyInformationList: List<CompanyInformationModel.CompanyInformation?>?,
            database: SQLiteDatabase?
        ): Boolean {

            var isSuccess = false
            val insertTable = "INSERT INTO $TABLE_NAME(" +
                    COL_Name + "," +
                    COL_Address + "," +
                    COL_Phone + "," +
                    COL_Fax + "," +
                    COL_TimeStamp + "," +
                    COL_BridgeNo + "," +
                    COL_BankName + "," +
                    COL_BankSortCode + "," +
                    COL_BankAccountNo + "," +
                    COL_AWRSNumber + ") VALUES(?,?,?,?,?,?,?,?,?,?)"
            var insertTableStatement = database?.compileStatement(insertTable)

            database?.beginTransaction()

            try {
                // The delete runs inside the same transaction as the inserts. Any later exception
                // therefore rolls it back, and the previous rows stay in place.
                database!!.delete(TABLE_NAME, null, null)

                for (data in companyInformationList!!) {
                    insertTableStatement!!.clearBindings()

                    // A null element in the list throws here, which rolls back the whole batch and
                    // makes the function return false.
                    data!!
                    // The first six fields are bound with no fallback, so a null in any of them
                    // makes bindString throw and cancels the entire batch. The last four fall back
                    // to an empty string.
                    insertTableStatement.bindString(1, data.name)
                    insertTableStatement.bindString(2, data.address)
                    insertTableStatement.bindString(3, data.phone)
                    insertTableStatement.bindString(4, data.fax)
                    insertTableStatement.bindString(5, data.timeStamp)
                    insertTableStatement.bindString(6, data.bridgeNo)
                    insertTableStatement.bindString(7, data.bankName ?: "")
                    insertTableStatement.bindString(8, data.bankSortCode ?: "")
                    insertTableStatement.bindString(9, data.bankAccountNo ?: "")
                    insertTableStatement.bindString(10, data.AWRSNumber ?: "")

                    // AUTOINCREMENT never reuses ids, even after the delete above. If the table
                    // last held id 3, inserting two rows gives them ids 4 and 5.
                    insertTableStatement.executeInsert()
                }

                // If an exception skips this line, endTransaction below rolls back instead of
                // committing.
                database.setTransactionSuccessful()
                isSuccess = true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                insertTableStatement!!.close()
                database?.endTransaction()
                // A return inside finally gives back isSuccess and also discards any exception
                // still pending from the block.
                return isSuccess
            }

        }

        /**
         * Runs outside any transaction and with no try, so errors reach the caller. The
         * AUTOINCREMENT counter is not reset, so new rows continue from the highest id used
         * before.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME, null, null)
        }


    }
}
