package com.belnoria.orcaposmobile.Globals

import android.content.Context
import android.media.ToneGenerator
import android.net.ConnectivityManager
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Models.DatabaseVersionModel
import java.io.File
import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderLineCardOrderDetailsFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.ItemUnitListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.TransferItemUnitListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.TransferListAdapter
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity
import android.app.AlertDialog
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.CatalogLineModel.CatalogLine
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Toast
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.ReturnReasonValueModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import com.belnoria.orcaposmobile.Models.DeleteTransferLinesReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewSalesLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewTransferLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.TransferLineModel
import com.belnoria.orcaposmobile.Models.UpdateTransferLinesReturnReasonValueModel
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.belnoria.orcaposmobile.Models.UpdateReadyToSyncReturnReasonValueModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.CompleteMessageFragment
import kotlin.jvm.internal.Ref
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.DeletePaymentReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewPaymentReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.PaymentModel
import kotlin.math.round

/**
 * Apart from toneGenerator, an instance keeps no state of its own. Every method reads and writes
 * through GlobalVariables.Variables and DBHelper.DatabaseConn, so all instances see the same
 * tables, catalogue lists and posting counters.
 */
class GlobalFunctions {

    /**
     * Shared singleton holding the table controllers, g_CatalogList and g_TransferList, the
     * registered activities and the order-posting counters. Anything written through it is seen by
     * every other user of GlobalVariables.Variables.
     */
    val globalVariables = GlobalVariables.Variables
    /**
     * Created lazily by playTone, then released and set back to null 200 ms after each tone, so
     * between tones it is normally null.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Supplies strPrice, through which every price result of GetBestPrice and GetNonDiscountPrice
     * is formatted and parsed back to Double. It also supplies changeDateFormatForApp, used for
     * the dates of reversed payments.
     */
    val extensionFunctions = ExtensionFunctions()
    /**
     * Gives the open database, the current user, the schema version and the app version. Several
     * methods take a database argument yet still use dbHelper.database for some lookups, so both
     * must point at the same database.
     */
    var dbHelper: DBHelper.DatabaseConn = DBHelper.DatabaseConn


    /**
     * Runs finalization and a garbage collection pass, then removes the cache, code cache and
     * external cache directories with deleteRecursively. After that, deleteCache walks the cache
     * and code-cache paths a second time.
     */
    fun clearMemory(context: Context) {
        Runtime.getRuntime().runFinalization()
        Runtime.getRuntime().gc()

        // Clear cache directories
        context.cacheDir.deleteRecursively()
        context.codeCacheDir.deleteRecursively()
        // externalCacheDir is null when shared storage is unavailable; the safe call skips it
        // instead of throwing.
        context.externalCacheDir?.deleteRecursively()

        // If the recursive deletes above already removed the directories, deleteDir finds no
        // directory and returns false; that result is not used.
        deleteCache(context)
    }

