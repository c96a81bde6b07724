package com.belnoria.orcaposmobile.Globals

import android.database.sqlite.SQLiteDatabase
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shared helpers over the single DBHelper.DatabaseConn connection and the controllers held in
 * GlobalVariables.Variables.
 */
class GlobalFunctions {
    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    /**
     * Drops every buffer table first, then every main table. System setup, number series, company,
     * payment and transfer list have no buffer copy, so they appear only in the second group.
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
        globalVariables.salesLineDiscountDatabaseController.DropTable(dbHelper.database!!)

    }

    /**
     * Writes the default setup row with id 1. The list queries and newOrder read this row through
     * getSystemSetup, so it must exist before they run.
     */
    fun createSystemSetupData() {

        val systemSetupModel = SystemSetupModel.SystemSetup()


        systemSetupModel.id = 1
        systemSetupModel.barcodeMode = "manual"
        systemSetupModel.firstUpdateSales = false
        systemSetupModel.deviceId = 0
        systemSetupModel.activeCompany = false
        systemSetupModel.sortByAscending = true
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
        // Nine cells per catalog page and one month of last-sales history are the starting
        // defaults.
        systemSetupModel.catalogGridSize = 9
        systemSetupModel.lastSalesHowManyMonthsAgo = 1

        globalVariables.systemSetupDatabaseController.insertData(systemSetupModel, dbHelper.database!!)

    }

    /**
     * Builds the order catalog from the Item table. The setup row comes from dbHelper.database,
     * but the items come from the database argument. Any exception, including a null current user
     * or a null NewItem value, is printed and the lines read so far are returned, which may be an
     * empty list.
     */
    fun getOrderCatalogListQuery(database: SQLiteDatabase?): ArrayList<CatalogLineModel.CatalogLine> {
        val catalogLines = ArrayList<CatalogLineModel.CatalogLine>()
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database!!)

