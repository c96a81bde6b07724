/*
 * Keeps a SQLite buffer table of item barcodes, keyed by item, unit and barcode, whose ItemNo
 * refers to rows in Item and cascades on delete. Every operation sits in the companion object and
 * works on a database the caller passes in. TableCreate and DropTable add or remove the table.
 * FullAlterTable rebuilds it with the current five columns: readDataForUpgradeTable reads the old
 * rows, they are copied into a temporary table, and that table is then renamed over the old one.
 * readData and insertData move Barcode lists in and out, and deleteAllData empties the table.
 */
package com.belnoria.orcaposmobile.DatabaseController.BufferTableController

import android.database.sqlite.SQLiteDatabase

import com.belnoria.orcaposmobile.Models.BarcodeModel.Barcode

class BufferBarcodeDatabaseController {

    companion object DatabaseController {
        /**
         * Every SQL string is built from these names. The positional INSERTs below depend on the
         * creation order ItemNo, Unit, Barcode, TimeStamp, BridgeNo.
         */
        private const val TABLE_NAME: String = "Buffer_Barcode"
        private const val COL_ITEMNO: String = "ItemNo"
        private const val COL_UNIT: String = "Unit"
        private const val COL_BARCODE: String = "Barcode"
        private const val COL_TimeStamp = "TimeStamp"
        private const val COL_BridgeNo = "BridgeNo"

        /**
         * IF NOT EXISTS makes repeated calls harmless, and a null database does nothing. SQL
         * errors are printed and swallowed, so the caller gets no failure signal.
         */
        fun TableCreate(database: SQLiteDatabase?) {
            try {
                var sql:String
                // The composite primary key rejects a second row with the same item, unit and
                // barcode, even when TimeStamp or BridgeNo differ.
                sql =
                    "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                            "$COL_ITEMNO NVARCHAR," +
                            "$COL_UNIT  NVARCHAR," +
                            "$COL_BARCODE  NVARCHAR," +
                            "$COL_TimeStamp NVARCHAR," +
                            "$COL_BridgeNo NVARCHAR," +
                            "CONSTRAINT keys Primary Key($COL_ITEMNO,$COL_UNIT,$COL_BARCODE)," +
                            "FOREIGN KEY($COL_ITEMNO) REFERENCES Item(ItemNo) ON DELETE CASCADE ON UPDATE NO ACTION)"

                database?.execSQL(sql)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }

        /**
         * Like TableCreate, this does nothing for a null database and only prints errors.
         */
        fun DropTable(database: SQLiteDatabase?){
            try {
                val sql = "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(sql)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * Foreign key enforcement is switched off before the transaction opens, because Android
         * refuses to change that setting while a transaction is active.
         */
        fun FullAlterTable(database: SQLiteDatabase?){
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            //create temp table
            database.execSQL("CREATE TABLE IF NOT EXISTS New_$TABLE_NAME (" +
                    "$COL_ITEMNO NVARCHAR," +
                    "$COL_UNIT  NVARCHAR," +
                    "$COL_BARCODE  NVARCHAR," +
                    "$COL_TimeStamp NVARCHAR," +
                    "$COL_BridgeNo NVARCHAR," +
                    "CONSTRAINT keys Primary Key($COL_ITEMNO,$COL_UNIT,$COL_BARCODE)," +
                    "FOREIGN KEY($COL_ITEMNO) REFERENCES Item(ItemNo) ON DELETE CASCADE ON UPDATE NO ACTION)"
            )

            //read data and insert to temp table
            var databaseData = this.readDataForUpgradeTable(database)
            // The five unnamed placeholders follow the column order of the New_ table created
            // above.
            var sql ="INSERT INTO "+"New_${TABLE_NAME}"+" VALUES(?,?,?,?,?)"
            var sqlStatement = database.compileStatement(sql)
            try {
                // Null fields are stored as empty strings. A row that breaks the primary key
                // throws, and setTransactionSuccessful is then skipped. endTransaction then rolls
                // back, so the old table and its data stay in place.
                for (data in databaseData) {
                    sqlStatement?.clearBindings()
                    sqlStatement?.bindString(1, data?.itemNo ?: "")
                    sqlStatement?.bindString(2, data?.unit ?: "")
                    sqlStatement?.bindString(3, data?.barcodeNo ?: "")
                    sqlStatement?.bindString(4, data?.timeStamp ?: "")
                    sqlStatement?.bindString(5, data?.bridgeNo ?: "")
                    sqlStatement?.executeInsert()
                }
                //drop old table
                val dropTable = "DROP TABLE IF EXISTS ${TABLE_NAME} "
                database.execSQL(dropTable)
                //rename temp table
                val renameTable = "ALTER TABLE New_${TABLE_NAME} RENAME TO ${TABLE_NAME}"
                database.execSQL(renameTable)
                // The transaction is marked successful only after the copy, drop and rename have
                // all succeeded.
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            }finally {
                sqlStatement.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }

        fun readDataForUpgradeTable(database: SQLiteDatabase?): ArrayList<Barcode> {
            val getTableDataSql = "PRAGMA table_info($TABLE_NAME)"
            val getTableData = database!!.rawQuery(getTableDataSql, null)!!
            val columnsNames = ArrayList<String?>()
            if(getTableData.moveToFirst()){
                do {
                    columnsNames.add(getTableData.getString(getTableData.getColumnIndex("name")))
                }while (getTableData.moveToNext())
            }
            getTableData.close()

            val barcodeList = ArrayList<Barcode>()
            // An empty table gives an empty list, because moveToFirst returns false.
            val sql = "select * from $TABLE_NAME"
            var cursor = database.rawQuery(sql, null)!!
            if (cursor.moveToFirst()) {
                do {
                    var barcode = Barcode()
                    if(columnsNames.contains(COL_ITEMNO)){
                        barcode.itemNo = cursor.getString(cursor.getColumnIndex(COL_ITEMNO))
                    }
                    if(columnsNames.contains(COL_UNIT)){
                        barcode.unit = cursor.getString(cursor.getColumnIndex(COL_UNIT))
                    }
                    if(columnsNames.contains(COL_BARCODE)){
                        barcode.barcodeNo = cursor.getString(cursor.getColumnIndex(COL_BARCODE))
                    }
                    if(columnsNames.contains(COL_TimeStamp)){
                        barcode.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    }
                    if(columnsNames.contains(COL_BridgeNo)){
                        barcode.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                    }
                    barcodeList.add(barcode)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return barcodeList
        }

        /**
         * Unlike readDataForUpgradeTable, this assumes all five columns exist in the current
         * table. A null database throws.
         */
        fun readData(database: SQLiteDatabase?): ArrayList<Barcode> {
            var barcodeList = ArrayList<Barcode>()
            val sql = "select * from $TABLE_NAME"
            val cursor = database!!.rawQuery(sql, null)!!
            if (cursor.moveToFirst()) {
                do {
                    var barcode = Barcode()
                    barcode.itemNo = cursor.getString(cursor.getColumnIndex(COL_ITEMNO))
                    barcode.unit = cursor.getString(cursor.getColumnIndex(COL_UNIT))
                    barcode.barcodeNo = cursor.getString(cursor.getColumnIndex(COL_BARCODE))
                    barcode.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                    barcode.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                    barcodeList.add(barcode)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return barcodeList
        }

        /**
         * All rows go in through one reused statement inside one transaction, so either every row
         * is committed or none is. A duplicate key, or a null list (the !! runs inside the try),
         * is caught and returns false. With a null database every call is skipped and the loop
         * still returns true.
         */
        fun insertData(barcodeList: List<Barcode>?, database: SQLiteDatabase?): Boolean {
            val sql = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?)"
            val sqLiteStatement = database?.compileStatement(sql)
            database?.beginTransaction()
            try {
                for (barcode in barcodeList!!) {
                    sqLiteStatement?.clearBindings()
                    sqLiteStatement?.bindString(1, barcode.itemNo ?: "")
                    sqLiteStatement?.bindString(2, barcode.unit ?: "")
                    sqLiteStatement?.bindString(3, barcode.barcodeNo ?: "")
                    sqLiteStatement?.bindString(4, barcode.timeStamp ?: "")
                    sqLiteStatement?.bindString(5, barcode.bridgeNo ?: "")
                    sqLiteStatement?.executeInsert()
                }
                // The success mark has to come before return, because the finally block's
                // endTransaction commits only marked transactions.
                database?.setTransactionSuccessful()
                return true
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                sqLiteStatement?.close()
                database?.endTransaction()
            }
            return false
        }

        /**
         * Passing a null where clause deletes every row. A null database throws instead of being
         * ignored.
         */
        fun deleteAllData(database: SQLiteDatabase?){
            database!!.delete(TABLE_NAME,null,null)
        }
    }
}