    /**
     * Runs deleteDir on the cache and code-cache directories. Any exception is printed and
     * swallowed, so a file that cannot be removed never reaches the caller.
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
     * Deletes a file, or a directory tree depth first, and reports whether everything went.
     * Children are removed before their parent because File.delete only removes an empty
     * directory. It stops at the first child that fails and returns false, which leaves that
     * child, its later siblings and the parent in place. A null or non-existent path returns
     * false.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory()) {
            val children: Array<String> = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                // Prints one line per child to standard output, such as success:true.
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
     * Takes Any? so a caller can pass the raw getSystemService result without a cast; anything
     * that is not a ConnectivityManager, null included, gives false. activeNetworkInfo is null
     * when there is no default network. An exception during the lookup is printed and also gives
     * false.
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
     * Creates the fifteen buffer tables that mirror main tables. System setup, number series,
     * company, payment, transfer and posted transfer have no buffer table, which is why
     * upgradeDatabase alters only the main table for those names.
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

    /**
     * Creates the twenty-one main tables on dbHelper.database and then seeds the settings row.
     * Seeding has to follow systemSetupDatabaseController.TableCreate, because it inserts into
     * that table.
     */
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
        // Inserts the default settings row with id 1, which later getSystemSetup reads return.
        createSystemSetupData()
    }

    /**
     * Alters every table named in the list. A name that has a buffer table alters the buffer copy
     * first and then the main table, so both keep the same columns; a name without a buffer alters
     * only the main table. A name that matches no case is skipped without notice, and an empty
     * list does nothing. Names must match the strings in getDatabaseUpdatedTableList exactly,
     * letter case included.
     */
    fun upgradeDatabase(list: ArrayList<String>) {
        if (list.size > 0) {
            for (tableName in list) {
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
                // Printed once for each name in the list, whether or not it matched a case.
                println("update Database")
            }
        }
    }

    /**
     * Collects the tables changed by each schema version after oldVersion, up to
     * dbHelper.databaseVersion, and alters each of them once. For example, going from 25 to 29
     * visits versions 26, 27, 28 and 29. It then alters Company, Customer, Item,
     * SalesLineDiscount, SalesLine, CompanyInformation and SalesHeader, each only once, although
     * Company and Customer appear in two of those versions.
     */
    fun upgradeDatabaseFunctions(oldVersion: Int) {

        // Collect the distinct tables changed by every version after oldVersion
        var databaseUpdatedList = ArrayList<String>()
        val databaseVersionList = getDatabaseUpdatedTableList()
        // The range includes both ends. When oldVersion already equals databaseVersion the range
        // is empty and no table is altered.
        for (i in (oldVersion + 1)..dbHelper.databaseVersion) {
            // Versions without an entry, such as 1 and 2, find null here and are skipped. The !!
            // would throw on an entry whose version was never set.
            val databaseVersion = databaseVersionList.find {
                it.version!! == i
            }

            if (databaseVersion != null) {
                if (databaseVersion.updatedTable != null) {
                    // Keeps the order in which names are first seen and drops repeats, so a table
                    // is altered once however many versions touched it.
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
     * Fixed schema history: each entry pairs a database version with the names of the tables whose
     * columns changed in that version. upgradeDatabaseFunctions applies an entry only when its
     * version lies after the device's old version and no higher than dbHelper.databaseVersion, so
     * a new entry takes effect once databaseVersion reaches it. Every name listed needs a case in
     * upgradeDatabase, or its change is skipped without notice.
     */
    fun getDatabaseUpdatedTableList(): ArrayList<DatabaseVersionModel.DatabaseVersion> {
        val databaseVersionList = ArrayList<DatabaseVersionModel.DatabaseVersion>()
        val databaseVersion = DatabaseVersionModel.DatabaseVersion()
        // Version 3 is the first entry; versions 1 and 2 have none, so an upgrade from them starts
        // altering tables here.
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

        // Version 29 is the last entry. A later schema change needs a new block below, with the
        // next version number and the changed table names.
        val databaseVersion29 = DatabaseVersionModel.DatabaseVersion()
        databaseVersion29.version = 29
        val databaseUpdatedList29 = ArrayList<String>()
        databaseUpdatedList29.add("SalesHeader")
        databaseVersion29.updatedTable = databaseUpdatedList29
        databaseVersionList.add(databaseVersion29)


        return databaseVersionList
    }

    /**
     * Drops the fifteen buffer tables and then the twenty-one main tables, the same sets that
     * createBufferTables and createTables build; nothing here creates them again. The first !!
     * throws if no database is open, before any table is dropped.
     */
    fun dropAllTable() {
        globalVariables.bufferUserDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferBarcodeDatabseController.DropTable(dbHelper.database!!)
        globalVariables.bufferCategoryDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferCustomerDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferItemDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferItemUnitDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferSalesPriceDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferBalanceHistoryDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferCompanyInformationDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferLastSalesDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferReturnReasonDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferSalesHeaderDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferSalesLineDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferStockDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.bufferSalesLineDiscountDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.userDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.barcodeDatabseController.DropTable(dbHelper.database!!)
        globalVariables.categoryDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.customerDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.itemDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.itemUnitDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.salesPriceDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.systemSetupDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.balanceHistoryDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.companyInformationDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.lastSalesDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.returnReasonDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.salesHeaderDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.salesLineDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.noSeriesDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.companyDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.paymentDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.transferListDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.stockDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.postedTransferListDatabaseController.DropTable(dbHelper.database!!)
        globalVariables.salesLineDiscountDatabaseController.DropTable(dbHelper.database!!)

    }

    /**
     * Builds the single default settings row that other methods read through getSystemSetup:
     * manual barcode entry, camera barcode reader, mobile device type, horizontal catalogue,
     * sorting by search description ascending, hot sales off, and appVersion copied from dbHelper.
     */
    fun createSystemSetupData() {

        val systemSetupModel = SystemSetupModel.SystemSetup()


        // Fixed id 1 for the one settings row.
        systemSetupModel.id = 1
        systemSetupModel.barcodeMode = "manual"
        systemSetupModel.firstUpdateSales = false
        systemSetupModel.deviceId = 0
        systemSetupModel.activeCompany = false
        systemSetupModel.sortByAscending = true
        // Together with sortByAscending = true, this makes getOrderCatalogListQuery order items by
        // SearchDescription ASC until the setting is changed.
        systemSetupModel.sortSelection = SortSelection.SEARCHDESC.name
        systemSetupModel.catalogUsageType = UsageType.HORIZONTAL.name
        systemSetupModel.barcodeReader = BarcodeReader.CAMERA.name
        systemSetupModel.deviceType = DeviceType.MOBILE.name

        systemSetupModel.hotSales = false
        systemSetupModel.lastSalesOnCreditCatalog = false
        systemSetupModel.searchDesc2onCatalog = false
        systemSetupModel.totalAmountOnReturnReceipt = true
        systemSetupModel.linePriceOnOrderReceipt = true
        systemSetupModel.appVersion = dbHelper.appVersion
        systemSetupModel.catalogGridSize = 9
        systemSetupModel.lastSalesHowManyMonthsAgo = 1

        // Called from createTables right after the settings table is created; the !! throws if no
        // database is open.
        globalVariables.systemSetupDatabaseController.insertData(systemSetupModel, dbHelper.database!!)

    }

    /**
     * Loads every Item row that the current user's category filter allows into CatalogLine
     * objects, ordered by the saved sort setting. Exceptions are printed and the lines read up to
     * that point are returned, so the result is never null but may be partial or empty.
     */
    fun getOrderCatalogListQuery(database: SQLiteDatabase?): ArrayList<CatalogLineModel.CatalogLine> {
        val catalogLines = ArrayList<CatalogLineModel.CatalogLine>()
        // Settings are read from dbHelper.database, while the items come from the database
        // argument.
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database!!)

        try {
            val sortSelection: String?
            var query: String
            var queryArgs: Array<String>? = null

            var sortBy: String
            var sortByAscending: String
            var categoryFilter: List<String>

            sortSelection = systemSetup.sortSelection
            // LASTSALES and ORDERLINES sort by Name here. The order for those two modes is applied
            // later in memory, to g_CatalogList, by updateCustomerLastPricesOrderList and
            // orderLineSortingOrderList.
            when {
                (sortSelection == SortSelection.SEARCHDESC.name) -> sortBy = "SearchDescription"
                (sortSelection == SortSelection.DESCRIPTION.name) -> sortBy = "Name"
                (sortSelection == SortSelection.ITEMNO.name) -> sortBy = "ItemNo"
                (sortSelection == SortSelection.LASTSALES.name) -> sortBy = "Name"
                (sortSelection == SortSelection.ORDERLINES.name) -> sortBy = "Name"
                else -> sortBy = ""
            }

            // sortByAscending is a Boolean?, so the else branch covers null. It leaves the
            // direction empty, which SQLite treats as ascending.
            when (systemSetup.sortByAscending) {
                true -> sortByAscending = "ASC"
                false -> sortByAscending = "DESC"
                else -> sortByAscending = ""
            }

            // The category filter is either a range "A..B" or a comma-separated list
            if (dbHelper.currentUser!!.categoryFilter.isNullOrEmpty()) {
                // Only sortBy and the direction are written into the SQL text, and both come from
                // the fixed strings above; category values are always bound as ? arguments. With
                // no current user, the !! in the condition throws and the catch returns an empty
                // list.
                query = "select * from Item ORDER BY $sortBy $sortByAscending "
            } else {
                // Range filter: "A..F" splits into [A, F] and becomes "ItemCategory between ? and
                // ?" with A and F bound. Any parts after the second are ignored.
                categoryFilter = dbHelper.currentUser!!.categoryFilter!!.split("..")
                if (categoryFilter.size > 1) {
                    query =
                        "select * from Item where ItemCategory between ? and ? " +
                                " " +
                                "ORDER BY $sortBy $sortByAscending "
                    queryArgs = arrayOf(categoryFilter[0], categoryFilter[1])
                } else {
                    // No ".." was found, so the filter is read as a list. "10,20,30" gives three
                    // "ItemCategory=?" terms joined by "or", and the three values are bound in the
                    // same order. Values are not trimmed, so "10, 20" binds " 20" with its leading
                    // space.
                    categoryFilter = dbHelper.currentUser!!.categoryFilter!!.split(",")
                    var loop = ""
                    var element = 0
                    for (str in categoryFilter) {
                        // element counts the terms so that the last one gets no trailing "or".
                        element++
                        loop += (if (element != categoryFilter.size)
                            "ItemCategory=" + "?" + " or "
                        else
                            "ItemCategory=" + "?" + " ")

                    }
                    query = "select * from Item where $loop ORDER BY $sortBy $sortByAscending "
                    queryArgs = categoryFilter.toTypedArray()
                }
            }

            // rawQuery binds queryArgs in order, one value per ?. queryArgs stays null for the
            // unfiltered query.
            val cursor = database!!.rawQuery(query, queryArgs)

            try {
            // moveToFirst is false on an empty result, so no lines are added.
            if (cursor.moveToFirst()) {
                while (true) {
                    val catalogLine = CatalogLineModel.CatalogLine()
                    catalogLine.itemNo = cursor.getString(cursor.getColumnIndex("ItemNo"))
                    catalogLine.brand = cursor.getString(cursor.getColumnIndex("Brand"))
                    catalogLine.description = cursor.getString(cursor.getColumnIndex("Name"))
                    catalogLine.packSize = cursor.getString(cursor.getColumnIndex("PackSize"))
                    catalogLine.salesUnitOfMeasure = cursor.getString(cursor.getColumnIndex("SalesUnit"))
                    catalogLine.searchDescription = cursor.getString(cursor.getColumnIndex("SearchDescription"))
                    catalogLine.stockQty = cursor.getDouble(cursor.getColumnIndex("StockQty"))
                    catalogLine.unitPrice = cursor.getDouble(cursor.getColumnIndex("UnitPrice"))
                    catalogLine.unitSize = cursor.getString(cursor.getColumnIndex("UnitSize"))
                    catalogLine.vat = cursor.getDouble(cursor.getColumnIndex("Vat"))
                    catalogLine.itemCategory = cursor.getString(cursor.getColumnIndex("ItemCategory"))
                    catalogLine.productGroup = cursor.getString(cursor.getColumnIndex("ProductGroup"))
                    catalogLine.minimumSellingPrice =
                        cursor.getDouble(cursor.getColumnIndex("MinimumSellingPrice"))
                    catalogLine.name2 = cursor.getString(cursor.getColumnIndex("Name2"))
                    catalogLine.actualCost = cursor.getDouble(cursor.getColumnIndex("ActualCost"))
                    // Each line starts on its sales unit; resetSelectedUnit later restores this
                    // same value.
                    catalogLine.selectedUnit = catalogLine.salesUnitOfMeasure
                    catalogLine.countryName = cursor.getString(cursor.getColumnIndex("CountryName"))
                    // Starts at 0.0; updateCustomerLastPricesOrderList fills in the customer's
                    // last price.
                    catalogLine.lastSalesPrice = 0.0
                    // NewItem is stored as text and becomes true only for "true", in any letter
                    // case. A NULL value throws here, which ends the loop and returns the lines
                    // read before that row.
                    catalogLine.newItem = cursor.getString(cursor.getColumnIndex("NewItem"))!!.toBoolean()
                    catalogLines.add(catalogLine)

                    if (!cursor.moveToNext())
                        break


                }
            }
            } finally {
                // Closed in finally, so the cursor is released even when a column read throws.
                cursor.close()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Returning from finally means the caller always gets the list, whatever was thrown
            // above.
            return catalogLines
        }

    }

    /**
     * Builds the transfer item list from the same Item query and category filter as
     * getOrderCatalogListQuery, except that LASTSALES and ORDERLINES sort by ItemNo. Each line
     * starts on BOX when boxUnitControl reports a box unit for the item, and on its sales unit
     * otherwise. Errors are printed and the lines read so far are returned.
     */
    fun getTransferListQuery(database: SQLiteDatabase?): ArrayList<TransferViewModel.TransferLine> {
        val transferLines = ArrayList<TransferViewModel.TransferLine>()
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database!!)

        try {
            val sortSelection: String?
            var query: String
            var queryArgs: Array<String>? = null

            var sortBy: String?
            var sortByAscending: String?
            var categoryFilter: List<String>

            sortSelection = systemSetup.sortSelection
            // A null sortSelection is checked first and leaves sortBy empty.
            when {
                (sortSelection == null) -> sortBy = ""
                (sortSelection == SortSelection.SEARCHDESC.name) -> sortBy = "SearchDescription"
                (sortSelection == SortSelection.DESCRIPTION.name) -> sortBy = "Name"
                (sortSelection == SortSelection.ITEMNO.name) -> sortBy = "ItemNo"
                (sortSelection == SortSelection.LASTSALES.name) -> sortBy = "ItemNo"
                (sortSelection == SortSelection.ORDERLINES.name) -> sortBy = "ItemNo"
                else -> sortBy = ""
            }

            // A null setting leaves the direction empty, which SQLite reads as ascending.
            when (systemSetup.sortByAscending) {
                null -> sortByAscending = ""
                true -> sortByAscending = "ASC"
                false -> sortByAscending = "DESC"
            }

            // The category filter is either a range "A..B" or a comma-separated list
            if (dbHelper.currentUser?.categoryFilter.isNullOrEmpty()) {
                // currentUser is read with ?. here, so when no user is signed in there is no
                // filter and every item is listed.
                query = "select * from Item ORDER BY $sortBy $sortByAscending "
            } else {
                // Same range and list parsing as in getOrderCatalogListQuery, with the values
                // bound as ? arguments.
                categoryFilter = dbHelper.currentUser!!.categoryFilter!!.split("..")
                if (categoryFilter.size > 1) {
                    query =
                        "select * from Item where ItemCategory between ? and ? " +
                                " " +
                                "ORDER BY $sortBy $sortByAscending "
                    queryArgs = arrayOf(categoryFilter[0], categoryFilter[1])
                } else {
                    categoryFilter = dbHelper.currentUser!!.categoryFilter!!.split(",")
                    var loop = ""
                    var element = 0
                    for (str in categoryFilter) {
                        element++
                        loop += (if (element != categoryFilter.size)
                            "ItemCategory=" + "?" + " or "
                        else
                            "ItemCategory=" + "?" + " ")

                    }
                    query = "select * from Item where $loop ORDER BY $sortBy $sortByAscending "
                    queryArgs = categoryFilter.toTypedArray()
                }
            }

            val cursor = database!!.rawQuery(query, queryArgs)

            if (cursor.moveToFirst()) {
                while (true) {
                    val transferLine = TransferViewModel.TransferLine()
                    transferLine.itemNo = cursor.getString(cursor.getColumnIndex("ItemNo"))
                    transferLine.description = cursor.getString(cursor.getColumnIndex("Name"))
                    transferLine.packSize = cursor.getString(cursor.getColumnIndex("PackSize"))
                    transferLine.stockQty = cursor.getDouble(cursor.getColumnIndex("StockQty"))
                    transferLine.unitSize = cursor.getString(cursor.getColumnIndex("UnitSize"))
                    transferLine.baseUnitOfMeasure = cursor.getString(cursor.getColumnIndex("SalesUnit"))
                    transferLine.searchDescription = cursor.getString(cursor.getColumnIndex("SearchDescription"))


                    // One extra lookup per item; its result decides whether the line opens on the
                    // BOX unit.
                    if (globalVariables.itemUnitDatabaseController.boxUnitControl(
                            transferLine.itemNo!!,
                            dbHelper.database!!
                        )
                    ) {
                        transferLine.selectedUnit = "BOX"
                    } else {
                        transferLine.selectedUnit = transferLine.baseUnitOfMeasure
                    }

                    transferLines.add(transferLine)
                    if (!cursor.moveToNext())
                        break

                }
            }

            cursor.close()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            return transferLines
        }

    }

    /**
     * Creates a sales order header for customerNo and returns its document number, or "" when the
     * insert fails. The number is the series code followed by lastUsedNo + 1; with code ABC and
     * lastUsedNo 41, the order becomes ABC42. The series is saved only after the header insert
     * succeeds, so a failed insert does not use up a number.
     */
    fun newOrder(customerNo: String): String {
        val currentUser = dbHelper.currentUser
        var result: String = ""
        val indexSales: Int
        val count: Int
        val noSeries: NoSeries
        val calendar: Calendar
        val date: Date
        // The hotSales flag of the new order is copied from this settings row.
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database!!)


        // lastUsedNo!! below throws if the sales order series has no last number; nothing here
        // catches it.
        noSeries = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database!!)

        count = noSeries.lastUsedNo!! + 1
        indexSales = count

        val noSeriesNewIndex = NoSeries()
        noSeriesNewIndex.noSeriesCode = noSeries.noSeriesCode
        noSeriesNewIndex.lastUsedNo = indexSales
        noSeriesNewIndex.type = noSeries.type


        calendar = Calendar.getInstance()
        // Adding zero days leaves today's date, which is used for both the order date and the
        // requested delivery date.
        calendar.add(Calendar.DATE, 0)
        date = calendar.time
        // Formatted as dd/MM/yyyy with Locale.ENGLISH, so the digits stay ASCII whatever the
        // device language; the fifth day of the third month gives 05/03 followed by the four-digit
        // year.
        val requestDeliveryDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date)


        val salesHeaderModel = SalesHeaderModel.SalesHeader()
        salesHeaderModel.documentNo = noSeriesNewIndex.noSeriesCode.toString() + indexSales
        salesHeaderModel.sellToCustomerNo = customerNo
        // Throws when no user is signed in.
        salesHeaderModel.salesPersonCode = currentUser!!.code
        salesHeaderModel.requestDeliveryDate = requestDeliveryDate
        // New orders start marked ready to sync.
        salesHeaderModel.readyToSync = true
        salesHeaderModel.orderDate = requestDeliveryDate
        salesHeaderModel.lastInvoice = false
        salesHeaderModel.documentType = "Order"
        salesHeaderModel.comment = ""
        salesHeaderModel.bridgeNo = ""
        salesHeaderModel.timeStamp = ""
        salesHeaderModel.inputRequestDeliveryDate = false
        salesHeaderModel.hotSales = systemSetup.hotSales

        // updateLastUsedNo writes back noSeriesNewIndex, whose lastUsedNo is now the number this
        // order used.
        if (globalVariables.salesHeaderDatabaseController.newOrder(salesHeaderModel, dbHelper.database!!)) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(noSeriesNewIndex, dbHelper.database!!)
            result = salesHeaderModel.documentNo!!
        }

        return result
    }

    // Helpers that build a new credit memo, work out product and transfer stock,
    // compute line and header profit, and fill unit lists.
    fun newCreditMemo(customerNo: String): String {
        // Returned unchanged when the header insert fails.
        val newOrderNo = ""
        val noseries = NoSeries()

        val user = dbHelper.getCurrentUser()
        // Credit memos draw from the same sales order series as orders, so both document types
        // share one sequence: after order ABC42, the next credit memo is ABC43.
        val lastNo = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)
        val server = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        noseries.noSeriesCode = lastNo.noSeriesCode
        noseries.lastUsedNo = lastNo.lastUsedNo!!.plus(1)
        noseries.type = lastNo.type
        //Get Current date
        val c = Calendar.getInstance()
        c.add(Calendar.DATE, 0)
        val date = c.time
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val currentDate = formatter.format(date)

        val order = SalesHeaderModel.SalesHeader().apply {
            this.documentNo = "${noseries.noSeriesCode}${noseries.lastUsedNo}"
            this.sellToCustomerNo = customerNo
            this.salesPersonCode = user!!.code
            this.requestDeliveryDate = currentDate
            this.readyToSync = true
            this.orderDate = currentDate
            this.lastInvoice = false
            // "Credit Memo" is the value that GetBestPrice and getCustomerTodayInvoiceTotal
            // compare against.
            this.documentType = "Credit Memo"
            this.comment = ""
            this.bridgeNo = ""
            this.timeStamp = ""
            this.inputRequestDeliveryDate = false
            // hotSales comes from the settings row held in server.
            this.hotSales = server.hotSales
        }

        if (globalVariables.salesHeaderDatabaseController.newOrder(order, dbHelper.database)) {
            globalVariables.noSeriesDatabaseController
                .updateLastUsedNo(noseries, dbHelper.database)

            return order.documentNo!!
        }


        return newOrderNo
    }

    /**
     * Returns the stock of one item that is still free to sell, in base units. With hot sales on,
     * it starts from the current user's stock row and subtracts what that user's orders already
     * commit, converting each line by the qtyPerUnit of its unit from units. Credit memo lines
     * whose return reason has stockin set reduce that commitment again. With hot sales off, it
     * returns the item's own StockQty unchanged.
     */
    fun getProductStock(
        itemNo: String?,
        units: ArrayList<ItemUnitModel.ItemUnit>
    ): Double {
        val stock: Double
        var commitedStock = 0.0
        val server = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        // hotSales!! throws if the setting is null.
        val actualStock = if (server.hotSales!!) {
            // With no stock row for the user, the starting stock is 0.0.
            stock = globalVariables.stockDatabaseController.getCurrentUserItemStock(itemNo!!,
                dbHelper.getCurrentUser()?.code!!, dbHelper.database)?.stockQty ?: 0.0

            // Example: stock 100, an order line of 2 BOX with BOX at qtyPerUnit 12, and a credit
            // memo line of 5 PCS at qtyPerUnit 1 with a stockin reason. The commitment is 24 - 5 =
            // 19 and the result is 81.
            globalVariables.salesHeaderDatabaseController.getOrders(dbHelper.database,
                dbHelper.getCurrentUser()!!.code).forEach { header ->
                globalVariables.salesLineDatabaseController.getItemLines(
                    dbHelper.database, header!!.documentNo!!, itemNo!!)
                    .forEach { line ->
                        val unit = units.firstOrNull { it!!.unit == line!!.itemUnit }

                        // Lines in a unit that is missing from units are left out of the total.
                        if(unit != null) {
                            commitedStock += (line!!.quantity!!.times(unit.qtyPerUnit))
                        }
                    }
            }

            globalVariables.salesHeaderDatabaseController.getCredits(dbHelper.database
                , dbHelper.getCurrentUser()!!.code)
                .forEach { credit ->
                    globalVariables.salesLineDatabaseController.getItemLines(
                        dbHelper.database , credit!!.documentNo!!, itemNo!!)
                        .forEach { line ->
                            val unit = units.firstOrNull { it!!.unit == line!!.itemUnit }

                            if(unit != null) {
                                // Credit lines with an empty reason code, or with a code that has
                                // no stored reason, leave the commitment unchanged.
                                if (line!!.returnReasonCode != "") {
                                    val reason =
                                        globalVariables.returnReasonDatabaseController.getReturnReason(dbHelper.database,line.returnReasonCode!!)

                                    if(reason != null) {
                                        if (reason.stockin)
                                            commitedStock -= line.quantity!! * unit.qtyPerUnit
                                    }
                                }
                            }
                        }
                }

            // The user's stock is the value of this branch; commitedStock is subtracted after the
            // if.
            stock

        } else {
            // commitedStock stays 0.0 on this branch, so the item's StockQty is returned as it is.
            globalVariables.itemDatabaseController.getItem(itemNo!!, dbHelper.database).stockQty
        }

        return actualStock - commitedStock
    }

    /**
     * Transfers read the item's StockQty as it is, without subtracting order commitments.
     */
    fun getTransferStock(itemNo: String?): Double {
        val item = globalVariables.itemDatabaseController.getItem(itemNo!!, dbHelper.database)
        return item.stockQty
    }

    /**
     * Markup of the line's price over its cost, as a percentage of cost. Cost is the item's
     * actualCost per base unit times the selected unit's qtyPerUnit. Example: price 15 for a BOX
     * of 12 with actualCost 1 gives cost 12 and (15 - 12) * 100 / 12 = 25. Any exception, such as
     * a null item number or unit, returns 0.0.
     */
    fun getLineProfit(currentCatalogLine: CatalogLineModel.CatalogLine): Double {
        try {
            val item = globalVariables.itemDatabaseController
                .getItem(currentCatalogLine.itemNo!!, dbHelper.database)

            val qtyPerUnit = globalVariables.itemUnitDatabaseController
                .getItemQtyPerUnit(
                item.itemNo!!, currentCatalogLine.selectedUnit!!, dbHelper.database)

            val profit = (currentCatalogLine.unitPrice - (item.actualCost * qtyPerUnit)) * 100
            val costPrice = (item.actualCost * qtyPerUnit)

            // A cost of 0.0 gives Infinity or NaN from the Double division rather than an
            // exception, so the catch does not turn it into 0.0.
            return profit / costPrice
        } catch (ex: Exception) {
            return 0.0
        }
    }

    /**
     * Markup of a whole document: the total line amount against the total cost, as a percentage of
     * cost. Example: one line of 2 BOX at qtyPerUnit 12 and actualCost 1 costs 24; with a line
     * amount of 30 the result is (30 - 24) / 24 * 100 = 25. A document with no lines, or any
     * exception, returns 0.0.
     */
    fun getHeaderProfit(docNo: String): Double {
        try {
            val amount = globalVariables.salesLineDatabaseController
                .getTotalLineAmount(dbHelper.database, docNo)

            val lines = globalVariables.salesLineDatabaseController
                .getOrderLines(dbHelper.database, docNo)

            var costNo = 0.0

            if(lines.size > 0) {
                lines.forEach { line ->
                    val item = globalVariables.itemDatabaseController
                        .getItem(line!!.itemNo!!, dbHelper.database)

                    val qtyPerUnit = globalVariables.itemUnitDatabaseController
                        .getItemQtyPerUnit(
                            line.itemNo!!,
                            line.itemUnit!!,
                            dbHelper.database
                        )
                    // Cost of a line is actualCost per base unit, times base units per line unit,
                    // times quantity.
                    costNo += (item.actualCost * qtyPerUnit) * line.quantity!!
                }

                val profit = amount - costNo

                // As in getLineProfit, a total cost of 0.0 yields Infinity or NaN rather than 0.0.
                return (profit / costNo) * 100
            } else {
                return 0.0
            }
        } catch(ex: Exception) {
            return 0.0
        }
    }

    /**
     * Shows the item's units as a single row: the grid gets one column per unit. An empty list
     * leaves the RecyclerView with whatever adapter and layout it already had.
     */
    fun fillCatalogUnitList(units: ArrayList<ItemUnitModel.ItemUnit>,
                            context: SalesOrderCatalogActivity,
                            recyclerView: RecyclerView,
                            catalogLine: CatalogLineModel.CatalogLine,
                            catalogListAdapter: CatalogListAdapter,
                            salesOrderLineCardOrderDetailsFragment: SalesOrderLineCardOrderDetailsFragment?
    ) {
        if(units.isNotEmpty()) {
            val gridLayoutManager = GridLayoutManager(context, units.size)
            // The adapter receives the catalogue line, the catalogue adapter, the RecyclerView and
            // the order details fragment, which may be null.
            val adapter = ItemUnitListAdapter(units, catalogLine, catalogListAdapter, recyclerView, salesOrderLineCardOrderDetailsFragment)

            // Tells RecyclerView that changes to the adapter's content do not change its own size,
            // so it can skip a full layout pass on item updates.
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = adapter
        }
    }

    /**
     * The same single-row unit grid, for a transfer line; an empty list changes nothing.
     */
    fun fillTransferUnitList(units: ArrayList<ItemUnitModel.ItemUnit>,
                            context: TransferActivity,
                            recyclerView: RecyclerView,
                            transferLine: TransferViewModel.TransferLine,
                            transferListAdapter: TransferListAdapter
    ) {
        if(units.isNotEmpty()) {
            val gridLayoutManager = GridLayoutManager(context, units.size)

            // The adapter takes a list of nullable units; the same list is handed on.
            val adapter = TransferItemUnitListAdapter(units as ArrayList<ItemUnitModel.ItemUnit?>, transferLine, transferListAdapter, recyclerView)

            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = adapter
        }
    }

    // Picks the lowest quantity price for the item across three tiers: salesType "0" for this
    // customer, "1" for the customer's price group, "2" for all customers. A row counts only when
    // its minQty is at least 2 and the quantity reaches it. If the item has any price rows, the
    // customer must exist, or the !! in the filters throws.
    fun getMinQtyPriceControl(
        sqLiteDatabase: SQLiteDatabase?,
        itemNo: String,
        unit: String,
        customerNo: String,
        quantity: Double
    ): Double
    {
        // Best price found so far for the requested unit. 0.0 means none yet, and it is also the
        // result when no quantity price applies.
        var lineUnitPrice = 0.0
        // Holds each later tier's candidate before it is compared with lineUnitPrice.
        var qtylineUnitPrice = 0.0

        ////////// Müşteriye önce özel fiyat listesi kontrolü yapılıyor ///////////////
        // Müşteri bilgisi alınıyor
        val customer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, customerNo)

        // Ürün için verilen özel fiyat listesi alınıyor
        val allCampaignPrices = globalVariables.salesPriceDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

        // Müşteri ve ürüne ait fiyat listesi bulunuyor
        val specialCampaignPrices = allCampaignPrices
            .filter { x -> x!!.salesType == "0" && x.salesCode == customer!!.customerNo && x.minQty >= 2 && quantity >= x.minQty }

        // Fiyat listesi var mı?
        if (specialCampaignPrices.isNotEmpty())
        {
            // Narrows the rows to those priced in the requested unit; their prices are used
            // without conversion.
            val campaignPricesForStockCode = specialCampaignPrices
                .filter { x -> x!!.itemUnit == unit && x.salesType == "0" && x.salesCode == customer!!.customerNo }

            // Seçilen ürün stok kodu birimi için
            if (campaignPricesForStockCode.isNotEmpty())
            {
                // En uygun fiyat
                lineUnitPrice = campaignPricesForStockCode.minByOrNull { it!!.unitPrice }!!.unitPrice
            }
                // Bulunan fiyatlar için eğer STOK KODu birimi ile eşleşen fiyat yok ise,
                // önce en uygun fiyata sahip birim etkin birime çevriliyor, bu birim tabanından etkin birime çevriliyor
            else
            {
                // Factor of the requested unit, used to rescale the cheapest row's price. Example:
                // the cheapest row is 60 per BOX, BOX is 12 and the requested PCS is 1, so 60 / 12
                // * 1 = 5 per PCS.
                val stockUnit = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, unit, dbHelper.database)

                // En uygun fiyat bulunuyor
                val bestItemPrice = specialCampaignPrices.minByOrNull { it!!.unitPrice }
                // The cheapest row can be in any unit. If that unit's factor is 0.0, lineUnitPrice
                // stays at 0.0, so a later tier may still set it.
                val bestItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, bestItemPrice!!.itemUnit!!, dbHelper.database)

                // En uygun fiyatta ki miktar sıfır olamaz !!!
                if (bestItemUnitQty != 0.0)
                {
                    // Uygun fiyat stok kodu birimine çevriliyor
                    lineUnitPrice = bestItemPrice.unitPrice / bestItemUnitQty * stockUnit
                }
            }
        }
        //////////////// Müşteriye özel FİYAT LİSTESİ KONTROLÜ BİTTİ !!!  ///////////////

        // Ardından SATIŞ FİYAT GRUBU kontrolü yapılıyor
        //////////////// FİYAT GRUBU KONTROLÜ BAŞLIYOR !!!  ///////////////
        // Müşterinin fiyat grubuna ait liste alınıyor
        val groupCampaginPrices = allCampaignPrices
            .filter { x -> x!!.salesType == "1" && x.salesCode == customer!!.priceGroup && x.minQty >= 2 && quantity >= x.minQty }

        // Fiyat listesi var mı?
        if (groupCampaginPrices.isNotEmpty())
        {
            // Fiyat listesinde birimi ve fiyat grubu eşleşen ürünler alınıyor
            val priceGroupForStockCode = groupCampaginPrices
                .filter { x -> x!!.itemUnit == unit && x.salesType == "1" && x.salesCode == customer!!.priceGroup }

            // Seçilen ürün stok kodu birimi için
            if (priceGroupForStockCode.isNotEmpty())
            {
                // Among group rows in the requested unit, the lowest price wins. It replaces the
                // customer price only when it is lower, or when no customer price was found.
                qtylineUnitPrice = priceGroupForStockCode.minByOrNull { it!!.unitPrice }!!.unitPrice

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
                // Bulunan fiyatlar için eğer STOK KODu birimi ile eşleşen fiyat yok ise,
                // önce en uygun fiyata sahip birim etkin birime çevriliyor, bu birim tabanından etkin birime çevriliyor
            else
            {
                // Same conversion as in the customer tier, from the cheapest group row's unit to
                // the requested unit.
                val stockUnit = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, unit, dbHelper.database)

                // En uygun fiyat bulunuyor
                val bestItemPriceByUser = groupCampaginPrices.minByOrNull { it!!.unitPrice }
                val bestItemUnitQtyByUser = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, bestItemPriceByUser!!.itemUnit!!, dbHelper.database)

                // En uygun fiyatta ki miktar sıfır olamaz !!!
                if (bestItemUnitQtyByUser != 0.0)
                {
                    // Uygun fiyat stok kodu birimine çevriliyor
                    qtylineUnitPrice = bestItemPriceByUser.unitPrice / bestItemUnitQtyByUser * stockUnit
                }
                else
                {
                    // With a zero factor the candidate is 0.0. The comparison below then sets
                    // lineUnitPrice to 0.0, since 0.0 is below any positive price found earlier.
                    qtylineUnitPrice = 0.0
                }

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
        }
        //////////////// FİYAT GRUBU KONTROLÜ BİTTİ !!!  ///////////////

        // Son olarak TÜM MÜŞTERİLER için geçerli fiyatlar kontrol ediliyor
        //////////////// TÜM MÜŞTERİLER KONTROLÜ BAŞLIYOR !!!  ///////////////
        // Tüm müşterilere ait liste alınıyor
        val allCustomersCampaginPrices = allCampaignPrices
            .filter { x -> (x!!.salesType == "2" && x.minQty >= 2 && quantity >= x.minQty) }

        // Fiyat listesi var mı?
        if (allCustomersCampaginPrices.isNotEmpty())
        {
            // Fiyat listesinde birimi eşleşen ürünler alınıyor
            val campiginForStockCode = allCustomersCampaginPrices
                .filter { x -> (x!!.itemUnit == unit && x.salesType == "2") }

            // Seçilen ürün stok kodu birimi için
            if (campiginForStockCode.isNotEmpty())
            {
                // All-customer rows carry no salesCode condition; the lowest one in the requested
                // unit competes with the price from the earlier tiers.
                qtylineUnitPrice = campiginForStockCode.minByOrNull { it!!.unitPrice }!!.unitPrice

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
                // Bulunan fiyatlar için eğer STOK KODu birimi ile eşleşen fiyat yok ise,
                // önce en uygun fiyata sahip birim etkin birime çevriliyor, bu birim tabanından etkin birime çevriliyor
            else
            {
                // Converts from the cheapest all-customer row's unit, as in the tiers above.
                val stockUnit = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, unit, dbHelper.database)

                // En uygun fiyat bulunuyor
                val bestItemPriceByAll = allCustomersCampaginPrices.minByOrNull { it!!.unitPrice }
                val bestItemUnitQtyByAll = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, bestItemPriceByAll!!.itemUnit!!, dbHelper.database)

                // En uygun fiyatta ki miktar sıfır olamaz !!!
                if (bestItemUnitQtyByAll != 0.0)
                {
                    // Uygun fiyat stok kodu birimine çevriliyor
                    qtylineUnitPrice = bestItemPriceByAll.unitPrice / bestItemUnitQtyByAll * stockUnit
                }
                else
                {
                    // Same zero-factor result as in the group tier.
                    qtylineUnitPrice = 0.0
                }

                // Henüz fiyat yoksa veya bulunan fiyat daha düşükse bu fiyat alınır
                if (lineUnitPrice == 0.0 || qtylineUnitPrice < lineUnitPrice)
                {
                    lineUnitPrice = qtylineUnitPrice
                }
            }
        }

        // Returned as a raw Double; unlike GetBestPrice and GetNonDiscountPrice, this result does
        // not go through strPrice.
        return lineUnitPrice
    }

    /**
     * Works out the best unit price for an item from the customer's sales price records,
     * then returns the price as a rounded double, adjusted for a credit memo where needed.
     */
    fun GetBestPrice(sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, customerNo: String?, docNo: String?, freeItemStatus: Boolean): Double? {

        // Best price so far for the requested unit; 0.0 means none yet.
        var unitPrice = 0.0
        // Holds the candidate from the all-customer tier.
        var bestUnitPrice = 0.0

        // Read only to see whether docNo is a credit memo. A missing order gives null, and then no
        // credit discount is applied.
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
        // Base units per requested unit, used to convert prices stored in other units and to scale
        // the item's base price in the fallback.
        val itemUnitQPU = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo!!, unit!!, dbHelper.database)

        var priceFromLines = false

        // If the item is already on the document in this unit, with the same free-item status, its
        // stored line price is reused, so an existing line keeps its price. docNo!! throws when
        // docNo is null.
        if (globalVariables.salesLineDatabaseController.getItemInLinesVisibleStatus(dbHelper.database, docNo!!, itemNo,
                        unit, freeItemStatus)) {

            unitPrice = globalVariables.salesLineDatabaseController.getLinePrice(dbHelper.database, docNo, itemNo, unit, freeItemStatus)
            priceFromLines = true

        } else {
            // Only rows with minQty below 2 are considered here; rows with minQty of 2 or more are
            // the quantity prices handled by getMinQtyPriceControl. customer!! throws when the
            // customer is missing and the item has rows of type 0 or 1.
            val customer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, customerNo)

            val itemPrices = globalVariables.salesPriceDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

            /***                                 Sales type 0: customer prices                                    */
            val salesPerCustomer = itemPrices.filter{ it!!.salesType == "0" && it.salesCode == customer!!.customerNo && it.minQty < 2}

            if (salesPerCustomer.isNotEmpty()) {
                // Customer tier: a row in the requested unit is used as it is. Otherwise the
                // cheapest row in any unit is converted, so 60 per BOX of 12 becomes 5 per PCS of
                // 1.
                val spcSameQty = salesPerCustomer.filter { it!!.itemUnit == unit && it.salesType == "0" && it.salesCode == customer!!.customerNo }

                if (spcSameQty.isNotEmpty()) {
                    unitPrice = spcSameQty.minByOrNull {  it!!.unitPrice }!!.unitPrice

                } else {
                    val minUnitPrice = salesPerCustomer.minByOrNull { it!!.unitPrice }!!
                    val qpu = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minUnitPrice.itemUnit!!, dbHelper.database)
                    // A zero factor for the cheapest row's unit gives 0.0, so a later tier or the
                    // item price can still set the price.
                    unitPrice = if (qpu != 0.0){ (minUnitPrice.unitPrice / qpu) * itemUnitQPU } else { 0.0 }
                }
            } else {
                unitPrice = 0.0
            }

            /**                              Sales type 1: customer price group prices                                     */
            val salesPerCustomerGroup = itemPrices.filter{it!!.salesType == "1" && it.salesCode == customer!!.priceGroup && it.minQty < 2}

            if (salesPerCustomerGroup.isNotEmpty()){
                val spcgSameQty = salesPerCustomerGroup.filter{it!!.itemUnit == unit && it.salesType == "1" && it.salesCode == customer!!.priceGroup}

                if (spcgSameQty.isNotEmpty()){
                    val minPrice = spcgSameQty.minByOrNull{it!!.unitPrice}!!.unitPrice

                    // A group price replaces the customer price only when lower, or when there is
                    // none yet.
                    if (unitPrice == 0.0 || minPrice < unitPrice) {
                        unitPrice = minPrice
                    }
                }
                else {
                    val minUnitPrice = salesPerCustomerGroup.minByOrNull{it!!.unitPrice}!!
                    val qpu = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minUnitPrice.itemUnit!!, dbHelper.database)
                    val bestPrice = if (qpu != 0.0) { (minUnitPrice.unitPrice / qpu) * itemUnitQPU } else { 0.0 }

                    // A converted price is compared the same way; a converted 0.0 also passes the
                    // less-than test when a positive price is already set.
                    if (unitPrice == 0.0 || bestPrice < unitPrice){
                        unitPrice = bestPrice
                    }
                }
            }

            /**                              Sales type 2: prices not tied to a customer                                    */
            val salesPerCampaign = itemPrices.filter{it!!.salesType == "2" && it.minQty < 2}

            if (salesPerCampaign.isNotEmpty()){
                // All-customer tier: rows match on type and unit only, with no customer condition.
                val spcampSameQty = salesPerCampaign.filter{it!!.itemUnit == unit && it.salesType == "2"}

                if (spcampSameQty.isNotEmpty()){
                    bestUnitPrice = spcampSameQty.minByOrNull{it!!.unitPrice}!!.unitPrice

                    if (unitPrice == 0.0 || bestUnitPrice < unitPrice) {
                        unitPrice = bestUnitPrice
                    }
                }
                else {
                    val minUnitPrice = salesPerCampaign.minByOrNull{it!!.unitPrice}!!
                    val qpu = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minUnitPrice.itemUnit!!, dbHelper.database)
                    bestUnitPrice = if (qpu != 0.0) { (minUnitPrice.unitPrice / qpu) * itemUnitQPU } else { 0.0 }

                    if (unitPrice == 0.0 || bestUnitPrice < unitPrice){
                        unitPrice = bestUnitPrice
                    }
                }
            }

            // No sales price found: fall back to the item's own unit price
            if (unitPrice == 0.0){
                // Fallback when every tier left 0.0: the item's base unit price times the units
                // per requested unit, so 0.50 becomes 6.00 for a BOX of 12.
                val item = globalVariables.itemDatabaseController.getItem(itemNo, dbHelper.database)
                unitPrice = item.unitPrice * itemUnitQPU
            }
        }

        // A price taken from an existing line is returned without the credit memo discount.
        if (priceFromLines) {
            return extensionFunctions.strPrice(unitPrice).toDouble()
        }
        else if (order?.documentType == "Credit Memo"){
            val user = dbHelper.currentUser
            val creditDiscount = user?.creditDiscountPercentage
            if (creditDiscount != null) {
                // Applies the current user's credit discount percentage to credit memo prices:
                // 20.00 at 10 percent becomes 20.00 - 2.00 = 18.00. A null, zero or negative
                // percentage leaves the price unchanged.
                if (creditDiscount > 0 ){
                    unitPrice = unitPrice - ((creditDiscount * unitPrice) / 100.0)
                }
            }
        }

        // Goes through strPrice and is parsed back to Double; both returns give a value, so the
        // result is never null even though the return type allows it.
        return extensionFunctions.strPrice(unitPrice).toDouble()
    }

    // Works out the non-discount price of an item for a customer, from the sales price records that
    // match the item, its unit, and the customer, the customer's price group, or all customers.
    // A price of 0.0 counts as "no price found yet"; the item's own unit price is the last fallback.
    fun GetNonDiscountPrice (sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, customerNo: String): Double?{
        // Base units per requested unit; used to convert prices stored in other units and to scale
        // the item's base price.
        val unitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo!!, unit!!, dbHelper.database)
        // customer!! in the filters below throws when the customer is missing and the item has
        // rows of type 0 or 1.
        val customer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, customerNo)

        val allItemSalesPrice = globalVariables.salesPriceDatabaseController.getItemPrices(sqLiteDatabase, itemNo)
        // Only rows with minQty below 2, as in GetBestPrice; quantity prices play no part in this
        // price.
        val baseUnitItemSalesPrice = allItemSalesPrice.filter { it!!.salesType == "0" && it.salesCode == customer!!.customerNo && it.minQty < 2 }

        var currentUnitOfMeasurePrice = 0.0

        if(!baseUnitItemSalesPrice.isEmpty()){
            val unitItemSalesPrice = baseUnitItemSalesPrice.filter { it!!.itemUnit == unit && it.salesType == "0" && it.salesCode == customer!!.customerNo }
            // Rows in the requested unit are used as they are. Otherwise the cheapest row in
            // another unit is converted, so 60 per BOX of 12 gives 5 for a PCS of 1.
            currentUnitOfMeasurePrice = if(unitItemSalesPrice.isNotEmpty()) {
                var minItemSalesPrice = unitItemSalesPrice.minByOrNull { it!!.unitPrice }!!
                minItemSalesPrice.unitPrice
            }
            else{
                var minItemSalesPrice = baseUnitItemSalesPrice.minByOrNull { it!!.unitPrice }!!
                val minItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minItemSalesPrice.itemUnit!!, dbHelper.database)
                // A zero factor gives 0.0, which counts as "no price" and lets a later tier or the
                // item price fill in.
                if(minItemUnitQty == 0.0){
                    0.0
                } else{
                    (minItemSalesPrice.unitPrice / minItemUnitQty) * unitQty
                }
            }
        }

        val allCustomerSalesPrice = allItemSalesPrice.filter { it!!.salesType == "1" && it.salesCode == customer!!.priceGroup && it.minQty < 2 }

        if(!allCustomerSalesPrice.isEmpty()){
            val unitAllCustomerSalesPrice = allCustomerSalesPrice.filter { it!!.itemUnit == unit && it.salesType == "1" && it.salesCode == customer!!.priceGroup }
            val customerUnitOfMeasurePrice = if(unitAllCustomerSalesPrice.isNotEmpty()){
                var minItemSalesPrice = unitAllCustomerSalesPrice.minByOrNull { it!!.unitPrice }!!
                minItemSalesPrice.unitPrice
            }
            else{
                var minItemSalesPrice = allCustomerSalesPrice.minByOrNull { it!!.unitPrice }!!
                val minItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minItemSalesPrice.itemUnit!!, dbHelper.database)
                if(minItemUnitQty == 0.0){
                    0.0
                } else{
                    (minItemSalesPrice.unitPrice / minItemUnitQty) * unitQty
                }
            }

            // The first price found is taken as it is; after that, only a lower price replaces it.
            // The all-customer tier below follows the same rule.
            if(currentUnitOfMeasurePrice == 0.0) {
                currentUnitOfMeasurePrice = customerUnitOfMeasurePrice
            } else if(customerUnitOfMeasurePrice < currentUnitOfMeasurePrice){
                currentUnitOfMeasurePrice = customerUnitOfMeasurePrice
            }
        }

        val allDiscountGroupSalesPrice = allItemSalesPrice.filter { it!!.salesType == "2" && it.minQty < 2 }

        if(!allDiscountGroupSalesPrice.isEmpty()){
            val unitDiscountGroupSalesPrice = allDiscountGroupSalesPrice.filter { it!!.itemUnit == unit && it.salesType == "2" }
            val discountUnitOfMeasurePrice = if(unitDiscountGroupSalesPrice.isNotEmpty()){
                var minItemSalesPrice = unitDiscountGroupSalesPrice.minByOrNull { it!!.unitPrice }!!
                minItemSalesPrice.unitPrice
            }
            else{
                var minItemSalesPrice = allDiscountGroupSalesPrice.minByOrNull { it!!.unitPrice }!!
                val minItemUnitQty = globalVariables.itemUnitDatabaseController.getItemQtyPerUnit(itemNo, minItemSalesPrice.itemUnit!!, dbHelper.database)
                if(minItemUnitQty == 0.0){
                    0.0
                } else{
                    (minItemSalesPrice.unitPrice / minItemUnitQty) * unitQty
                }
            }

            if(currentUnitOfMeasurePrice == 0.0) {
                currentUnitOfMeasurePrice = discountUnitOfMeasurePrice
            } else if(discountUnitOfMeasurePrice < currentUnitOfMeasurePrice){
                currentUnitOfMeasurePrice = discountUnitOfMeasurePrice
            }
        }
        // No tier gave a price, so this falls back to the item's unit price times unitQty.
        if(currentUnitOfMeasurePrice == 0.0){
            val item = globalVariables.itemDatabaseController.getItem(itemNo, dbHelper.database)
            currentUnitOfMeasurePrice = item.unitPrice * unitQty
        }

        // Formatted through strPrice and parsed back; the result is never null.
        return extensionFunctions.strPrice(currentUnitOfMeasurePrice).toDouble()
    }

    // Returns the discount already stored on the order line, otherwise the highest matching
    // line discount for the customer, the customer's discount group or all customers.
    fun GetBestLineDiscount(sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, docNo : String?, quantity: Double): Double
    {
        // Result when the company has line discounts turned off or no row matches.
        var retDiscount: Double = 0.0
        // The company's salesLineDiscount flag switches the whole calculation on or off.
        val ActiveCompany: CompanyModel.Company = globalVariables.companyDatabaseController.readData(sqLiteDatabase)

        if (ActiveCompany.salesLineDiscount)
        {
            // Looks up the non-free line for this item and unit. The !! on docNo, itemNo and unit
            // throws when any of them is null.
            var salesLine: SalesLineModel.SalesLine? =  globalVariables.salesLineDatabaseController.getLine(sqLiteDatabase, docNo!!, itemNo!!, unit!!, false)

            // A line was found, so its stored discount is returned, and a change of quantity does
            // not recalculate it here.
            if (salesLine?.itemNo != null) {

                return salesLine.salesLineDiscountValue

            } else {

                val orderOrder = globalVariables.salesHeaderDatabaseController.getOrder(sqLiteDatabase, docNo)
                // Quantities below 2 count as 1, so 0.5 and 1.5 both become 1.0, and only rows
                // with minQty up to 1 match them.
                var qty = quantity
                if (qty < 2) qty = 1.0

                // The customer is found through the order's sell-to number.
                val interactingCustomer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, orderOrder?.sellToCustomerNo)

                val itemPrices = globalVariables.salesLineDiscountDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

                // Discounts for this customer
                var mList = itemPrices.filter { it!!.salesType == "0" }.filter { it!!.salesCode == interactingCustomer!!.customerNo &&
                        it.itemUnit == unit && it.minQty <= qty}

                if (mList.isNotEmpty()) {
                    // Keeps the row with the highest LineDiscount. On a tie the earlier row stays,
                    // because b replaces a only when a is strictly lower.
                    val item = mList.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        retDiscount = item.LineDiscount
                    }
                }

                // Discounts for the customer's discount group
                var mList1 = itemPrices.filter { it!!.salesType == "1" }.filter { it!!.salesCode == interactingCustomer!!.customerDiscGroup &&
                        it.itemUnit == unit && it.minQty <= qty}

                if (mList1.isNotEmpty()) {

                    val item = mList1.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        // Group and all-customer discounts replace the current value only when
                        // higher: customer 5, group 8 and all-customer 3 give 8. Discounts take
                        // the highest value, while prices take the lowest.
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }
                }

                // Discounts for all customers
                var mList2 = itemPrices.filter { it!!.salesType == "2" }.filter { it!!.itemUnit == unit && it.minQty <= qty}

                if (mList2.isNotEmpty()) {

                    val item = mList2.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }

                }
                return retDiscount
            }
        }
        return retDiscount
    }

    // Returns the highest matching line discount for the customer, the customer's discount group
    // or all customers, without looking at an existing order line.
    fun GetBestLineDiscountDbFunction(sqLiteDatabase: SQLiteDatabase?, itemNo: String?, unit: String?, docNo : String?, quantity: Double): Double
    {
        var retDiscount: Double = 0.0
        // Same company switch as in GetBestLineDiscount; with line discounts off, the result is
        // 0.0.
        val ActiveCompany: CompanyModel.Company = globalVariables.companyDatabaseController.readData(sqLiteDatabase)

        if (ActiveCompany.salesLineDiscount)
        {

                // Unlike GetBestLineDiscount, this never reads a discount stored on an existing
                // line. docNo is used only to find the order and its customer.
                val orderOrder = globalVariables.salesHeaderDatabaseController.getOrder(sqLiteDatabase, docNo)
                var qty = quantity
                // Quantities below 2 count as 1, as in GetBestLineDiscount.
                if (qty < 2) qty = 1.0

                val interactingCustomer = globalVariables.customerDatabaseController.getCustomer(sqLiteDatabase, orderOrder?.sellToCustomerNo)

                val itemPrices = globalVariables.salesLineDiscountDatabaseController.getItemPrices(sqLiteDatabase, itemNo)

                // Discounts for this customer
                var mList = itemPrices.filter { it!!.salesType == "0" }.filter { it!!.salesCode == interactingCustomer!!.customerNo &&
                        it.itemUnit == unit && it.minQty <= qty}

                if (mList.isNotEmpty()) {
                    // Highest discount within this tier; on a tie the earlier row is kept.
                    val item = mList.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        retDiscount = item.LineDiscount
                    }
                }

                // Discounts for the customer's discount group
                var mList1 = itemPrices.filter { it!!.salesType == "1" }.filter { it!!.salesCode == interactingCustomer!!.customerDiscGroup &&
                        it.itemUnit == unit && it.minQty <= qty}

                if (mList1.isNotEmpty()) {

                    val item = mList1.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        // Later tiers replace the value only when higher.
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }
                }

                // Discounts for all customers
                var mList2 = itemPrices.filter { it!!.salesType == "2" }.filter { it!!.itemUnit == unit && it.minQty <= qty}

                if (mList2.isNotEmpty()) {

                    val item = mList2.reduceOrNull { a, b -> if (a!!.LineDiscount.compareTo(b!!.LineDiscount) < 0) b else a }

                    if (item != null) {
                        if(item.LineDiscount > retDiscount){
                            retDiscount = item.LineDiscount
                        }
                    }

                }
                return retDiscount
            }

        return retDiscount
    }

    /**
     * Returns the builder, not a shown dialog: callers add their buttons and call show.
     * setCancelable(false) stops the back key and outside taps from closing it, so the user has to
     * press a button.
     */
    fun getAlertDialog(string: String, title: String, context: Context): AlertDialog.Builder{
        val dialog = AlertDialog.Builder(context, 3)
        dialog.setTitle(title)
        dialog.setMessage(string)
        dialog.setCancelable(false)
        return dialog
    }

    // Catalogue search functions, which filter the catalogue list by description,
    // name, unit size, item number, pack size, brand and search description.
    public fun SearchItem(search1: String, search2: String = ""): List<CatalogLine?> {

        // Prints every catalogue description on each call before searching. g_CatalogList!! throws
        // here if the list was never loaded.
        for (item in globalVariables.g_CatalogList!!){
            println(item!!.description)
        }
        // searchDesc2onCatalog decides whether name2 is searched as well.
        var systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.getDatabase())

        var searchResult = emptyList<CatalogLine?>()

        // Matching uses case-sensitive contains. With both terms, the first is looked for in
        // description, name2 when enabled, unitSize, itemNo and brand; the second in description,
        // name2 when enabled, unitSize, packSize and brand. For example, COLA and 330 keep the
        // lines whose description holds COLA and whose unitSize holds 330.
        if(search1 != "" && search2 != ""){
            // Both terms given: a line must match the first term and the second term
            if(systemSetup.searchDesc2onCatalog!!) {
                // A null field on a line throws once it is reached. Because || stops at the first
                // match, fields after a hit are not checked.
                searchResult = globalVariables.g_CatalogList!!.filter {
                    if ((it!!.description!!.contains(search1) ||
                        it.name2!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) &&
                        (it.description!!.contains(search2) ||
                        it.name2!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.packSize!!.contains(search2) ||
                        it.brand!!.contains(search2))) true else false
                }
            }
            else {
                searchResult = globalVariables.g_CatalogList!!.filter {
                    if ((it!!.description!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) &&
                        (it.description!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.packSize!!.contains(search2) ||
                        it.brand!!.contains(search2))) true else false
                }
            }
        }
        else if (search2 == "" && search1 != ""){
            // Only the first term: it is matched against description, unitSize, itemNo and brand,
            // plus name2 when enabled.
            if(systemSetup.searchDesc2onCatalog!!) {
                searchResult = globalVariables.g_CatalogList!!.filter {
                    if (it!!.description!!.contains(search1) ||
                        it.name2!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) true
                    else false
                }
            }
            else {
                searchResult = globalVariables.g_CatalogList!!.filter {
                    if (it!!.description!!.contains(search1) ||
                        it.unitSize!!.contains(search1) ||
                        it.itemNo!!.contains(search1) ||
                        it.brand!!.contains(search1)) true
                    else false
                }
            }
        }
        else if (search2 != "" && search1 == ""){
            // Only the second term: it is treated exactly like a lone first term.
            if(systemSetup.searchDesc2onCatalog!!) {
                searchResult = globalVariables.g_CatalogList!!.filter {
                    if (it!!.description!!.contains(search2) ||
                        it.name2!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.itemNo!!.contains(search2) ||
                        it.brand!!.contains(search2)) true
                    else false
                }
            }
            else {
                searchResult = globalVariables.g_CatalogList!!.filter {
                    if (it!!.description!!.contains(search2) ||
                        it.unitSize!!.contains(search2) ||
                        it.itemNo!!.contains(search2) ||
                        it.brand!!.contains(search2)) true
                    else false
                }
            }
        }
        else if (search2 == "" && search1 == ""){
            // With no terms, the catalogue list itself is returned, not a filtered copy.
            searchResult = globalVariables.g_CatalogList!!
        }

        return searchResult
    }

    /**
     * Filters the catalogue by exact, case-sensitive equality with searchDescription, not by
     * contains. An empty text returns the full list object.
     */
    public fun SearchSearchDescItem(searchText: String): List<CatalogLine?> {

        var searchResult = emptyList<CatalogLine?>()

        if(searchText != ""){
            searchResult = globalVariables.g_CatalogList!!.filter { it!!.searchDescription!! == searchText }
        }
        else if(searchText == ""){
            searchResult = globalVariables.g_CatalogList!!
        }

        return searchResult
    }

    /**
     * Filters g_TransferList with case-sensitive contains. With both terms, the first is looked
     * for in description, unitSize and itemNo, and the second in description, unitSize and
     * packSize; a lone term uses description, unitSize and itemNo. searchDesc2onCatalog is read,
     * but each of its branches applies the same filter. With no terms, the list itself is
     * returned.
     */
    fun SearchItemForTransfer(search1: String, search2: String): List<TransferViewModel.TransferLine?> {

        var Results: List<TransferViewModel.TransferLine?> = listOf()

        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        if(search1 != "" && search2 != "") {

            if(systemSetup.searchDesc2onCatalog!!) {
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                            && (it.description!!.contains(search2) || it.unitSize!!.contains(search2) || it.packSize!!.contains(search2))
                }
            }
            else{
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                            && (it.description!!.contains(search2) || it.unitSize!!.contains(search2) || it.packSize!!.contains(search2))
                }
            }
        }
        else if(search2 == "" && search1 != "") {
            if(systemSetup.searchDesc2onCatalog!!){
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                }
            }
            else{
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search1) || it.unitSize!!.contains(search1) || it.itemNo!!.contains(search1))
                }
            }
        }
        else if(search2 != "" && search1 == "") {
            if(systemSetup.searchDesc2onCatalog!!)
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search2) || it.unitSize!!.contains(search2)|| it.itemNo!!.contains(search2))
                }
            else
                Results = globalVariables.g_TransferList!!.filter {
                    (it!!.description!!.contains(search2) || it.unitSize!!.contains(search2) || it.itemNo!!.contains(search2))
                }
        }
        else if(search2 == "" && search1 == ""){
            Results = globalVariables.g_TransferList!!
        }
        return Results
    }
    /**
     * Acts only in LASTSALES mode. It clears every catalogue line's last price, copies the
     * customer's last sales prices onto the matching lines, and sorts g_CatalogList by that price,
     * highest first. Other modes return true without touching the list, and an exception returns
     * false.
     */
    fun updateCustomerLastPricesOrderList(customerNo: String, sortByAscending: Boolean): Boolean {
        val systemSetupControllerObj = globalVariables.systemSetupDatabaseController
        val systemSetup = systemSetupControllerObj.getSystemSetup(dbHelper.database)

        try {
            if(systemSetup.sortSelection == SortSelection.LASTSALES.name){
                //Clear Out Last prices on Catalog Objects
                globalVariables.g_CatalogList!!.forEach { catalogItem ->
                    catalogItem!!.lastSalesPrice = 0.00
                    catalogItem.lastSales = null
                }

                //Reload Last Prices From Last Sales DB Module
                val lastSalesControllerObj = globalVariables.lastSalesDatabaseController
                // Last sales for items that are not in the catalogue are skipped in the loop
                // below.
                val customerLastSales = lastSalesControllerObj.getCustomerLastSales(customerNo, dbHelper.database)

                //Reload Catalog Objects Based on Preference
                if(sortByAscending) {
                    //Ascending order
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.itemNo })
                }
                else{
                    //Customer Last Order Prices
                    globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.lastSalesPrice })
                }


                //Iterate through customerLastSales
                if(customerLastSales.size > 0) {
                    // When the customer has last sales, the final sort below sets the order.
                    // Kotlin's sorts are stable, so lines with equal prices keep the order from
                    // the sort above, which is ascending itemNo when sortByAscending is true.
                    // Example: A at 3.00, B at 7.00 and C unsold end up as B, A, C.
                    var count = 0
                    customerLastSales.forEach { lastSalesItem ->
                        count++

                        //Find Catalog Line
                        val catalogLine = globalVariables.g_CatalogList!!.find { c -> c!!.itemNo == lastSalesItem!!.itemNo }
                        if(catalogLine != null){
                            // The catalogue object is changed in place, so writing it back at its
                            // own index keeps the same object in that position.
                            catalogLine.lastSalesPrice = lastSalesItem!!.salesPrice
                            globalVariables.g_CatalogList!![globalVariables.g_CatalogList!!.indexOf(catalogLine)] = catalogLine
                        }

                        // Sorts once, after the last sales entry has been applied.
                        if(count == customerLastSales.size)
                            globalVariables.g_CatalogList = ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.lastSalesPrice })
                    }
                    return true
                }

                // A customer with no last sales keeps the sort from above, with every last price
                // at 0.0.
                return true
            }
        }
        catch (e: Exception){
            return false
        }

        return true
    }

    /**
     * Acts only in ORDERLINES mode: sorts g_CatalogList by itemNo in the chosen direction, then
     * moves every item that has a line on docNo to the top. The result is true unless something
     * throws. The value of the finally block is discarded, so it does not override that result.
     */
    fun orderLineSortingOrderList(docNo: String, sortByAscending: Boolean): Boolean {
        val sysSetup: SystemSetupModel.SystemSetup? =
            globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        return try {
            if (sysSetup!!.sortSelection == SortSelection.ORDERLINES.name) {
                // Sorted descending by itemNo and each match is then inserted at index 0, so
                // the top block ends up ascending: values 3, 2, 1 are moved in that order and end
                // as 1, 2, 3.
                val pendingOrderProd = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, docNo)
                    .sortedByDescending { it?.itemNo }
                    .toList()

                // This sort sets the order of items without lines; the items that have lines are
                // then lifted above them.
                globalVariables.g_CatalogList = if (sortByAscending)
                    ArrayList(globalVariables.g_CatalogList!!.sortedBy { it?.itemNo })
                else
                    ArrayList(globalVariables.g_CatalogList!!.sortedByDescending { it?.itemNo })

                if (pendingOrderProd.isNotEmpty()) {
                    val iterator: Iterator<SalesLineModel.SalesLine?> = pendingOrderProd.iterator()
                    var index = 0

                    while (iterator.hasNext()) {
                        val currentCustomer: SalesLineModel.SalesLine? = iterator.next()
                        index++

                        // Move catalog items that already have order lines to the top of the list
                        val listData = globalVariables.g_CatalogList!!.firstOrNull { it!!.itemNo == currentCustomer!!.itemNo }
                        if (listData != null) {
                            // remove followed by add at index 0 moves the object. An item with
                            // lines in two units is moved twice in a row, which leaves it in the
                            // same place.
                            globalVariables.g_CatalogList!!.remove(listData)
                            globalVariables.g_CatalogList!!.add(0, listData)
                        }

                        if (index == pendingOrderProd.size) {
                            true
                        }
                    }
                    true
                } else {
                    true
                }
            } else {
                true
            }
        } catch (e: Exception) {
            false
        } finally {
            false
        }
    }

    /**
     * Does the same for g_TransferList, using the current user's transfer lines ordered by
     * itemNo. Needs currentUser and its salesPersonCode set, otherwise it returns false.
     */
    fun sortingTransferList(sortByAscending: Boolean): Boolean {
        // sysSetup!! inside the try throws when no settings row is returned, and the catch then
        // returns false.
        val sysSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        return try {
            if (sysSetup!!.sortSelection == SortSelection.ORDERLINES.name) {
                // Pending transfer lines come from readData for the current user's
                // salesPersonCode. They are sorted by itemNo descending so that the top block ends
                // up ascending, as in orderLineSortingOrderList.
                val pendingOrderProd = globalVariables.transferListDatabaseController
                    .readData(
                        dbHelper.database,
                        dbHelper.currentUser!!.salesPersonCode!!
                    )
                    .sortedByDescending { it?.itemNo }
                    .toList()

                globalVariables.g_TransferList = if (sortByAscending)
                    ArrayList(globalVariables.g_TransferList!!.sortedBy { it?.itemNo })
                else
                    ArrayList(globalVariables.g_TransferList!!.sortedByDescending { it?.itemNo })

                if (pendingOrderProd.isNotEmpty()) {
                    val iterator = pendingOrderProd.iterator()
                    var index = 0

                    while (iterator.hasNext()) {
                        val currentCustomer = iterator.next()
                        index++

                        // Move transfer items that already have transfer lines to the top of the list
                        val listData = globalVariables.g_TransferList!!.firstOrNull { it!!.itemNo == currentCustomer!!.itemNo }
                        if (listData != null) {
                            // Moves the matching transfer item to index 0.
                            globalVariables.g_TransferList!!.remove(listData)
                            globalVariables.g_TransferList!!.add(0, listData)
                        }

                        if (index == pendingOrderProd.size) {
                            true
                        }
                    }
                    true
                } else {
                    true
                }
            } else {
                true
            }
        } catch (e: Exception) {
            false
        } finally {
            false
        }
    }

    /**
     * Returns the catalogue lines the customer has last sales for, in the order
     * getCustomerLastSales returns them. They are the same objects as in g_CatalogList, so
     * changing one changes the catalogue line. An item listed twice in last sales appears twice,
     * and items not in the catalogue are skipped.
     */
    fun getSoldItemList(customerNo: String): ArrayList<CatalogLineModel.CatalogLine> {
        var newCatalogLineList = ArrayList<CatalogLineModel.CatalogLine>()

        globalVariables.lastSalesDatabaseController!!.getCustomerLastSales(customerNo, dbHelper.database).forEach { lastSale ->
            val catalogList = globalVariables.g_CatalogList!!.firstOrNull { it!!.itemNo == lastSale!!.itemNo }
            if (catalogList != null) {
                newCatalogLineList.add(catalogList)
            }
        }

        return newCatalogLineList
    }

    /**
     * Puts every catalogue line back on its sales unit, the unit the catalogue query starts each
     * line with.
     */
    fun resetSelectedUnit() {
        globalVariables.g_CatalogList!!.forEach {
            it!!.selectedUnit = it.salesUnitOfMeasure
        }
    }

    /**
     * Starts from a new list holding every catalogue line and removes the first match for each
     * item in the customer's last sales. What is left are the items the customer has no last sale
     * for. The list is new, but it holds the same line objects.
     */
    fun getUnSoldItemList(customerNo: String): ArrayList<CatalogLineModel.CatalogLine> {
        var unsoldItemList = ArrayList<CatalogLineModel.CatalogLine>()
        unsoldItemList.addAll(globalVariables.g_CatalogList!!)

        globalVariables.lastSalesDatabaseController!!.getCustomerLastSales(customerNo, dbHelper.database).forEach { lastSale ->
            val catalogList = unsoldItemList.firstOrNull { it!!.itemNo == lastSale!!.itemNo }
            if (catalogList != null) {
                unsoldItemList.remove(catalogList)
            }
        }

        return unsoldItemList
    }

    /**
     * A small shake: the view moves up to 5 px diagonally each way and back. CycleInterpolator(1f)
     * runs one full sine cycle over the 500 ms, so the view ends where it started. The caller
     * starts the animation on a view.
     */
    fun shakeCircle(): TranslateAnimation {
        val shake = TranslateAnimation(0f, 5f,0f, 5f)
        shake.duration = 500
        shake.interpolator = CycleInterpolator(1f)
        return shake
    }

    fun getToneGenerator(): ToneGenerator? {
        return toneGenerator
    }

    /**
     * Used by the delayed release in playTone to clear the field after the generator is released.
     */
    fun setToneGenerator(toneGenerator: ToneGenerator?) {
        this.toneGenerator = toneGenerator
    }

    /**
     * Plays a 200 ms tone on the notification stream at full generator volume. The generator is
     * created on first use and released 200 ms later on the main thread, then cleared so the next
     * call builds a new one. mediaFileRawId is passed to startTone as the tone type. Any exception
     * is swallowed, so a failed tone is silent.
     */
    fun playTone(context: Context, mediaFileRawId: Int) {
        try {
            // Use the system notification volume
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)

            }
            toneGenerator!!.startTone(mediaFileRawId, 200)
            // The Handler is on the main looper, so the release runs on the main thread whichever
            // thread called playTone. A second call within 200 ms reuses the same generator; the
            // first call's release then stops and clears it, and the second call's release finds
            // null and does nothing.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    if (toneGenerator != null) {
                        toneGenerator!!.release()
                        setToneGenerator(null)
                    }
                }
            }, 200L)
        }
        catch (e: Exception) {
        }

    }

    /**
     * First step of posting one order: sends its header and, when the server accepts it, hands
     * over to postSalesLine. Each header decrements postOrderCount exactly once, either here on
     * failure or in postSalesLine, and the callback that brings the count to 0 calls
     * finishOrderPostProgress. So before the first call, postOrderCount must equal the number of
     * headers being posted, and continueOrderPost must be true for the batch to be confirmed.
     */
    @Throws(JSONException::class)
    fun postSalesHeader(order: SalesHeaderModel.SalesHeader, viewOrderCart: SalesOrderCartActivity?) {
        val retrofit: Retrofit = ApiClient.client!!
        val apiInterface = retrofit.create(ApiInterface::class.java)

        val contentJSON = JSONObject()
        contentJSON.put("DocumentNo", order.documentNo)
        contentJSON.put("DocumentType", order.documentType)
        contentJSON.put("Comment", order.comment)
        contentJSON.put("BridgeNo", order.bridgeNo)
        contentJSON.put("LastInvoice", order.lastInvoice)
        contentJSON.put("OrderDate", order.orderDate)
        // ReadyToSync is always sent as false. finishOrderPostProgress later sets the server flag
        // from the header's own value, once the whole batch has gone through.
        contentJSON.put("ReadyToSync", false)
        contentJSON.put("RequestDeliveryDate", order.requestDeliveryDate)
        contentJSON.put("SalesPersonCode", order.salesPersonCode)
        contentJSON.put("SellToCustomerNo", order.sellToCustomerNo)
        contentJSON.put("CanceledDocNo", order.canceledDocNo)
        contentJSON.put("StartingDegree", order.startingDegree)
        contentJSON.put("EndingDegree", order.endingDegree)
        contentJSON.put("HotSales", order.hotSales)
        contentJSON.put("CashOnDelivery", order.cashOnDelivery)

        // The JSON string is sent as a text/plain request body.
        val body: RequestBody = RequestBody.create(MediaType.parse("text/plain"), contentJSON.toString())

        apiInterface.newSalesHeader(body).enqueue(object : Callback<ReturnReasonValueModel?> {
            override fun onResponse(call: Call<ReturnReasonValueModel?>, response: Response<ReturnReasonValueModel?>) {
                if (response.isSuccessful) {
                    // A successful HTTP reply can still carry returnValue false, which is handled
                    // as a failure. A missing body makes the !! throw inside the callback.
                    if (response.body()?.getReturnReasonValueList?.returnValue!!) {
                        postSalesLine (order, viewOrderCart)
                    } else {
                        // Clearing continueOrderPost makes finishOrderPostProgress delete the
                        // batch from the server instead of confirming it.
                        globalVariables.continueOrderPost = false
                        globalVariables.postOrderErrorMessage = response.message()
                        globalVariables.postOrderCount--
                        if (globalVariables.postOrderCount == 0) {
                            finishOrderPostProgress(viewOrderCart)
                        }
                    }
                } else {
                    globalVariables.continueOrderPost = false
                    globalVariables.postOrderErrorMessage = response.message()
                    globalVariables.postOrderCount--
                    if (globalVariables.postOrderCount == 0) {
                        finishOrderPostProgress(viewOrderCart)
                    }
                }
            }

            override fun onFailure(call: Call<ReturnReasonValueModel?>, t: Throwable) {
                // Without a cart activity, a network failure only counts down; continueOrderPost
                // and the error message are set only when viewOrderCart is present.
                if (null != viewOrderCart) {
                    globalVariables.continueOrderPost = false
                    globalVariables.postOrderErrorMessage = t.message ?: t.toString()
                    Toast.makeText(viewOrderCart, t.message, Toast.LENGTH_LONG).show()
                }
                globalVariables.postOrderCount--
                if (globalVariables.postOrderCount == 0) {
                    finishOrderPostProgress(viewOrderCart)
                }
            }
        })
    }

    /**
     * Sends every line of the header in parallel. orderLineCounter counts accepted lines, and the
     * header counts as done when it reaches the number of lines. orderLineFailed makes sure that,
     * however many lines fail, the header decrements postOrderCount only once. Example with three
     * lines: two accepted and one failed give one decrement, from the failure, and the counter
     * stops at 2.
     */
    fun postSalesLine(header: SalesHeaderModel.SalesHeader, viewOrderCart: SalesOrderCartActivity?) {
        val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)

        // Lines are read from the local database by document number.
        val orderLines = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, header.documentNo!!)
        var orderLineCounter = 0
        var orderLineFailed = false

        if(orderLines.isEmpty()) {
            // A header with no lines is done at once.
            globalVariables.postOrderCount--
            if(globalVariables.postOrderCount == 0) {
                finishOrderPostProgress(viewOrderCart)
            }}

        else {
            for(orderLine in orderLines) {
                val lineData = JSONObject()
                lineData.put("CurrentStock", orderLine!!.currentStock)
                lineData.put("DocumentNo", orderLine.documentNo)
                lineData.put("ItemName", orderLine.itemName)
                lineData.put("ItemNo", orderLine.itemNo)
                lineData.put("ItemUnit", orderLine.itemUnit)
                lineData.put("ItemUnitPrice", orderLine.itemUnitPrice)
                lineData.put("LastInvoice", orderLine.lastInvoice)
                lineData.put("LineAmount", orderLine.lineAmount)
                lineData.put("LineNo", orderLine.lineNo)
                // OrderDate is taken from the header, not from the line.
                lineData.put("OrderDate", header.orderDate)
                lineData.put("Quantity", orderLine.quantity)
                lineData.put("ReturnReasonCode", orderLine.returnReasonCode)
                lineData.put("SalesPersonCode", orderLine.salesPersonCode)
                lineData.put("TimeStamp", orderLine.timeStamp)

                val requestBody = RequestBody.create(MediaType.parse("text/plain"), lineData.toString())

                apiInterface.newSalesLine(requestBody).enqueue(object : Callback<NewSalesLineReturnReasonValueModel> {
                    override fun onResponse(call: Call<NewSalesLineReturnReasonValueModel>, response: Response<NewSalesLineReturnReasonValueModel>) {
                        if(response.isSuccessful) {
                            if(response.body()?.getReturnReasonValueList?.returnValue!!) {
                                orderLineCounter++

                                if(orderLineCounter == orderLines.size) {
                                    globalVariables.postOrderCount--
                                    if(globalVariables.postOrderCount == 0) {
                                        finishOrderPostProgress(viewOrderCart)
                                    }}}
                            else {
                                globalVariables.continueOrderPost = false
                                globalVariables.postOrderErrorMessage = response.message()
                                // Every failure records its message, but only the first one counts
                                // the header down.
                                if(orderLineFailed) return
                                orderLineFailed = true
                                globalVariables.postOrderCount--
                                if(globalVariables.postOrderCount == 0) {
                                    finishOrderPostProgress(viewOrderCart)
                                }}}
                        else {
                            globalVariables.continueOrderPost = false
                            globalVariables.postOrderErrorMessage = response.message()
                            if(orderLineFailed) return
                            orderLineFailed = true
                            globalVariables.postOrderCount--
                            if(globalVariables.postOrderCount == 0) {
                                finishOrderPostProgress(viewOrderCart)
                            }}}
                    override fun onFailure(call: Call<NewSalesLineReturnReasonValueModel>, t: Throwable) {
                        globalVariables.continueOrderPost = false
                        globalVariables.postOrderErrorMessage = t.message ?: t.toString()
                        if(orderLineFailed) return
                        orderLineFailed = true
                        globalVariables.postOrderCount--
                        if(globalVariables.postOrderCount == 0) {
                            finishOrderPostProgress(viewOrderCart)
                        }}})}}}

    /**
     * Posts a transfer. It takes the next transfer document number, sends every line under that
     * number in parallel, and once all lines are accepted saves the number series and asks the
     * server to mark the lines ready to sync. Each rejected or failed line deletes the document's
     * lines on the server and runs the error animation. An empty list sends nothing and calls no
     * activity method.
     */
    @Throws(JSONException::class)
    fun postTransferLines(lines: ArrayList<TransferLineModel.TransferLine?>, viewTransferActivity: TransferActivity?) {
        val documentNo: String
        val noSeries = globalVariables.noSeriesDatabaseController.getTransferData(dbHelper.database)
        val updateNoSeries= NoSeries()
        // No transfer series exists yet, so one is created from the payment series code with every
        // P replaced by T and lastUsedNo 10000. The first transfer then gets that code followed by
        // 10001.
        if(noSeries.noSeriesCode == null) {
            val paymentsNoSeries = globalVariables.noSeriesDatabaseController.getPaymentNoSeries(dbHelper.database)
            val newNoSeries: ArrayList<NoSeries> = ArrayList()
            val model = NoSeries()
            model.noSeriesCode = paymentsNoSeries.noSeriesCode?.replace('P','T')
            model.lastUsedNo = 10000
            model.type = "Transfer"
            newNoSeries.add(model)
            globalVariables.noSeriesDatabaseController.insertNoSeries(newNoSeries, dbHelper.database)
            // Read back after the insert, so the document number is built from the stored series
            // values.
            val noSeries2 = globalVariables.noSeriesDatabaseController.getTransferData(dbHelper.database)
            updateNoSeries.noSeriesCode = noSeries2.noSeriesCode
            updateNoSeries.lastUsedNo = noSeries2.lastUsedNo!! + 1
            updateNoSeries.type = noSeries2.type
            documentNo = updateNoSeries.noSeriesCode + updateNoSeries.lastUsedNo}
        else {
            updateNoSeries.noSeriesCode = noSeries.noSeriesCode
            updateNoSeries.lastUsedNo = noSeries.lastUsedNo!! + 1
            updateNoSeries.type = noSeries.type
            documentNo = updateNoSeries.noSeriesCode + updateNoSeries.lastUsedNo}

        val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)

        var lineCounter = 0
        for(line in lines) {
            val lineData = JSONObject()
            lineData.put("ItemNo", line!!.itemNo)
            lineData.put("SalesPersonCode", line.salesPersonCode)
            lineData.put("DocumentNo", documentNo)
            lineData.put("ItemName", line.itemName)
            lineData.put("ItemNo", line.itemNo)
            lineData.put("LineUnit", line.lineUnit)
            lineData.put("BaseUnitOfMeasure", line.baseUnitOfMeasure)
            lineData.put("BoxQuantity", line.boxQuantity)
            lineData.put("ShelfQuantity", line.shelfQuantity)
            lineData.put("StockQuantity", line.stockQuantity)
            lineData.put("Date", line.date)
            lineData.put("VehicleRegNo", line.vehicleRegNo)

            val requestBody = RequestBody.create(MediaType.parse("text/plain"), lineData.toString())

            apiInterface.newTransferLine(requestBody).enqueue(object: Callback<NewTransferLineReturnReasonValueModel> {
                override fun onResponse(call: Call<NewTransferLineReturnReasonValueModel>, response: Response<NewTransferLineReturnReasonValueModel>) {
                    if(response.isSuccessful) {
                        if(response.body()?.getReturnReasonValueList?.returnValue!!) {
                            lineCounter++
                            if(lineCounter == lines.size) {
                                // The series is advanced only after every line has been accepted,
                                // so a failed transfer does not use up a number.
                                globalVariables.noSeriesDatabaseController.updateLastUsedNo(updateNoSeries, dbHelper.database)
                                updateTransferLinesFunctions(documentNo, viewTransferActivity)
                            }}
                        else {
                            // Removes any lines of this document already stored on the server.
                            deleteTransferLinesFunctions(documentNo)
                            viewTransferActivity?.closeProgressDialog()
                            viewTransferActivity?.startErrorFlyAnimation()
                        }}
                    else {
                        deleteTransferLinesFunctions(documentNo)
                        viewTransferActivity?.closeProgressDialog()
                        viewTransferActivity?.startErrorFlyAnimation()
                    }}
                override fun onFailure(call: Call<NewTransferLineReturnReasonValueModel>, t: Throwable) {
                    deleteTransferLinesFunctions(documentNo)
                    viewTransferActivity?.closeProgressDialog()
                    viewTransferActivity?.startErrorFlyAnimation()
                }
            })}}

    /**
     * Asks the server to delete every line stored under docNo. The reply is ignored either way, so
     * a failed delete is not reported.
     */
    fun deleteTransferLinesFunctions(docNo: String?) {
        val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)
        apiInterface.deleteTransferLines(docNo!!).enqueue(object : Callback<DeleteTransferLinesReturnReasonValueModel> {
            override fun onResponse(call: Call<DeleteTransferLinesReturnReasonValueModel>?, response: Response<DeleteTransferLinesReturnReasonValueModel>?) {
            }
            override fun onFailure(call: Call<DeleteTransferLinesReturnReasonValueModel>?, t: Throwable?) {
            }
        })}

    /**
     * Last step of a transfer: asks the server to mark the document's lines ready to sync. Only
     * the HTTP status is checked, not a return value in the body. On success the activity closes
     * its progress dialog, plays the success animation and receives successPostTransfer with the
     * number. Otherwise the lines are deleted on the server and the error animation runs.
     */
    fun updateTransferLinesFunctions(docNo: String?, viewTransferActivity: TransferActivity?) {
        val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)
        apiInterface.updateReadyToSyncInLines(docNo!!).enqueue(object : Callback<UpdateTransferLinesReturnReasonValueModel> {
            override fun onResponse(call: Call<UpdateTransferLinesReturnReasonValueModel>?, response: Response<UpdateTransferLinesReturnReasonValueModel>?) {
                if (response!!.isSuccessful) {
                    viewTransferActivity?.closeProgressDialog()
                    viewTransferActivity?.startFlyAnimation()
                    viewTransferActivity?.successPostTransfer(docNo)}
                else {
                    deleteTransferLinesFunctions(docNo)
                    viewTransferActivity?.closeProgressDialog()
                    viewTransferActivity?.startErrorFlyAnimation()}}
            override fun onFailure(call: Call<UpdateTransferLinesReturnReasonValueModel>?, t: Throwable?) {
                deleteTransferLinesFunctions(docNo)
                viewTransferActivity?.closeProgressDialog()
                viewTransferActivity?.startErrorFlyAnimation()}
        })}

    // If posting was not continued, the selected headers are deleted on the server and an error is shown;
    // otherwise every selected header is marked ready to sync and posted locally once all calls succeed.
    fun finishOrderPostProgress(viewOrderCart: SalesOrderCartActivity?) {
        try {
            val client = ApiClient.client!!
            val ai = client.create(ApiInterface::class.java)

            // Number of headers still waiting for confirmation; every callback below shares and
            // decrements this same count.
            val orderCounter = Ref.IntRef().apply {
                element = globalVariables.selectFromPostOrder!!.size
            }

            // Failure path, reached directly or through the calls from failing callbacks below.
            // Every selected header gets a deleteSalesHeader call handled by
            // GlobalFunctionsFinishOrderCallback, which receives the shared count, the activity
            // and the header.
            if (!globalVariables.continueOrderPost) {
                for (header in globalVariables.selectFromPostOrder!!) {
                    val ref1 = Ref.ObjectRef<ApiInterface>().apply {
                        element = ApiClient.client!!.create(ApiInterface::class.java)
                    }

                    ref1.element
                        .deleteSalesHeader(header!!.documentNo!!)
                        .enqueue(GlobalFunctionsFinishOrderCallback(this, orderCounter, viewOrderCart, ref1, header))
                }

                // The error is shown right away, without waiting for the delete replies. The
                // server's message is added when one was recorded.
                if (globalVariables.postOrderErrorMessage != "") {
                    viewOrderCart?.openErrorFragment(
                        "Error sending selected order.Please try again.\n(Message : " +
                                globalVariables.postOrderErrorMessage + ")"
                    )
                } else {
                    viewOrderCart?.openErrorFragment("Error sending selected order.Please try again .")
                }
            } else {
                // Success path: one updateReadyToSync call per header, sending the header's own
                // readyToSync value.
                for (header in globalVariables.selectFromPostOrder!!) {
                    val jsonObject = JSONObject().apply {
                        put("DocumentNo", header!!.documentNo)
                        put("ReadyToSync", header.readyToSync)
                    }

                    val body = RequestBody.create(
                        MediaType.parse("text/plain"),
                        jsonObject.toString()
                    )

                    ai.updateReadyToSync(body).enqueue(object : Callback<UpdateReadyToSyncReturnReasonValueModel> {
                        override fun onResponse(
                            call: Call<UpdateReadyToSyncReturnReasonValueModel>,
                            response: Response<UpdateReadyToSyncReturnReasonValueModel>
                        ) {
                            if (response.isSuccessful) {
                                val returnValue =
                                    response.body()?.getReturnReasonValueList?.returnValue

                                // Only an HTTP success carrying returnValue true counts toward the
                                // batch; a missing body makes the !! throw.
                                if (returnValue!!) {
                                    // Headers are marked posted locally only after the whole
                                    // batch has been confirmed.
                                    orderCounter.element--

                                    if (orderCounter.element == 0) {
                                        for (postedHeader in globalVariables.selectFromPostOrder!!) {
                                            globalVariables.salesHeaderDatabaseController
                                                .updatePostedStatus(
                                                    postedHeader!!.documentNo!!,
                                                    true,
                                                    dbHelper.database
                                                )
                                        }
                                        viewOrderCart?.changeListTypeControl()
                                        viewOrderCart?.closeProgressDialog()
                                        viewOrderCart?.startFlyAnimation()

                                        // Clears the shared batch state so the next posting starts
                                        // fresh.
                                        globalVariables.selectFromPostOrder = null
                                        globalVariables.postOrderCount = 0
                                        globalVariables.continueOrderPost = false
                                    }
                                } else {
                                    // continueOrderPost is set to false before the call so that it
                                    // takes the delete path. Each failing reply does this, so
                                    // several failures run the cleanup several times.
                                    globalVariables.continueOrderPost = false
                                    finishOrderPostProgress(viewOrderCart)
                                }
                            } else {
                                globalVariables.continueOrderPost = false
                                finishOrderPostProgress(viewOrderCart)
                            }
                        }

                        override fun onFailure(
                            call: Call<UpdateReadyToSyncReturnReasonValueModel>,
                            t: Throwable
                        ) {
                            globalVariables.continueOrderPost = false
                            finishOrderPostProgress(viewOrderCart)
                        }
                    })
                }
            }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Copies an order under the next sales order number. Header fields, including document type,
     * dates and readyToSync, come from the source; the salesperson becomes the current user; and
     * every line is added again under the new number with its stored prices. A confirmation
     * fragment is shown after the last line, or at once when there are no lines. Nothing is shown
     * if the header insert fails.
     */
    fun copyOrder(docNo: String?, fragmentManager: FragmentManager) {
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
        val salesPersonData = dbHelper.currentUser
        val salesOrderData = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)

        val series = NoSeries().apply {
            noSeriesCode = salesOrderData.noSeriesCode
            lastUsedNo = salesOrderData.lastUsedNo!! + 1
            type = salesOrderData.type
        }

        val header = SalesHeaderModel.SalesHeader().apply {
            documentNo = series.noSeriesCode + series.lastUsedNo.toString()
            // order!! throws when docNo is not found.
            sellToCustomerNo = order!!.sellToCustomerNo
            salesPersonCode = salesPersonData!!.code
            requestDeliveryDate = order.requestDeliveryDate
            readyToSync = order.readyToSync
            orderDate = order.orderDate
            lastInvoice = order.lastInvoice
            documentType = order.documentType
            comment = order.comment
            bridgeNo = order.bridgeNo
            timeStamp = order.timeStamp
            inputRequestDeliveryDate = order.inputRequestDeliveryDate
            hotSales = order.hotSales
        }

        if (globalVariables.salesHeaderDatabaseController.newOrder(header, dbHelper.database)) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(series, dbHelper.database)

            val salesLines: List<SalesLineModel.SalesLine?> =
                globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, docNo!!)

            if (salesLines.isNotEmpty()) {
                var index = 0
                for (line in salesLines) {
                    index += 1
                    // The line read from the source gets the new document number and is passed to
                    // addItemInOrder; its other fields, prices included, are unchanged.
                    line!!.documentNo = header.documentNo
                    globalVariables.salesLineDatabaseController.addItemInOrder(line, dbHelper.database)

                    // True only on the last line, so the message is shown once.
                    if (index == salesLines.size) {
                        val dialog = CompleteMessageFragment()
                        val b = Bundle()
                        b.putString(
                            "label",
                            "Order\n" +
                                    "Document No:" + header.documentNo +
                                    "\nCustomer No:" + header.sellToCustomerNo
                        )
                        b.putString("message", "Order has been copied with the same product prices!")
                        dialog.arguments = b
                        dialog.show(fragmentManager, "SalesUpdateMessageDialogFragment")
                    }
                }
            } else {
                val dialog = CompleteMessageFragment()
                val b = Bundle()
                b.putString(
                    "label",
                    "Order\n" +
                            "Document No:" + header.documentNo +
                            "\nCustomer No:" + header.sellToCustomerNo
                )
                b.putString("message", "Order has been copied with the same product prices!")
                dialog.arguments = b
                dialog.show(fragmentManager, "SalesUpdateMessageDialogFragment")
            }
        }
    }

    // Creates a credit memo holding the invoice's lines, then asks whether to also copy the invoice as a new order.
    fun createCreditMemoForInvoice(docNo: String?, fragmentManager: FragmentManager, context: Context) {
        // The invoice being credited; the !! further down throws when docNo does not exist.
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
        val salesPersonData = dbHelper.currentUser
        val salesOrderData = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)
        val systemSetupModel = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        // Takes the next number from the sales order series, as newOrder and newCreditMemo do.
        val series = NoSeries().apply {
            noSeriesCode = salesOrderData.noSeriesCode
            lastUsedNo = salesOrderData.lastUsedNo!! + 1
            type = salesOrderData.type
        }

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 0)
        val today = calendar.time
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val currentDateTime = dateFormat.format(today)

        val header = SalesHeaderModel.SalesHeader().apply {
            documentNo = series.noSeriesCode + series.lastUsedNo.toString()
            sellToCustomerNo = order!!.sellToCustomerNo
            salesPersonCode = salesPersonData!!.code
            requestDeliveryDate = currentDateTime
            readyToSync = true
            orderDate = currentDateTime
            lastInvoice = false
            documentType = "Credit Memo"
            comment = ""
            bridgeNo = ""
            timeStamp = ""
            inputRequestDeliveryDate = false
            // canceledDocNo ties the memo to the invoice it credits.
            canceledDocNo = docNo
            printedOrderReceipt = false
            hotSales = systemSetupModel.hotSales
        }

        if (globalVariables.salesHeaderDatabaseController.newOrder(header, dbHelper.database)) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(series, dbHelper.database)
            // Runs only after the memo was inserted, with the invoice number first and the memo
            // number second.
            globalVariables.salesHeaderDatabaseController.updateOrderCanceledDocNo(docNo!!, header.documentNo!!, dbHelper.database)

            val salesLines: List<SalesLineModel.SalesLine?> =
                globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, docNo)

            if (salesLines.isNotEmpty()) {
                var index = 0
                for (line in salesLines) {
                    index += 1
                    // Each invoice line is added to the memo unchanged except for its document
                    // number.
                    line!!.documentNo = header.documentNo
                    globalVariables.salesLineDatabaseController.addItemInOrder(line, dbHelper.database)

                    if (index == salesLines.size) {
                        // After the last line, the user is asked whether to also copy the invoice
                        // as a new order. The dialog cannot be closed without pressing a button.
                        val messageDialogYesOrNo = getAlertDialog(
                            "Is it created from the same invoice?",
                            "Confirmation",
                            context
                        )

                        messageDialogYesOrNo.setPositiveButton(
                            "YES",
                            DialogInterface.OnClickListener { _, _ ->
                                try {
                                    // YES runs copyOrder on the invoice, which gives a new
                                    // document of the invoice's type with the same lines and
                                    // prices.
                                    copyOrder(docNo, fragmentManager)

                                    // Refreshes whichever screen is registered, the order cart
                                    // first; the same refresh runs if copyOrder throws.
                                    if (globalVariables.g_SalesOrderCartActivity != null) {
                                        globalVariables.g_SalesOrderCartActivity?.changeListTypeControl()
                                    } else if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                                        globalVariables.g_SalesCustomerDetailsActivity?.updateCustomerOrderList()
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    if (globalVariables.g_SalesOrderCartActivity != null) {
                                        globalVariables.g_SalesOrderCartActivity?.changeListTypeControl()
                                    } else if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                                        globalVariables.g_SalesCustomerDetailsActivity?.updateCustomerOrderList()
                                    }
                                }
                            })

                        messageDialogYesOrNo.setNeutralButton(
                            "No",
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                // No skips the copy and only refreshes.
                                if (globalVariables.g_SalesOrderCartActivity != null) {
                                    globalVariables.g_SalesOrderCartActivity?.changeListTypeControl()
                                } else if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                                    globalVariables.g_SalesCustomerDetailsActivity?.updateCustomerOrderList()
                                }
                            })

                        messageDialogYesOrNo.show()
                    }
                }
            } else {
                // An invoice without lines gets the same question at once.
                val messageDialogYesOrNo = getAlertDialog(
                    "Is it created from the same invoice?",
                    "Confirmation",
                    context
                )

                messageDialogYesOrNo.setPositiveButton(
                    "YES",
                    DialogInterface.OnClickListener { _, _ ->
                        try {
                            copyOrder(docNo, fragmentManager)

                            if (globalVariables.g_SalesOrderCartActivity != null) {
                                globalVariables.g_SalesOrderCartActivity?.changeListTypeControl()
                            } else if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                                globalVariables.g_SalesCustomerDetailsActivity?.updateCustomerOrderList()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            if (globalVariables.g_SalesOrderCartActivity != null) {
                                globalVariables.g_SalesOrderCartActivity?.changeListTypeControl()
                            } else if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                                globalVariables.g_SalesCustomerDetailsActivity?.updateCustomerOrderList()
                            }
                        }
                    })

                messageDialogYesOrNo.setNeutralButton(
                    "No",
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        if (globalVariables.g_SalesOrderCartActivity != null) {
                            globalVariables.g_SalesOrderCartActivity?.changeListTypeControl()
                        } else if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                            globalVariables.g_SalesCustomerDetailsActivity?.updateCustomerOrderList()
                        }
                    })

                messageDialogYesOrNo.show()
            }
        }
    }

    // Creates a negative payment that reverses the canceled one
    fun newPaymentForCanceled(canceledPayment: PaymentModel.Payment) {
        // An empty due date stays empty; any other value is reformatted by changeDateFormatForApp,
        // as the document date is below.
        val newDueDate = if (canceledPayment.dueDate != "") {
            extensionFunctions.changeDateFormatForApp(canceledPayment.dueDate!!)
        } else {
            ""
        }

        val newPayment = PaymentModel.Payment()
        val paymentNoSeries =
            globalVariables.noSeriesDatabaseController.getPaymentNoSeries(dbHelper.database)
        val noSeries = NoSeries()
        noSeries.noSeriesCode = paymentNoSeries.noSeriesCode
        // Next payment number: the series code followed by lastUsedNo + 1. The series is saved
        // back only if the payment insert succeeds.
        noSeries.lastUsedNo = paymentNoSeries.lastUsedNo!!.toInt() + 1
        noSeries.type = paymentNoSeries.type

        newPayment.paymentNo = noSeries.noSeriesCode + noSeries.lastUsedNo.toString()

        newPayment.salesPersonCode = dbHelper.currentUser?.salesPersonCode

        newPayment.customerNo = canceledPayment.customerNo

        // The sign is flipped, so a canceled 150.00 becomes -150.00, and the two add up to 0.0 in
        // getCustomerTodayPaymentTotal.
        newPayment.documentAmount = -1.0 * canceledPayment.documentAmount!!

        newPayment.documentDate = canceledPayment.documentDate?.let {
            extensionFunctions.changeDateFormatForApp(it)
        }

        newPayment.dueDate = newDueDate

        newPayment.paymentType = canceledPayment.paymentType

        // The reversal starts with no document number, unprinted and unposted; canceledDocNo
        // points at the payment it reverses.
        newPayment.documentNo = ""

        newPayment.printStatus = false

        newPayment.postedPayment = false

        newPayment.chequeNo = canceledPayment.chequeNo

        newPayment.canceledDocNo = canceledPayment.paymentNo
        val newPaymentResult =
            globalVariables.paymentDatabaseController.newPayment(newPayment, dbHelper.database)
        if (newPaymentResult) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(
                noSeries,
                dbHelper.database
            )

            // A matching balance history row with the same negative amount, document type Payment
            // and remaining amount 0.0. Its entryNo comes from getLastEntryNo for the new payment
            // number.
            val newBalanceHistory = BalanceHistoryModel.BalanceHistory()
            newBalanceHistory.customerNo = newPayment.customerNo
            newBalanceHistory.documentAmount = newPayment.documentAmount!!
            newBalanceHistory.documentDate = newPayment.documentDate
            newBalanceHistory.documentNo = newPayment.paymentNo
            newBalanceHistory.entryNo =
                globalVariables.paymentDatabaseController.getLastEntryNo(
                    dbHelper.database,
                    newPayment.paymentNo!!
                )
            newBalanceHistory.documentType = "Payment"
            newBalanceHistory.paymentType = newPayment.paymentType
            newBalanceHistory.remainingAmount = 0.0
            newBalanceHistory.salesPersonCode = newPayment.salesPersonCode
            newBalanceHistory.canceledPaymentNo = canceledPayment.paymentNo

            globalVariables.balanceHistoryDatabaseController.newBalance(
                newBalanceHistory,
                dbHelper.database
            )

            // The payment table and the balance history table both receive the new and the
            // canceled payment numbers, in that order.
            globalVariables.paymentDatabaseController.updateCanceledPaymentNo(
                newPayment.paymentNo!!, canceledPayment.paymentNo!!, dbHelper.database
            )

            globalVariables.balanceHistoryDatabaseController.updateCanceledPaymentNo(
                newPayment.paymentNo!!, canceledPayment.paymentNo!!, dbHelper.database
            )

            // A refund receipt is printed only when the customer details screen is registered.
            if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                globalVariables.g_SalesCustomerDetailsActivity?.printRefundReceipt(newPayment)
            }
        }
    }

    /**
     * Posts each payment in parallel. numberOfLoop counts every reply, accepted or not, so
     * finishPaymentPostProgress runs once, after the last reply. Any rejection or failure clears
     * continueOrderPost, which makes that step delete the batch; the flag must therefore be true
     * when posting starts. An empty list sends nothing and never reaches the finishing step.
     */
    @Throws(JSONException::class)
    fun postSelectedPayment(
        paymentList: List<PaymentModel.Payment>,
        viewOrderCart: SalesOrderCartActivity?
    ) {
        val retrofit = ApiClient.client
        val apiInterface = retrofit!!.create(ApiInterface::class.java)
        var numberOfLoop = 0
        for (payment in paymentList) {
            val jsonObject = JSONObject()
            jsonObject.put("CustomerNo", payment.customerNo)
            jsonObject.put("DocumentAmount", payment.documentAmount)
            jsonObject.put("DocumentDate", payment.documentDate)
            jsonObject.put("DocumentNo", payment.documentNo)
            jsonObject.put("DueDate", payment.dueDate)
            jsonObject.put("EntryNo", payment.entryNo)
            jsonObject.put("PaymentNo", payment.paymentNo)
            jsonObject.put("PaymentType", payment.paymentType)
            jsonObject.put("SalesPersonCode", payment.salesPersonCode)
            val body: RequestBody =
                RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString())
            val getNewPaymentReturnReasonCall = apiInterface.newPayment(body)
            getNewPaymentReturnReasonCall.enqueue(object :
                Callback<NewPaymentReturnReasonValueModel> {
                override fun onResponse(
                    call: Call<NewPaymentReturnReasonValueModel>,
                    response: Response<NewPaymentReturnReasonValueModel>
                ) {
                    if (response.isSuccessful) {
                        // An HTTP success with returnValue false counts as a rejection.
                        if (response.body()?.getReturnReasonValueList?.returnValue!!) {
                            numberOfLoop++
                            if (numberOfLoop == paymentList.size) {
                                finishPaymentPostProgress(paymentList, viewOrderCart)
                            }
                        } else {
                            globalVariables.continueOrderPost = false
                            numberOfLoop++
                            if (numberOfLoop == paymentList.size) {
                                finishPaymentPostProgress(paymentList, viewOrderCart)
                            }
                        }
                    } else {
                        globalVariables.continueOrderPost = false
                        numberOfLoop++
                        if (numberOfLoop == paymentList.size) {
                            finishPaymentPostProgress(paymentList, viewOrderCart)
                        }
                    }
                }

                override fun onFailure(call: Call<NewPaymentReturnReasonValueModel>, t: Throwable) {
                    globalVariables.continueOrderPost = false
                    numberOfLoop++
                    if (numberOfLoop == paymentList.size) {
                        finishPaymentPostProgress(paymentList, viewOrderCart)
                    }
                }

            })
        }
    }

    /**
     * Ends a payment batch. If any payment failed, every payment in the list is deleted on the
     * server, and after all delete replies the cart refreshes and shows an error. Otherwise each
     * payment's balance history rows are deleted locally and the payment is marked posted, then
     * the cart refreshes and plays the success animation. Both paths reset continueOrderPost to
     * false.
     */
    fun finishPaymentPostProgress(
        paymentList: List<PaymentModel.Payment>,
        viewOrderCart: SalesOrderCartActivity?
    ) {
        var numberOfLoop: Int
        if (!globalVariables.continueOrderPost) {
            numberOfLoop = 0
            for (payment in paymentList) {
                val retrofit = ApiClient.client
                val apiInterface = retrofit!!.create(ApiInterface::class.java)
                val getNumberOfLines = apiInterface.deletePayment(payment.paymentNo!!)
                getNumberOfLines.enqueue(object :
                    Callback<DeletePaymentReturnReasonValueModel> {
                    override fun onResponse(
                        call: Call<DeletePaymentReturnReasonValueModel>?,
                        response: Response<DeletePaymentReturnReasonValueModel>?
                    ) {
                        if (response!!.isSuccessful) {
                            // Deletes are counted whatever their outcome, and the error message is
                            // the same in every case.
                            numberOfLoop++
                            if (numberOfLoop == paymentList.size) {
                                viewOrderCart?.changeListTypeControl()
                                viewOrderCart?.closeProgressDialog()
                                globalVariables.continueOrderPost = false
                                viewOrderCart?.openErrorFragment(
                                    "Error sending payment received.Please try again ."
                                )
                            }
                        } else {
                            numberOfLoop++
                            if (numberOfLoop == paymentList.size) {
                                viewOrderCart?.changeListTypeControl()
                                viewOrderCart?.closeProgressDialog()
                                globalVariables.continueOrderPost = false
                                viewOrderCart?.openErrorFragment(
                                    "Error sending payment received.Please try again ."
                                )
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<DeletePaymentReturnReasonValueModel>?,
                        t: Throwable?
                    ) {
                        numberOfLoop++
                        if (numberOfLoop == paymentList.size) {
                            viewOrderCart?.changeListTypeControl()
                            viewOrderCart?.closeProgressDialog()
                            globalVariables.continueOrderPost = false
                            viewOrderCart?.openErrorFragment(
                                "Error sending payment received.Please try again ."
                            )
                        }
                    }

                })
            }
        } else {
            numberOfLoop = 0
            for (payment: PaymentModel.Payment in paymentList) {
                // This loop runs synchronously, so its last pass triggers the refresh.
                numberOfLoop++
                globalVariables.balanceHistoryDatabaseController.deleteData(
                    dbHelper.database,
                    payment.paymentNo!!
                )

                // The payment row stays and is marked posted, while its balance history rows were
                // removed just above.
                globalVariables.paymentDatabaseController.updatePostedStatus(
                    payment.paymentNo!!,
                    dbHelper.database
                )

                if (numberOfLoop == paymentList.size) {
                    viewOrderCart?.changeListTypeControl()
                    viewOrderCart?.closeProgressDialog()
                    viewOrderCart?.startFlyAnimation()
                    globalVariables.continueOrderPost = false
                }
            }
        }
    }

    // Deletes every selected order (header, then its lines) on the server before the selection is
    // posted again. GlobalFunctionsPostedOrderCloudCallback and
    // GlobalFunctionsPostedOrderCloudResponseCallback share one counter; postSelectedOrders runs
    // when the last order's lines are deleted, and any failure shows an error instead.
    fun postedOrderCloudControl(selectedSalesHeaderList: List<SalesHeaderModel.SalesHeader>) {
        // The count is shared by reference with every callback created below.
        val selectedOrderCount = Ref.IntRef().apply { element = selectedSalesHeaderList.size }
        for (salesHeader: SalesHeaderModel.SalesHeader in selectedSalesHeaderList) {
            val retrofit = ApiClient.client
            val apiInterface = retrofit!!.create(ApiInterface::class.java)
            // Each order gets its own ApiInterface, wrapped in an ObjectRef and passed to the
            // callback along with the header and the shared count.
            val apiInterfaceRef = Ref.ObjectRef<ApiInterface>().apply { element = apiInterface }
            // An empty selection sends nothing, so postSelectedOrders is never reached.
            val getNumberOfLines = apiInterface.deleteSalesHeader(salesHeader.documentNo!!)
            getNumberOfLines.enqueue(
                GlobalFunctionsPostedOrderCloudCallback(this, apiInterfaceRef, salesHeader, selectedOrderCount)
            )
        }
    }

    /**
     * True only when the item, and that unit of it, both exist locally. A null itemNo on the
     * returned item or unit counts as "not found".
     */
    fun salesLineDeletedItemControl(itemNo: String, unit: String): Boolean {
        val selectedItem =
            globalVariables.itemDatabaseController.getItem(itemNo, dbHelper.database)
        if (selectedItem.itemNo != null) {
            val selectedItemUnit = globalVariables.itemUnitDatabaseController.getItemUnit(
                itemNo,
                unit,
                dbHelper.database
            )
            if (selectedItemUnit.itemNo != null) {
                return true
            }
        }
        return false
    }

    /**
     * Scales the bitmap to fit inside a square of maxImageSize while keeping its aspect ratio;
     * smaller images are enlarged. Example: 700×350 with 175 gives ratio 0.25 and a size of
     * 175×88, since round sends 87.5 to the even 88.
     */
    fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap {
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height)
        val width = round(ratio * realImage.width).toInt()
        val height = round(ratio * realImage.height).toInt()
        return Bitmap.createScaledBitmap(realImage, width, height, filter)
    }

    /**
     * Returns a new ARGB_8888 bitmap that is paddingLeft pixels wider, painted white, with the
     * source drawn starting at x = paddingLeft. A width of 175 plus 200 gives 375; the height is
     * unchanged.
     */
    fun addPaddingLeftForBitmap(bitmap: Bitmap, paddingLeft: Int): Bitmap {

        val output = Bitmap.createBitmap(
            bitmap.width + paddingLeft,
            bitmap.height, Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)

        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, paddingLeft.toFloat(), 0f, null)

        return output
    }

    /**
     * Loads Products/logo.png from the app's files directory, fits it into 175 px and adds 200 px
     * of white on the left. Returns null when the file does not exist.
     */
    fun getPrinterLogo(context: Context): Bitmap? {
        val baseFileForProductDirectory = File(context.filesDir, "Products")
        val logo = File(baseFileForProductDirectory, "logo.png")
        var resizeImageLogo: Bitmap? = null
        if (logo.exists()) {
            val myBitmap = BitmapFactory.decodeFile(logo.path)
            val resizeImageLogoHelper = scaleDown(myBitmap, 175F, true)
            resizeImageLogo = addPaddingLeftForBitmap(resizeImageLogoHelper, 200)
        }
        return resizeImageLogo
    }

    /**
     * Net sales to the customer over the documents getCustomerOrders returns for the current
     * salesperson: order amounts minus credit memo amounts. Example: orders of 120 and 80 and a
     * credit memo of 30 give 170. Other document types are ignored, and no documents give 0.0.
     */
    fun getCustomerTodayInvoiceTotal(customerNo: String): Double {
        val customerOrderList =
            globalVariables.salesHeaderDatabaseController.getCustomerOrders(
                dbHelper.database,
                customerNo,
                dbHelper.currentUser!!.salesPersonCode
            )
        var orderAmount = 0.0
        var creditMemoAmount = 0.0
        if (customerOrderList.size > 0) {
            for (salesHeader: SalesHeaderModel.SalesHeader in customerOrderList.filter {
                it.documentType == "Order"
            }) {
                orderAmount += globalVariables.salesLineDatabaseController.getOrderAmount(
                    dbHelper.database,
                    salesHeader.documentNo!!
                )
            }

            for (salesHeader: SalesHeaderModel.SalesHeader in customerOrderList.filter {
                it.documentType == "Credit Memo"
            }) {
                creditMemoAmount += globalVariables.salesLineDatabaseController.getOrderAmount(
                    dbHelper.database,
                    salesHeader.documentNo!!
                )
            }

        }
        return orderAmount - creditMemoAmount
    }

    /**
     * Sums documentAmount over the current salesperson's payments from readData for this customer.
     * Reversals made by newPaymentForCanceled are negative, so a payment and its reversal add up
     * to 0.0 when both are returned. currentUser!! throws when no user is signed in.
     */
    fun getCustomerTodayPaymentTotal(customerNo: String): Double {
        val customerPaymentList = globalVariables.paymentDatabaseController.readData(
            dbHelper.database,
            dbHelper.currentUser!!.salesPersonCode
        ).filter{
            it.customerNo == customerNo
        }
        var paymentAmount = 0.0
        if (customerPaymentList.isNotEmpty()) {
            for (payment: PaymentModel.Payment in customerPaymentList) {
                paymentAmount += payment.documentAmount!!
            }
        }
        return paymentAmount
    }
}
