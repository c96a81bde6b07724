/*
 * Stores customer records in a SQLite table named Customer and maps its rows to and from
 * CustomerModel.Customer. The class holds no state, and every method sits on the companion and
 * works on a SQLiteDatabase that the caller passes in. TableCreate and FullAlterTable use the same
 * column list. Every insert binds 21 values by position in that column order, and booleans are
 * stored as the text of toString(). FullAlterTable calls readDataForUpgradeTable to read the old
 * rows, copies them into a rebuilt table and swaps it in. insertData replaces the whole table in
 * one transaction, and getCustomer and readData read rows back by customer number or salesperson.
 */
package com.belnoria.orcaposmobile.DatabaseController.TableController

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.belnoria.orcaposmobile.Models.CustomerModel

/**
 * Callers reach the members through the companion, for example
 * CustomerDatabaseController.TableCreate(db), and no instance is needed.
 */
class CustomerDatabaseController {
    companion object DatabaseController
    {
        // Every SQL string here uses this name, and FullAlterTable prefixes it to build the
        // staging table name New_Customer.
        private val TABLE_NAME = "Customer"

        // These names must match the real column names, because the readers look columns up by
        // name with getColumnIndex. The positional inserts depend only on the column order in the
        // CREATE statements.
        private val COL_Address = "Address"
        private val COL_Address2 = "Address2"
        private val COL_Balance = "Balance"
        private val COL_Block = "Block"
        private val COL_City = "City"
        private val COL_CustomerNo = "CustomerNo"
        private val COL_Name = "Name"
        private val COL_Phone = "Phone"
        private val COL_PostCode = "PostCode"
        private val COL_SalesPersonCode = "SalesPersonCode"
        private val COL_PriceGroup = "PriceGroup"
        private val COL_UnClearedFunds = "UnClearedFunds"
        private val COL_TimeStamp = "TimeStamp"
        private val COL_BridgeNo = "BridgeNo"
        private val COL_ShipToAddress = "ShipToAddress"
        private val COL_ShipToPostCode = "ShipToPostCode"
        private val COL_ShowBalanceInfo = "ShowBalanceInfo"
        private val COL_CreditLimit = "CreditLimit"
        private val COL_AlcoholSalesLicense = "AlcoholSalesLicense"
        private val COL_CustomerDiscGroup = "CustomerDiscGroup"
        private val COL_SalesBlocked = "SalesBlocked"


        fun TableCreate(db:SQLiteDatabase?)
        {
            // SQLite maps NVARCHAR to TEXT affinity and FLOAT to REAL affinity. CustomerNo is the
            // primary key, so a second row with the same number fails with a constraint error.
            val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ("+
                    "$COL_Address NVARCHAR,"+
                    "$COL_Address2  NVARCHAR,"+
                    "$COL_Balance  FLOAT,"+
                    "$COL_Block  NVARCHAR,"+
                    "$COL_City  NVARCHAR,"+
                    "$COL_CustomerNo  NVARCHAR,"+
                    "$COL_Name  NVARCHAR,"+
                    "$COL_Phone  NVARCHAR,"+
                    "$COL_PostCode  NVARCHAR,"+
                    "$COL_SalesPersonCode  NVARCHAR,"+
                    "$COL_PriceGroup  NVARCHAR,"+
                    "$COL_UnClearedFunds  FLOAT,"+
                    "$COL_TimeStamp  NVARCHAR,"+
                    "$COL_BridgeNo  NVARCHAR,"+
                    "$COL_ShipToAddress  NVARCHAR,"+
                    "$COL_ShipToPostCode  NVARCHAR,"+
                    "$COL_ShowBalanceInfo  NVARCHAR,"+
                    "$COL_CreditLimit  FLOAT,"+
                    "$COL_AlcoholSalesLicense  NVARCHAR,"+
                    "$COL_CustomerDiscGroup  NVARCHAR,"+
                    "$COL_SalesBlocked  NVARCHAR," +
                    "constraint keys primary key($COL_CustomerNo))"

            // Errors are only printed, so a caller cannot tell whether the table now exists. IF
            // NOT EXISTS makes a repeat call do nothing.
            try{
                db?.execSQL(CREATE_TABLE)
            }catch (e:Exception)
            {
                e.printStackTrace()
            }
        }
        // Removes the table with all its rows, and does nothing if the table is absent. Errors are
        // printed and not rethrown.
        fun DropTable(db:SQLiteDatabase?)
        {
            val DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME "
            try{
                db?.execSQL(DROP_TABLE)
            }catch (e:Exception)
            {
                e.printStackTrace()
            }

        }

        // Rebuilds the table with the current schema, copies the old rows over and swaps it in.
        fun FullAlterTable(db: SQLiteDatabase?)
        {
            // This definition must match TableCreate column for column. It runs before
            // beginTransaction, so a rollback below leaves this table in place, and IF NOT EXISTS
            // lets a later call reuse it.
            db!!.execSQL("CREATE TABLE IF NOT EXISTS New_$TABLE_NAME ("+
                    "$COL_Address NVARCHAR,"+
                    "$COL_Address2  NVARCHAR,"+
                    "$COL_Balance  FLOAT,"+
                    "$COL_Block  NVARCHAR,"+
                    "$COL_City  NVARCHAR,"+
                    "$COL_CustomerNo  NVARCHAR,"+
                    "$COL_Name  NVARCHAR,"+
                    "$COL_Phone  NVARCHAR,"+
                    "$COL_PostCode  NVARCHAR,"+
                    "$COL_SalesPersonCode  NVARCHAR,"+
                    "$COL_PriceGroup  NVARCHAR,"+
                    "$COL_UnClearedFunds  FLOAT,"+
                    "$COL_TimeStamp  NVARCHAR,"+
                    "$COL_BridgeNo  NVARCHAR,"+
                    "$COL_ShipToAddress  NVARCHAR,"+
                    "$COL_ShipToPostCode  NVARCHAR,"+
                    "$COL_ShowBalanceInfo  NVARCHAR,"+
                    "$COL_CreditLimit  FLOAT,"+
                    "$COL_AlcoholSalesLicense  NVARCHAR,"+
                    "$COL_CustomerDiscGroup  NVARCHAR,"+
                    "$COL_SalesBlocked  NVARCHAR," +
                    "constraint keys primary key($COL_CustomerNo))")

            // Reads the whole old table into memory before the transaction starts. Its select is
            // not wrapped in a try, so a missing Customer table throws out of this method.
            val oldList  = readDataForUpgradeTable(db)

            // The 21 placeholders match the 21 columns by position, so adding a column means
            // adding a placeholder and a bind here.
            val strSql = "INSERT INTO "+"New_"+TABLE_NAME+" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            val statement: SQLiteStatement? = db.compileStatement(strSql)

            // Called before beginTransaction because Android rejects changing this setting while a
            // transaction is open.
            db.setForeignKeyConstraintsEnabled(false)
            db.beginTransaction()

            try {

                // Null text fields bind as an empty string, but 15 and 16 have no fallback. A null
                // balance, unClearedFunds or creditLimit makes !! throw. Any throw jumps to the
                // catch and rolls back every copied row, along with the drop and rename.
                for ( element in oldList) {
                    statement?.clearBindings()
                    statement?.bindString(1,element.address?:"")
                    statement?.bindString(2,element.address2?:"")
                    statement?.bindDouble(3,element.balance!!)
                    // Booleans are written as "true" or "false", which the readers turn back into
                    // values with toBoolean().
                    statement?.bindString(4,element.block.toString())
                    statement?.bindString(5,element.city?:"")
                    statement?.bindString(6,element.customerNo?:"")
                    statement?.bindString(7,element.name?:"")
                    statement?.bindString(8,element.phone?:"")
                    statement?.bindString(9,element.postCode?:"")
                    statement?.bindString(10,element.salesPersonCode?:"")
                    statement?.bindString(11,element.priceGroup?:"")
                    statement?.bindDouble(12,element.unClearedFunds!!)
                    statement?.bindString(13,element.timeStamp?:"")
                    statement?.bindString(14,element.bridgeNo?:"")
                    statement?.bindString(15,element.shipToAddress)
                    statement?.bindString(16,element.shipToPostCode)
                    statement?.bindString(17,element.showBalanceInfo.toString())
                    statement?.bindDouble(18,element.creditLimit!!)
                    statement?.bindString(19,element.alcoholSalesLicense.toString())
                    statement?.bindString(20,element.customerDiscGroup?:"")
                    statement?.bindString(21,element.salesBlocked.toString())

                    statement?.executeInsert()

                }

                // The drop and the rename run inside the same transaction as the copy. Either the
                // old table is replaced by a full copy, or the whole step is undone.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME ")

                val newTable = "New_$TABLE_NAME"
                db.execSQL("ALTER TABLE "+newTable+" RENAME TO "+ TABLE_NAME)

                // This is reached only after every insert, the drop and the rename succeed.
                // endTransaction commits only if this was called.
                db.setTransactionSuccessful()

            }catch(e:Exception)
            {
                e.printStackTrace()
            }finally {
                // The statement is closed and the transaction ended even after a failure. Without
                // setTransactionSuccessful, endTransaction rolls everything back.
                statement?.close()

                db.endTransaction()
                db.setForeignKeyConstraintsEnabled(false)
            }


        }

        // Reads the existing rows, taking only the columns the old table actually has.
        fun readDataForUpgradeTable(db:SQLiteDatabase?):ArrayList<CustomerModel.Customer>
        {
            val sql = "PRAGMA table_info($TABLE_NAME)"
            val c = db!!.rawQuery(sql, null)!!
            val columns = ArrayList<String>()
            if (c.moveToFirst()) {
                do   {
                    // The column list lets the loop below skip fields that an older table version
                    // does not have.
                    columns.add( c.getString(c.getColumnIndex("name")))
                }
                while (c.moveToNext())
            }
            c.close()

            val customerArrayList = ArrayList<CustomerModel.Customer>()

            // Reads every row in table order, with no filter and no sorting.
            val query = "select * from " + TABLE_NAME
            val cursor = db.rawQuery(query, null)!!

            if (cursor.moveToFirst()           ) {
                do {
                    val customer = CustomerModel.Customer().apply {

                        // A field whose column is absent keeps the default from
                        // CustomerModel.Customer(). For example, if the old table has no
                        // SalesBlocked column, salesBlocked stays at that default and is then
                        // copied into the new table.
                        if(columns.contains(COL_Address))
                            address = cursor.getString(cursor.getColumnIndex(COL_Address))
                        if(columns.contains(COL_Address2)) address2 = cursor.getString(cursor.getColumnIndex(COL_Address2))
                        if(columns.contains(COL_Balance)) balance = cursor.getDouble(cursor.getColumnIndex(COL_Balance))
                        if(columns.contains(COL_Block)) block = cursor.getString(cursor.getColumnIndex(COL_Block)).toBoolean()
                        if(columns.contains(COL_City)) city = cursor.getString(cursor.getColumnIndex(COL_City))
                        if(columns.contains(COL_CustomerNo)) customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                        if(columns.contains(COL_Name)) name = cursor.getString(cursor.getColumnIndex(COL_Name))
                        if(columns.contains(COL_Phone)) phone = cursor.getString(cursor.getColumnIndex(COL_Phone))
                        if(columns.contains(COL_PostCode)) postCode = cursor.getString(cursor.getColumnIndex(COL_PostCode))
                        if(columns.contains(COL_SalesPersonCode)) salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                        if(columns.contains(COL_PriceGroup)) priceGroup = cursor.getString(cursor.getColumnIndex(COL_PriceGroup))
                        if(columns.contains(COL_UnClearedFunds)) unClearedFunds = cursor.getDouble(cursor.getColumnIndex(COL_UnClearedFunds))
                        if(columns.contains(COL_TimeStamp)) timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                        if(columns.contains(COL_BridgeNo)) bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                        if(columns.contains(COL_ShipToAddress)) shipToAddress = cursor.getString(cursor.getColumnIndex(COL_ShipToAddress))
                        if(columns.contains(COL_ShipToPostCode)) shipToPostCode = cursor.getString(cursor.getColumnIndex(COL_ShipToPostCode))
                        if(columns.contains(COL_ShowBalanceInfo)) showBalanceInfo = cursor.getString(cursor.getColumnIndex(COL_ShowBalanceInfo)).toBoolean()
                        if(columns.contains(COL_CreditLimit)) creditLimit = cursor.getDouble(cursor.getColumnIndex(COL_CreditLimit))
                        if(columns.contains(COL_AlcoholSalesLicense)) alcoholSalesLicense = cursor.getString(cursor.getColumnIndex(COL_AlcoholSalesLicense)).toBoolean()
                        if(columns.contains(COL_CustomerDiscGroup)) customerDiscGroup = cursor.getString(cursor.getColumnIndex(COL_CustomerDiscGroup))
                        if(columns.contains(COL_SalesBlocked)) salesBlocked = cursor.getString(cursor.getColumnIndex(COL_SalesBlocked)).toBoolean()
                    }

                    customerArrayList.add(customer)
                } while (cursor.moveToNext())
            }
            cursor.close()
            return customerArrayList
        }

        // Returns a new Customer object even when no row matches. In that case its fields keep
        // their defaults, so a caller has to check the fields to detect a miss. On an error the
        // exception is printed and the object returned may be partly filled.
        fun getCustomer(db:SQLiteDatabase?,
                        custNo :String?) : CustomerModel.Customer? {


            val customerList = CustomerModel.Customer()

            try {

                val query = "select * from " + TABLE_NAME + " WHERE " + COL_CustomerNo +
                        "=?"
                // A null custNo becomes the text "null" through toString(), so it only matches a
                // row whose CustomerNo is literally "null".
                val cursor = db!!.rawQuery(query, arrayOf(custNo.toString()))!!
                try {

                // The same object is filled on each pass, so with several rows the last one would
                // win. The primary key on CustomerNo limits a match to one row.
                if (cursor.moveToFirst()           ) {
                    do {
                        customerList.apply {

                            address =  cursor.getString(cursor.getColumnIndex(COL_Address))
                            address2 = cursor.getString(cursor.getColumnIndex(COL_Address2))
                            balance =  cursor.getDouble(cursor.getColumnIndex(COL_Balance))
                            // toBoolean() is true only for "true" in any letter case. Any other
                            // stored text, such as "1", reads as false.
                            block = cursor.getString(cursor.getColumnIndex(COL_Block)).toBoolean()
                            city = cursor.getString(cursor.getColumnIndex(COL_City))
                            customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                            name = cursor.getString(cursor.getColumnIndex(COL_Name))
                            phone = cursor.getString(cursor.getColumnIndex(COL_Phone))
                            postCode = cursor.getString(cursor.getColumnIndex(COL_PostCode))
                            salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                            priceGroup = cursor.getString(cursor.getColumnIndex(COL_PriceGroup))
                            unClearedFunds = cursor.getDouble(cursor.getColumnIndex(COL_UnClearedFunds))
                            timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                            bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                            shipToAddress = cursor.getString(cursor.getColumnIndex(COL_ShipToAddress))
                            shipToPostCode = cursor.getString(cursor.getColumnIndex(COL_ShipToPostCode))
                            showBalanceInfo = cursor.getString(cursor.getColumnIndex(COL_ShowBalanceInfo)).toBoolean()
                            creditLimit = cursor.getDouble(cursor.getColumnIndex(COL_CreditLimit))
                            alcoholSalesLicense = cursor.getString(cursor.getColumnIndex(COL_AlcoholSalesLicense)).toBoolean()
                            customerDiscGroup = cursor.getString(cursor.getColumnIndex(COL_CustomerDiscGroup))
                            salesBlocked = cursor.getString(cursor.getColumnIndex(COL_SalesBlocked)).toBoolean()
                        }

                    } while (cursor.moveToNext())
                }
                } finally {
                cursor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return customerList
        }


        // Returns the customers whose SalesPersonCode equals the argument, sorted by Name. It
        // returns an empty list when nothing matches.
        fun readData(db:SQLiteDatabase?,
                        salesPersonCode:String?): ArrayList<CustomerModel.Customer>
        {
            val customerList = ArrayList<CustomerModel.Customer>()

            try {
                val query = "select * from " + TABLE_NAME + " where " + COL_SalesPersonCode +
                "=?" + " order by " + COL_Name
                // As in getCustomer, a null salesPersonCode is sent as the text "null".
                val cursor = db!!.rawQuery(query, arrayOf(salesPersonCode.toString()))!!
                try {

                if (cursor.moveToFirst()           ) {
                    do {
                        val customer = CustomerModel.Customer().apply {
                            address =  cursor.getString(cursor.getColumnIndex(COL_Address))
                            address2 = cursor.getString(cursor.getColumnIndex(COL_Address2))
                            balance =  cursor.getDouble(cursor.getColumnIndex(COL_Balance))
                            block = cursor.getString(cursor.getColumnIndex(COL_Block)).toBoolean()
                            city = cursor.getString(cursor.getColumnIndex(COL_City))
                            customerNo = cursor.getString(cursor.getColumnIndex(COL_CustomerNo))
                            name = cursor.getString(cursor.getColumnIndex(COL_Name))
                            phone = cursor.getString(cursor.getColumnIndex(COL_Phone))
                            postCode = cursor.getString(cursor.getColumnIndex(COL_PostCode))
                            this.salesPersonCode = cursor.getString(cursor.getColumnIndex(COL_SalesPersonCode))
                            priceGroup = cursor.getString(cursor.getColumnIndex(COL_PriceGroup))
                            unClearedFunds = cursor.getDouble(cursor.getColumnIndex(COL_UnClearedFunds))
                            this.timeStamp = cursor.getString(cursor.getColumnIndex(COL_TimeStamp))
                            bridgeNo = cursor.getString(cursor.getColumnIndex(COL_BridgeNo))
                            this.shipToAddress = cursor.getString(cursor.getColumnIndex(COL_ShipToAddress))
                            this.shipToPostCode = cursor.getString(cursor.getColumnIndex(COL_ShipToPostCode))
                            this.showBalanceInfo = cursor.getString(cursor.getColumnIndex(COL_ShowBalanceInfo)).toBoolean()
                            this.creditLimit = cursor.getDouble(cursor.getColumnIndex(COL_CreditLimit))
                            this.alcoholSalesLicense = cursor.getString(cursor.getColumnIndex(COL_AlcoholSalesLicense)).toBoolean()
                            this.customerDiscGroup = cursor.getString(cursor.getColumnIndex(COL_CustomerDiscGroup))
                            this.salesBlocked = cursor.getString(cursor.getColumnIndex(COL_SalesBlocked)).toBoolean()
                            }

                        // If a later row throws, the customers added before it stay in the list,
                        // and that partial list is returned.
                        customerList.add(customer)
                    } while (cursor.moveToNext())
                }
                } finally {
                cursor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: Throwable) {
            }
            return customerList
        }


        // Replaces the whole table with customerList in one transaction. It returns true only if
        // every row was inserted and committed, and false after any failure, in which case the old
        // rows stay in place.
        fun insertData(customerList :List<CustomerModel.Customer>?,db:SQLiteDatabase?)
        : Boolean
        {
            var statement: SQLiteStatement? = null

            val strSql = "INSERT INTO "+TABLE_NAME+" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
            var isSucess = true
            // The statement is compiled before the transaction begins, and it is reused for every
            // row with its bindings cleared each time.
            statement = db?.compileStatement(strSql)
            db?.beginTransaction()
            try{

                // The delete is inside the transaction, so a failed insert later rolls it back and
                // the previous customers remain.
                db!!.delete(TABLE_NAME,null,null)

                // A null list makes !! throw a NullPointerException, which the catch turns into a
                // false result.
                val iterator = customerList!!.iterator()

                while (iterator.hasNext())
                {
                    val element = iterator.next()

                    statement?.clearBindings()
                    // Unlike FullAlterTable, there is no fallback to an empty string here.
                    // Android's bindString throws when the value is null, so one null text field
                    // fails the whole batch.
                    statement?.bindString(1,element.address)
                    statement?.bindString(2,element.address2)
                    statement?.bindDouble(3,element.balance!!)
                    statement?.bindString(4,element.block.toString())
                    statement?.bindString(5,element.city)
                    // Two list entries with the same customerNo break the primary key, so the
                    // insert throws and the batch is rolled back.
                    statement?.bindString(6,element.customerNo)
                    statement?.bindString(7,element.name)
                    statement?.bindString(8,element.phone)
                    statement?.bindString(9,element.postCode)
                    statement?.bindString(10,element.salesPersonCode)
                    statement?.bindString(11,element.priceGroup)
                    statement?.bindDouble(12,element.unClearedFunds!!)
                    statement?.bindString(13,element.timeStamp)
                    statement?.bindString(14,element.bridgeNo)
                    statement?.bindString(15,element.shipToAddress)
                    statement?.bindString(16,element.shipToPostCode)
                    statement?.bindString(17,element.showBalanceInfo.toString())
                    statement?.bindDouble(18,element.creditLimit!!)
                    statement?.bindString(19,element.alcoholSalesLicense.toString())
                    statement?.bindString(20,element.customerDiscGroup)
                    statement?.bindString(21,element.salesBlocked.toString())

                    statement?.executeInsert()
                }
                // Only reached after every row is inserted, and it marks the transaction for
                // commit.
                db?.setTransactionSuccessful()

            }catch (e:Exception)
            {
                e.printStackTrace()
                isSucess = false
            }catch (e:Throwable)
            {
                isSucess = false
            }finally{

                statement?.close()

                // Commits if setTransactionSuccessful was called, and otherwise rolls back the
                // delete and all the inserts.
                db?.endTransaction()
            }

            return isSucess
        }

        // Deletes every row but keeps the table. It opens no transaction of its own, so inside a
        // caller's transaction it commits or rolls back with that transaction.
        fun deleteAllData(db:SQLiteDatabase?)
        {
            // A null db makes !! throw, and the exception is not caught here.
            db!!.delete(TABLE_NAME,null,null)

        }


    }
}
