package com.belnoria.orcaposmobile.Globals

import android.content.Context
import android.media.ToneGenerator
import android.net.ConnectivityManager
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Models.DatabaseVersionModel
import java.io.File

class GlobalFunctions {

    val globalVariables = GlobalVariables.Variables
    private var toneGenerator: ToneGenerator? = null
    val extensionFunctions = ExtensionFunctions()
    /**
     * DatabaseConn is a single shared object; every table call in this class goes through its
     * database.
     */
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn


    /**
     * Requests finalization and garbage collection, then deletes the cache and code cache
     * directories. The collector calls are only hints and may do nothing.
     */
    fun clearMemory(context: Context) {
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()

        // Clear cache directories
        context.cacheDir.deleteRecursively()
        context.codeCacheDir.deleteRecursively()
        // externalCacheDir is null when shared storage is unavailable, hence the safe call.
        context.externalCacheDir?.deleteRecursively()

        deleteCache(context)
    }

    /**
     * Exceptions are printed and swallowed, so a failed delete never reaches the caller of
     * clearMemory.
     */
    private fun deleteCache(context: Context) {
        try {
            val cacheDir: File = context.cacheDir
            deleteDir(cacheDir)
            val codeCache: File = context.codeCacheDir
            deleteDir(codeCache)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes a file, or a directory with everything under it, depth first. Returns false for null
     * or for a path that is neither a file nor a directory, such as one already removed. Stops at
     * the first child that cannot be deleted, leaving the remaining children and the directory
     * itself in place.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory()) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                println("success:$success")
                if (!success) {
                    return false
                }
            }
            return dir.delete()
        } else if (dir != null && dir.isFile()) {
            return dir.delete()
        } else {
            return false
        }
    }



    /**
     * Takes Any? so the result of getSystemService can be passed without a cast. Null, any other
     * type, no active network or an exception all give false.
     */
    fun isNetworkAvailable(connectivityManager: Any?): Boolean {
        try {
            if (connectivityManager is ConnectivityManager) {
                val networkInfo = connectivityManager.activeNetworkInfo
                return networkInfo != null && networkInfo.isConnected
            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Buffer copies of the main tables, all on the shared dbHelper.database. SystemSetup,
     * NoSeries, Company, Payment and the transfer lists have no buffer table here, which matches
     * upgradeDatabase altering no buffer for them.
     */
    fun createBufferTables() {
        globalVariables.bufferUserDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferBarcodeDatabseController.TableCreate(dbHelper.database)
        globalVariables.bufferCategoryDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferCustomerDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferItemDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferItemUnitDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferSalesPriceDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferBalanceHistoryDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferCompanyInformationDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferLastSalesDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferReturnReasonDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferSalesHeaderDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferSalesLineDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferStockDatabaseController.TableCreate(dbHelper.database)
        globalVariables.bufferSalesLineDiscountDatabaseController.TableCreate(dbHelper.database)

    }

    fun createTables() {
        globalVariables.userDatabaseController.TableCreate(dbHelper.database)
        globalVariables.barcodeDatabseController.TableCreate(dbHelper.database)
        globalVariables.categoryDatabaseController.TableCreate(dbHelper.database)
        globalVariables.customerDatabaseController.TableCreate(dbHelper.database)
        globalVariables.itemDatabaseController.TableCreate(dbHelper.database)
        globalVariables.itemUnitDatabaseController.TableCreate(dbHelper.database)
        globalVariables.salesPriceDatabaseController.TableCreate(dbHelper.database)
        globalVariables.systemSetupDatabaseController.TableCreate(dbHelper.database)
        globalVariables.balanceHistoryDatabaseController.TableCreate(dbHelper.database)
        globalVariables.companyInformationDatabaseController.TableCreate(dbHelper.database)
        globalVariables.lastSalesDatabaseController.TableCreate(dbHelper.database)
        globalVariables.returnReasonDatabaseController.TableCreate(dbHelper.database)
        globalVariables.salesHeaderDatabaseController.TableCreate(dbHelper.database)
        globalVariables.salesLineDatabaseController.TableCreate(dbHelper.database)
        globalVariables.noSeriesDatabaseController.TableCreate(dbHelper.database)
        globalVariables.companyDatabaseController.TableCreate(dbHelper.database)
        globalVariables.paymentDatabaseController.TableCreate(dbHelper.database)
        globalVariables.transferListDatabaseController.TableCreate(dbHelper.database)
        globalVariables.stockDatabaseController.TableCreate(dbHelper.database)
        globalVariables.postedTransferListDatabaseController.TableCreate(dbHelper.database)
        globalVariables.salesLineDiscountDatabaseController.TableCreate(dbHelper.database)
        // Runs only after every table above, including the system setup table, has been created.
        createSystemSetupData()
    }

    fun upgradeDatabase(list: ArrayList<String>) {
        // An empty list does nothing.
        if (list.size > 0) {
            for (tableName in list) {
                // A name with no branch falls through and has no effect. Where a table also has a
                // buffer copy, the buffer is altered first, then the main table.
                when (tableName) {
                    "SalesLineDiscount" -> {
                        globalVariables.bufferSalesLineDiscountDatabaseController
                            .FullAlterTable(dbHelper.database)
                        globalVariables.salesLineDiscountDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "SalesHeader" -> {
                        globalVariables.bufferSalesHeaderDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.salesHeaderDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Customer" -> {
                        globalVariables.bufferCustomerDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.customerDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Category" -> {
                        globalVariables.bufferCategoryDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.categoryDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "User" -> {
                        globalVariables.bufferUserDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.userDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Barcode" -> {
                        globalVariables.bufferBarcodeDatabseController.FullAlterTable(dbHelper.database)
                        globalVariables.barcodeDatabseController.FullAlterTable(dbHelper.database)
                    }

                    "Item" -> {
                        globalVariables.bufferItemDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.itemDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "SalesLine" -> {
                        globalVariables.bufferSalesLineDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.salesLineDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "ReturnReason" -> {
                        globalVariables.bufferReturnReasonDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.returnReasonDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "LastSales" -> {
                        globalVariables.bufferLastSalesDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.lastSalesDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "ItemUnit" -> {
                        globalVariables.bufferItemUnitDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.itemUnitDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "CompanyInformation" -> {
                        globalVariables.bufferCompanyInformationDatabaseController.FullAlterTable(
                            dbHelper.database
                        )
                        globalVariables.companyInformationDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "SalesPrice" -> {
                        globalVariables.bufferSalesPriceDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.salesPriceDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "BalanceHistory" -> {
                        globalVariables.bufferBalanceHistoryDatabaseController.FullAlterTable(
                            dbHelper.database
                        )
                        globalVariables.balanceHistoryDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "SystemSetup" -> {
                        globalVariables.systemSetupDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "NoSeries" -> {
                        globalVariables.noSeriesDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Company" -> {
                        globalVariables.companyDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Payment" -> {
                        globalVariables.paymentDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Transfer" -> {
                        globalVariables.transferListDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "Stock" -> {
                        globalVariables.bufferStockDatabaseController.FullAlterTable(dbHelper.database)
                        globalVariables.stockDatabaseController.FullAlterTable(dbHelper.database)
                    }

                    "PostedTransfer" -> {
                        globalVariables.postedTransferListDatabaseController.FullAlterTable(dbHelper.database)
                    }
                }
                // Printed once per name, including names that matched no branch.
                println("update Database")
            }
        }
    }

    fun upgradeDatabaseFunctions(oldVersion: Int) {

        // Collect the distinct tables changed by every version after oldVersion
        var databaseUpdatedList = ArrayList<String>()
        val databaseVersionList = getDatabaseUpdatedTableList()
        // Runs every version after oldVersion up to and including DatabaseVersion. When oldVersion
        // is already at or above DatabaseVersion the range is empty, upgradeDatabase gets an empty
        // list and nothing is altered.
        for (i in (oldVersion + 1)..dbHelper.DatabaseVersion) {
            // Versions with no entry in the list, such as 1 and 2, are skipped. The !! throws if
            // any entry was built without a version, even one outside the range.
            val databaseVersion = databaseVersionList.find {
                it.version!! == i
            }

            if (databaseVersion != null) {
                // A version entry without updatedTable contributes no tables.
                if (databaseVersion.updatedTable != null) {
                    databaseVersion.updatedTable!!.forEach { updatedTable ->
                        if (!databaseUpdatedList.contains(updatedTable)) {
                            databaseUpdatedList.add(updatedTable)
                        }
                    }
                }
            }
        }
        upgradeDatabase(databaseUpdatedList)
    }

    /**
     * Each entry pairs a schema version with the tables whose columns changed in it. The names
     * must match a branch of the when in upgradeDatabase exactly; a misspelt name is ignored
     * without any error. An entry for a version above DatabaseVersion is never reached by
     * upgradeDatabaseFunctions.
     */
    fun getDatabaseUpdatedTableList(): ArrayList<DatabaseVersionModel.DatabaseVersion> {
        val databaseVersionList = ArrayList<DatabaseVersionModel.DatabaseVersion>()
        val databaseVersion = DatabaseVersionModel.DatabaseVersion()
        databaseVersion.version = 3
        val databaseUpdatedList = ArrayList<String>()
        databaseUpdatedList.add("Company")
        databaseUpdatedList.add("SystemSetup")

        databaseVersion.updatedTable = databaseUpdatedList
        databaseVersionList.add(databaseVersion)

        val databaseVersion4 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion4.version = 4
        val databaseUpdatedList4 = ArrayList<String>()
        databaseUpdatedList4.add("Company")
        databaseVersion4.updatedTable = databaseUpdatedList4
        databaseVersionList.add(databaseVersion4)

        val databaseVersion5 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion5.version = 5
        val databaseUpdatedList5 = ArrayList<String>()
        databaseUpdatedList5.add("Payment")
        databaseVersion5.updatedTable = databaseUpdatedList5
        databaseVersionList.add(databaseVersion5)

        val databaseVersion6 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion6.version = 6
        val databaseUpdatedList6 = ArrayList<String>()
        databaseUpdatedList6.add("SalesLine")
        databaseVersion6.updatedTable = databaseUpdatedList6
        databaseVersionList.add(databaseVersion6)

        val databaseVersion7 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion7.version = 7
        val databaseUpdatedList7 = ArrayList<String>()
        databaseUpdatedList7.add("SystemSetup")
        databaseVersion7.updatedTable = databaseUpdatedList7
        databaseVersionList.add(databaseVersion7)

        val databaseVersion8 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion8.version = 8
        val databaseUpdatedList8 = ArrayList<String>()
        databaseUpdatedList8.add("Stock")
        databaseVersion8.updatedTable = databaseUpdatedList8
        databaseVersionList.add(databaseVersion8)

        val databaseVersion9 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion9.version = 9
        val databaseUpdatedList9 = ArrayList<String>()
        databaseUpdatedList9.add("SalesHeader")
        databaseVersion9.updatedTable = databaseUpdatedList9
        databaseVersionList.add(databaseVersion9)

        val databaseVersion10 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion10.version = 10
        val databaseUpdatedList10 = ArrayList<String>()
        databaseUpdatedList10.add("Company")
        databaseVersion10.updatedTable = databaseUpdatedList10
        databaseVersionList.add(databaseVersion10)

        val databaseVersion11 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion11.version = 11
        val databaseUpdatedList11 = ArrayList<String>()
        databaseUpdatedList11.add("SalesHeader")
        databaseVersion11.updatedTable = databaseUpdatedList11
        databaseVersionList.add(databaseVersion11)

        val databaseVersion12 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion12.version = 12
        val databaseUpdatedList12 = ArrayList<String>()
        databaseUpdatedList12.add("BalanceHistory")
        databaseUpdatedList12.add("Payment")
        databaseVersion12.updatedTable = databaseUpdatedList12
        databaseVersionList.add(databaseVersion12)


        val databaseVersion13 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion13.version = 13
        val databaseUpdatedList13 = ArrayList<String>()
        databaseUpdatedList13.add("Company")
        databaseVersion13.updatedTable = databaseUpdatedList13
        databaseVersionList.add(databaseVersion13)

        val databaseVersion14 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion14.version = 14
        val databaseUpdatedList14 = ArrayList<String>()
        databaseUpdatedList14.add("Company")
        databaseVersion14.updatedTable = databaseUpdatedList14
        databaseVersionList.add(databaseVersion14)

        val databaseVersion15 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion15.version = 15
        val databaseUpdatedList15 = ArrayList<String>()
        databaseUpdatedList15.add("User")
        databaseVersion15.updatedTable = databaseUpdatedList15
        databaseVersionList.add(databaseVersion15)

        val databaseVersion16 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion16.version = 16
        val databaseUpdatedList16 = ArrayList<String>()
        databaseUpdatedList16.add("Customer")
        databaseUpdatedList16.add("ReturnReason")
        databaseVersion16.updatedTable = databaseUpdatedList16
        databaseVersionList.add(databaseVersion16)

        val databaseVersion17 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion17.version = 17
        val databaseUpdatedList17 = ArrayList<String>()
        databaseUpdatedList17.add("ReturnReason")
        databaseUpdatedList17.add("PostedTransfer")
        databaseVersion17.updatedTable = databaseUpdatedList17
        databaseVersionList.add(databaseVersion17)

        val databaseVersion18 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion18.version = 18
        val databaseUpdatedList18 = ArrayList<String>()
        databaseUpdatedList18.add("Company")
        databaseUpdatedList18.add("Customer")
        databaseUpdatedList18.add("SalesHeader")
        databaseUpdatedList18.add("SystemSetup")
        databaseVersion18.updatedTable = databaseUpdatedList18
        databaseVersionList.add(databaseVersion18)

        val databaseVersion19 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion19.version = 19
        val databaseUpdatedList19 = ArrayList<String>()
        databaseUpdatedList19.add("Company")
        databaseUpdatedList19.add("Customer")
        databaseUpdatedList19.add("Item")
        databaseVersion19.updatedTable = databaseUpdatedList19
        databaseVersionList.add(databaseVersion19)

        val databaseVersion20 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion20.version = 20
        val databaseUpdatedList20 = ArrayList<String>()
        databaseUpdatedList20.add("Company")
        databaseUpdatedList20.add("PostedTransfer")
        databaseVersion20.updatedTable = databaseUpdatedList20
        databaseVersionList.add(databaseVersion20)

        val databaseVersion21 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion21.version = 21
        val databaseUpdatedList21 = ArrayList<String>()
        databaseUpdatedList21.add("Company")
        databaseUpdatedList21.add("CompanyInformation")
        databaseUpdatedList21.add("SalesHeader")
        databaseVersion21.updatedTable = databaseUpdatedList21
        databaseVersionList.add(databaseVersion21)

        val databaseVersion22 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion22.version = 22
        val databaseUpdatedList22 = ArrayList<String>()
        databaseUpdatedList22.add("SalesHeader")
        databaseVersion22.updatedTable = databaseUpdatedList22
        databaseVersionList.add(databaseVersion22)

        val databaseVersion23 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion23.version = 23
        val databaseUpdatedList23 = ArrayList<String>()
        databaseUpdatedList23.add("Company")
        databaseVersion23.updatedTable = databaseUpdatedList23
        databaseVersionList.add(databaseVersion23)

        val databaseVersion24 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion24.version = 24
        val databaseUpdatedList24 = ArrayList<String>()
        databaseUpdatedList24.add("Company")
        databaseVersion24.updatedTable = databaseUpdatedList24
        databaseVersionList.add(databaseVersion24)


        val databaseVersion25 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion25.version = 25
        val databaseUpdatedList25 = ArrayList<String>()
        databaseUpdatedList25.add("Item")
        databaseVersion25.updatedTable = databaseUpdatedList25
        databaseVersionList.add(databaseVersion25)

        val databaseVersion26 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion26.version = 26
        val databaseUpdatedList26 = ArrayList<String>()
        databaseUpdatedList26.add("Company")
        databaseUpdatedList26.add("Customer")
        databaseUpdatedList26.add("Item")
        databaseUpdatedList26.add("SalesLineDiscount")
        databaseUpdatedList26.add("SalesLine")
        databaseVersion26.updatedTable = databaseUpdatedList26
        databaseVersionList.add(databaseVersion26)

        val databaseVersion27 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion27.version = 27
        val databaseUpdatedList27 = ArrayList<String>()
        databaseUpdatedList27.add("Company")
        databaseUpdatedList27.add("Customer")
        databaseVersion27.updatedTable = databaseUpdatedList27
        databaseVersionList.add(databaseVersion27)

        val databaseVersion28 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion28.version = 28
        val databaseUpdatedList28 = ArrayList<String>()
        databaseUpdatedList28.add("CompanyInformation")
        databaseVersion28.updatedTable = databaseUpdatedList28
        databaseVersionList.add(databaseVersion28)

        val databaseVersion29 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion29.version = 29
        val databaseUpdatedList29 = ArrayList<String>()
        databaseUpdatedList29.add("SalesHeader")
        databaseVersion29.updatedTable = databaseUpdatedList29
        databaseVersionList.add(databaseVersion29)


        return databaseVersionList
    }
}