        try {
            val sortSelection: String?
            var query: String
            var queryArgs: Array<String>? = null

            var sortBy: String
            var sortByAscending: String
            var categoryFilter: List<String>

            sortSelection = systemSetup.sortSelection
            // Only these fixed column names are pasted into the SQL text. Here LASTSALES and
            // ORDERLINES sort by Name, while the transfer list sorts them by ItemNo.
            when {
                (sortSelection == SortSelection.SEARCHDESC.name) -> sortBy = "SearchDescription"
                (sortSelection == SortSelection.DESCRIPTION.name) -> sortBy = "Name"
                (sortSelection == SortSelection.ITEMNO.name) -> sortBy = "ItemNo"
                (sortSelection == SortSelection.LASTSALES.name) -> sortBy = "Name"
                (sortSelection == SortSelection.ORDERLINES.name) -> sortBy = "Name"
                else -> sortBy = ""
            }

            // sortByAscending is nullable, so a missing value adds no direction keyword.
            when (systemSetup.sortByAscending) {
                true -> sortByAscending = "ASC"
                false -> sortByAscending = "DESC"
                else -> sortByAscending = ""
            }

            // The category filter is either a range "A..B" or a comma-separated list
            if (dbHelper.currentUser!!.categoryFilter.isNullOrEmpty()) {
                query = "select * from Item ORDER BY $sortBy $sortByAscending "
            } else {
                // For "A..B" the filter becomes an inclusive BETWEEN. Only the first two parts are
                // used, so "A..B..C" filters A to B.
                categoryFilter = dbHelper.currentUser!!.categoryFilter!!.split("..")
                if (categoryFilter.size > 1) {
                    query =
                        "select * from Item where ItemCategory between ? and ? " +
                                " " +
                                "ORDER BY $sortBy $sortByAscending "
                    queryArgs = arrayOf(categoryFilter[0], categoryFilter[1])
                } else {
                    // For "A,B,C" the loop builds "ItemCategory=? or ItemCategory=? or
                    // ItemCategory=? " with one placeholder per entry. The values themselves are
                    // bound as arguments.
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
                    // The selected unit starts as the item's sales unit. The last sales price
                    // always starts at 0 here.
                    catalogLine.selectedUnit = catalogLine.salesUnitOfMeasure
                    catalogLine.countryName = cursor.getString(cursor.getColumnIndex("CountryName"))
                    catalogLine.lastSalesPrice = 0
                    // The flag is stored as text. A value equal to "true", in any case, gives true
                    // and anything else gives false.
                    catalogLine.newItem = cursor.getString(cursor.getColumnIndex("NewItem"))!!.toBoolean()
                    catalogLines.add(catalogLine)

                    if (!cursor.moveToNext())
                        break


                }
            }

            cursor.close()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            return catalogLines
        }

    }

    /**
     * Same filtering as the catalog, but for transfer lines. A null current user yields the
     * unfiltered list here instead of an empty one.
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
            when {
                (sortSelection == null) -> sortBy = ""
                (sortSelection == SortSelection.SEARCHDESC.name) -> sortBy = "SearchDescription"
                (sortSelection == SortSelection.DESCRIPTION.name) -> sortBy = "Name"
                (sortSelection == SortSelection.ITEMNO.name) -> sortBy = "ItemNo"
                (sortSelection == SortSelection.LASTSALES.name) -> sortBy = "ItemNo"
                (sortSelection == SortSelection.ORDERLINES.name) -> sortBy = "ItemNo"
                else -> sortBy = ""
            }

            when (systemSetup.sortByAscending) {
                null -> sortByAscending = ""
                true -> sortByAscending = "ASC"
                false -> sortByAscending = "DESC"
            }

            // The category filter is either a range "A..B" or a comma-separated list
            if (dbHelper.currentUser?.categoryFilter.isNullOrEmpty()) {
                query = "select * from Item ORDER BY $sortBy $sortByAscending "
            } else {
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


                    // The unit is BOX when boxUnitControl reports a box unit for the item.
                    // Otherwise it is the item's sales unit. This makes one extra lookup per row.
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
     * Creates an order header for the customer and returns its document number, or "" when the
     * insert fails.
     */
    fun newOrder(customerNo: String): String {
        val currentUser = dbHelper.currentUser
        var result: String = ""
        val indexSales: Int
        val count: Int
        val noSeries: NoSeries
        val calendar: Calendar
        val date: Date
        val systemSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database!!)


        noSeries = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database!!)

        // The next number is lastUsedNo + 1. For example, code "ORD" with lastUsedNo 41 gives
        // document "ORD42".
        count = noSeries.lastUsedNo!! + 1
        indexSales = count

        val noSeriesNewIndex = NoSeries()
        noSeriesNewIndex.setNoSeriesCode(noSeries.noSeriesCode)
        noSeriesNewIndex.setLastUsedNo(indexSales)
        noSeriesNewIndex.setType(noSeries.type)


        calendar = Calendar.getInstance()
        // Adding 0 days leaves today, so the request delivery date and the order date are both
        // today in dd/MM/yyyy form. Locale.ENGLISH keeps the digits ASCII whatever the device
        // locale is.
        calendar.add(Calendar.DATE, 0)
        date = calendar.time
        val requestDeliveryDate = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date)


        val salesHeaderModel = SalesHeaderModel.SalesHeader()
        salesHeaderModel.documentNo = noSeriesNewIndex.noSeriesCode.toString() + indexSales
        salesHeaderModel.sellToCustomerNo = customerNo
        salesHeaderModel.salesPersonCode = currentUser!!.code
        salesHeaderModel.requestDeliveryDate = requestDeliveryDate
        // A new header is marked ready to sync at once, with empty comment, bridge number and
        // timestamp.
        salesHeaderModel.readyToSync = true
        salesHeaderModel.orderDate = requestDeliveryDate
        salesHeaderModel.lastInvoice = false
        salesHeaderModel.documentType = "Order"
        salesHeaderModel.comment = ""
        salesHeaderModel.bridgeNo = ""
        salesHeaderModel.timeStamp = ""
        salesHeaderModel.inputRequestDeliveryDate = false
        salesHeaderModel.hotSales = systemSetup.hotSales

        // The series counter advances only after the header is stored, so a failed insert does not
        // use up a number.
        if (globalVariables.salesHeaderDatabaseController.newOrder(salesHeaderModel, dbHelper.database!!)) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(noSeriesNewIndex, dbHelper.database!!)
            result = salesHeaderModel.documentNo!!
        }

        return result
    }

}
