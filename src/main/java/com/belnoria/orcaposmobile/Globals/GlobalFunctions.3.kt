package com.belnoria.orcaposmobile.Globals

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderLineCardOrderDetailsFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.ItemUnitListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.TransferItemUnitListAdapter
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.TransferListAdapter
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Helpers that build a new credit memo, work out product and transfer stock,
// compute line and header profit, and fill unit lists.
class GlobalFunctions {
    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    fun newCreditMemo(customerNo: String): String {
        val newOrderNo = ""
        val noseries = NoSeries()

        val user = dbHelper.getCurrentUser()
        val lastNo = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)
        val server = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)
        noseries.noSeriesCode = lastNo.noSeriesCode
        // The next number is only reserved in storage after the header is saved. If saving fails,
        // the series is left unchanged.
        noseries.lastUsedNo = lastNo.lastUsedNo!!.plus(1)
        noseries.type = lastNo.type
        //Get Current date
        val c = Calendar.getInstance()
        c.add(Calendar.DATE, 0)
        val date = c.time
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val currentDate = formatter.format(date)

        val order = SalesHeaderModel.SalesHeader().apply {
            // The document number is the series code followed directly by the number, with no
            // padding.
            this.documentNo = "${noseries.noSeriesCode}${noseries.lastUsedNo}"
            this.sellToCustomerNo = customerNo
            this.salesPersonCode = user!!.code
            this.requestDeliveryDate = currentDate
            this.readyToSync = true
            this.orderDate = currentDate
            this.lastInvoice = false
            this.documentType = "Credit Memo"
            this.comment = ""
            this.bridgeNo = ""
            this.timeStamp = ""
            this.inputRequestDeliveryDate = false
            this.hotSales = server.hotSales
        }

        // The series is advanced only when the header insert succeeds, so a failed insert never
        // consumes a number.
        if (globalVariables.salesHeaderDatabaseController.newOrder(order, dbHelper.database)) {
            globalVariables.noSeriesDatabaseController
                .updateLastUsedNo(noseries, dbHelper.database)

            return order.documentNo!!
        }


        // An empty string tells the caller that no credit memo was created.
        return newOrderNo
    }

    fun getProductStock(
        itemNo: String?,
        units: ArrayList<ItemUnitModel.ItemUnit?>
    ): Double {
        val stock: Double
        var commitedStock = 0.0
        val server = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        val actualStock = if (server.hotSales!!) {
            // A missing stock record counts as 0.0, so the result can go negative once open orders
            // are deducted.
            stock = globalVariables.stockDatabaseController.getCurrentUserItemStock(itemNo!!,
                dbHelper.getCurrentUser()?.code!!, dbHelper.database)?.stockQty ?: 0.0

            globalVariables.salesHeaderDatabaseController.getOrders(dbHelper.database,
                dbHelper.getCurrentUser()!!.code).forEach { header ->
                globalVariables.salesLineDatabaseController.getItemLines(
                    dbHelper.database, header!!.documentNo!!, itemNo!!)
                    .forEach { line ->
                        val unit = units.firstOrNull { it!!.unit == line!!.itemUnit }

                        if(unit != null) {
                            // This converts the line into base units, so 3 of a unit with
                            // qtyPerUnit 12 commits 36. Lines whose unit is not in units are
                            // skipped and commit nothing.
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
                                if (line!!.returnReasonCode != "") {
                                    val reason =
                                        globalVariables.returnReasonDatabaseController.getReturnReason(dbHelper.database,line.returnReasonCode!!)

                                    if(reason != null) {
                                        if (reason.stockin)
                                            // Credit lines only add stock back when they have a
                                            // non-empty reason code whose reason exists and is
                                            // marked stockin. Other returns leave stock unchanged.
                                            commitedStock -= line.quantity!! * unit.qtyPerUnit
                                    }
                                }
                            }
                        }
                }

            stock

        } else {
            globalVariables.itemDatabaseController.getItem(itemNo!!, dbHelper.database).stockQty
        }

        // In hot-sales mode this is the salesperson's stock minus open order quantities, plus
        // stock-in returns. Otherwise nothing is deducted and the item's stockQty is returned as
        // is.
        return actualStock - commitedStock
    }

    fun getTransferStock(itemNo: String?): Double {
        val item = globalVariables.itemDatabaseController.getItem(itemNo!!, dbHelper.database)
        // Transfers use the item's stockQty directly, without deducting open orders.
        return item.stockQty
    }

    fun getLineProfit(currentCatalogLine: CatalogLineModel.CatalogLine): Double {
        try {
            val item = globalVariables.itemDatabaseController
                .getItem(currentCatalogLine.itemNo!!, dbHelper.database)

            val qtyPerUnit = globalVariables.itemUnitDatabaseController
                .getItemQtyPerUnit(
                item.itemNo!!, currentCatalogLine.selectedUnit!!, dbHelper.database)

            val profit = (currentCatalogLine.unitPrice - (item.actualCost * qtyPerUnit)) * 100
            val costPrice = (item.actualCost * qtyPerUnit)

            // This is markup as a percentage of cost. For unitPrice 15, actualCost 1 and
            // qtyPerUnit 10, the cost is 10 and the result is (15 - 10) * 100 / 10 = 50. A zero
            // cost gives Infinity or NaN rather than an exception.
            return profit / costPrice
        } catch (ex: Exception) {
            return 0.0
        }
    }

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
                    costNo += (item.actualCost * qtyPerUnit) * line.quantity!!
                }

                val profit = amount - costNo

                // This is markup on the whole document's cost. An amount of 120 against a cost of
                // 100 gives 20. A document with no lines returns 0.0.
                return (profit / costNo) * 100
            } else {
                return 0.0
            }
        } catch(ex: Exception) {
            return 0.0
        }
    }

    fun fillCatalogUnitList(units: ArrayList<ItemUnitModel.ItemUnit>,
                            context: SalesOrderCatalogActivity,
                            recyclerView: RecyclerView,
                            catalogLine: CatalogLineModel.CatalogLine,
                            catalogListAdapter: CatalogListAdapter,
                            salesOrderLineCardOrderDetailsFragment: SalesOrderLineCardOrderDetailsFragment?
    ) {
        // With an empty list, the RecyclerView keeps whatever layout and adapter it already had.
        if(units.isNotEmpty()) {
            // The span count equals the number of units, so every unit sits in a single row.
            val gridLayoutManager = GridLayoutManager(context, units.size)
            val adapter = ItemUnitListAdapter(units, catalogLine, catalogListAdapter, recyclerView, salesOrderLineCardOrderDetailsFragment)

            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = adapter
        }
    }

    fun fillTransferUnitList(units: ArrayList<ItemUnitModel.ItemUnit>,
                            context: TransferActivity,
                            recyclerView: RecyclerView,
                            transferLine: TransferViewModel.TransferLine,
                            transferListAdapter: TransferListAdapter
    ) {
        if(units.isNotEmpty()) {
            val gridLayoutManager = GridLayoutManager(context, units.size)

            val adapter = TransferItemUnitListAdapter(units, transferLine, transferListAdapter, recyclerView)

            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = adapter
        }
    }
}
