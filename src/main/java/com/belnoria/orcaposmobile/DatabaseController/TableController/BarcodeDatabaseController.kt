/*
 * Stores and reads rows of the Barcode SQLite table, keyed by item number, unit and barcode, with
 * the item number linked to Item(ItemNo) and cascading on delete. Every function sits in the
 * companion object and takes an open SQLiteDatabase, so callers own the connection and its
 * lifecycle. TableCreate and DropTable set up or remove the table. FullAlterTable uses
 * readDataForUpgradeTable to copy rows into a freshly created table before swapping it in.
 * readData and getBarcodesItem load rows into BarcodeModel.Barcode objects, while insertData
 * replaces the whole table contents in one transaction.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.BarcodeModel

class BarcodeDatabaseController {
    /**
     * These column names are used by every SQL string below, so renaming one changes the schema
     * and the reads together.
     */
    companion object DatabaseController {
        private const val TABLE_NAME :String = "Barcode"
        private const val COL_ITEMNO :String = "ItemNo"
         private const val COL_UNIT :String = "Unit"
        private const val COL_BARCODE :String = "Barcode"
        private const val COL_TimeStamp : String = "TimeStamp"
        private const val COL_BridgeNo : String = "BridgeNo"


        fun TableCreate(database: SQLiteDatabase?){
            try {
                // IF NOT EXISTS makes this a no-op when the table already exists, so an older
                // schema is left as it is here. The composite key lets one barcode appear under
                // different item and unit pairs, but each triple only once.
                var query: String = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ("+
                        "$COL_ITEMNO NVARCHAR,"+
                        "$COL_UNIT  NVARCHAR,"+
                        "$COL_BARCODE  NVARCHAR,"+
                        "$COL_TimeStamp NVARCHAR,"+
                        "$COL_BridgeNo NVARCHAR,"+
                        "CONSTRAINT keys Primary Key($COL_ITEMNO,$COL_UNIT,$COL_BARCODE),"+
                        "FOREIGN KEY($COL_ITEMNO) REFERENCES Item(ItemNo) ON DELETE CASCADE ON UPDATE NO ACTION)"
                database?.execSQL(query)
            } catch (e: Exception){
                e.printStackTrace()
            }
        }

        fun DropTable(database: SQLiteDatabase?){
            try {
                var query :String= "DROP TABLE IF EXISTS $TABLE_NAME "
                database?.execSQL(query)
            } catch (e: Exception){
                e.printStackTrace()
            }
        }

        // Rebuilds the table with the current schema, copying over the columns that already exist.
        fun  FullAlterTable(database: SQLiteDatabase?){
            database!!.setForeignKeyConstraintsEnabled(false)
            database.beginTransaction()
            val newTableName :String = "New_Barcode"
            database.execSQL("CREATE TABLE IF NOT EXISTS $newTableName ($COL_ITEMNO NVARCHAR,$COL_UNIT  NVARCHAR,"+
            "$COL_BARCODE  NVARCHAR,$COL_TimeStamp NVARCHAR,$COL_BridgeNo NVARCHAR,CONSTRAINT keys Primary Key($COL_ITEMNO,$COL_UNIT,$COL_BARCODE),"+
                    "FOREIGN KEY($COL_ITEMNO) REFERENCES Item(ItemNo) ON DELETE CASCADE ON UPDATE NO ACTION)")
            // The old rows are read after New_Barcode exists but before the old table is dropped,
            // all within the same transaction.
            val data = readDataForUpgradeTable(database)
            // The five placeholders follow the column order of the CREATE statement, so the bind
            // indexes below must keep that order.
            val insertStatement = database.compileStatement("INSERT INTO $newTableName VALUES(?,?,?,?,?)")
            try {
                for (item in data){
                    insertStatement.clearBindings()
                    // Null values, including those from columns the old table lacked, are stored
                    // as empty strings because bindString does not accept null. For example, an
                    // old table without BridgeNo gives every copied row a BridgeNo of "".
                    insertStatement.bindString(1,item.itemNo ?: "") // ItemNo
                    insertStatement.bindString(2,item.unit ?: "")  // Unit
                    insertStatement.bindString(3,item.barcodeNo ?: "")  // Barcode
                    insertStatement.bindString(4,item.timeStamp ?: "")  // TimeStamp
                    insertStatement.bindString(5,item.bridgeNo ?: "")  // BridgeNo
                    insertStatement.executeInsert()
                }
                // This runs only after every row was copied, so the old table is replaced by
                // New_Barcode only when the copy loop finished.
                database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")
                database.execSQL("ALTER TABLE $newTableName RENAME TO $TABLE_NAME")
                database.setTransactionSuccessful()
            }catch (e: Exception){
                e.printStackTrace()
            }finally {
                insertStatement.close()
                database.endTransaction()
                database.setForeignKeyConstraintsEnabled(false)
            }
        }
        fun readDataForUpgradeTable(database: SQLiteDatabase?):ArrayList<BarcodeModel.Barcode>{
            val columnName = ArrayList<String>()
            val pragmaQuery = "PRAGMA table_info($TABLE_NAME)"
            val pragmaCursor = database!!.rawQuery(pragmaQuery,null)
            if (pragmaCursor.moveToFirst()){
                do {
                    columnName.add(pragmaCursor.getString(pragmaCursor.getColumnIndex("name")))
                } while (pragmaCursor.moveToNext())
            }
            pragmaCursor.close()
            val data = ArrayList<BarcodeModel.Barcode>()
            val query :String = "select * from $TABLE_NAME"
            val cursor :Cursor= database.rawQuery(query,null)
            // When the old table is empty, the list is empty and FullAlterTable swaps in an empty
            // table.
            if (cursor.moveToFirst()){
                do {
                    val barcodes = BarcodeModel.Barcode()
                    if (columnName.contains(COL_ITEMNO)){barcodes.itemNo = cursor.getString(cursor.getColumnIndex(COL_ITEMNO))}
                    if (columnName.contains(COL_UNIT)){barcodes.unit = cursor.getString(cursor.getColumnIndex(COL_UNIT))}
                    if (columnName.contains(COL_BARCODE)){barcodes.barcodeNo = cursor.getString(cursor.getColumnIndex(COL_BARCODE))}
                    if (columnName.contains(COL_TimeStamp)){barcodes.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))}
                    if (columnName.contains(COL_BridgeNo)){barcodes.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))}
                    data.add(barcodes)

                } while (cursor.moveToNext())
            }
            cursor.close()
            return data
        }


        /**
         * Returns every row. On an error it prints the trace and returns the rows read so far,
         * which may be none.
         */
        fun readData(database: SQLiteDatabase?):ArrayList<BarcodeModel.Barcode> {
            val data = ArrayList<BarcodeModel.Barcode>()
            try {
                val query :String = "select * from $TABLE_NAME"
                val cursor :Cursor= database!!.rawQuery(query,null)
                // This inner finally closes the cursor even when a read throws, before the outer
                // catch handles the exception.
                try {
                if (cursor.moveToFirst()){
                    do {
                        val barcodes = BarcodeModel.Barcode()
                        barcodes.itemNo = cursor.getString(cursor.getColumnIndex(COL_ITEMNO))
                        barcodes.unit = cursor.getString(cursor.getColumnIndex(COL_UNIT))
                        barcodes.barcodeNo = cursor.getString(cursor.getColumnIndex(COL_BARCODE))
                        barcodes.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        barcodes.bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        data.add(barcodes)

                    } while (cursor.moveToNext())
                }
                } finally {
                    cursor.close()
                }
            } catch (e: Exception){
                e.printStackTrace()
            }
            return data
        }

        // If several rows share the barcode, the last one read is returned.
        fun getBarcodesItem(barcodeNo: String, database: SQLiteDatabase?): BarcodeModel.Barcode {
            // If no row matches or the query fails, the caller gets this blank model with its
            // default field values rather than null.
            val barcodes = BarcodeModel.Barcode()
            try {
                val query :String = "select * from $TABLE_NAME where $COL_BARCODE=?"
                val cursor :Cursor= database!!.rawQuery(query,arrayOf(barcodeNo))
                try {
                if (cursor.moveToFirst()){
                    do {
                        barcodes.itemNo =  cursor.getString(cursor.getColumnIndex(COL_ITEMNO))
                        barcodes.unit =  cursor.getString(cursor.getColumnIndex(COL_UNIT))
                        barcodes.barcodeNo =  cursor.getString(cursor.getColumnIndex(COL_BARCODE))
                        barcodes.timeStamp =  cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        barcodes.bridgeNo =  cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                    } while (cursor.moveToNext())
                }
                } finally {
                    cursor.close()
                }
            } catch (e: Exception){
                e.printStackTrace()
            }
            return barcodes
        }

        fun insertData(barcodeList :List<BarcodeModel.Barcode?>?, database: SQLiteDatabase?):Boolean{
            var isSuccess :Boolean= false
            val sql = "INSERT INTO $TABLE_NAME VALUES(?,?,?,?,?)"
            val statement = database?.compileStatement(sql)
            database?.beginTransaction()
            try {
                // Existing rows are deleted inside the transaction, so a failure rolls back and
                // restores them. On success the table holds exactly the given list; for example, a
                // list of 3 barcodes leaves 3 rows, whatever was there before.
                database!!.delete(TABLE_NAME,null,null)
                for (bc in barcodeList!!){
                    statement!!.clearBindings()
                    // A null element throws here, is caught below and causes a rollback, and the
                    // function returns false.
                    bc!!
                    // bindString also throws on a null field value, so a model with any null
                    // column aborts the whole replacement.
                    statement.bindString(1,bc.itemNo)
                    statement.bindString(2,bc.unit)
                    statement.bindString(3,bc.barcodeNo)
                    statement.bindString(4,bc.timeStamp)
                    statement.bindString(5,bc.bridgeNo)
                    statement.executeInsert()
                }
                database.setTransactionSuccessful()
                isSuccess= true
            } catch (e: Exception){
                e.printStackTrace()
            } finally {
                statement!!.close()
                database?.endTransaction()
                // isSuccess is only set after setTransactionSuccessful, so it is true only when
                // the transaction commits.
                return isSuccess
            }
        }
        /**
         * Unlike insertData, this runs outside a transaction and does not catch errors. With no
         * where clause, it removes every row.
         */
        fun deleteAllData(database: SQLiteDatabase?) {
            database!!.delete(TABLE_NAME,null,null)
        }

    }


}
