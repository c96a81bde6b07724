/*
 * Holds shared app state in one companion object, so any screen can reach it through the
 * GlobalVariables class without making an instance. It holds three kinds of member. The first is
 * nullable references to activities, fragments and an adapter, which start null and are only
 * usable once some code assigns them. The second is mutable lists, a counter, a message and flags
 * for order posting, syncing, catalog and transfer display. The third is fixed references to
 * database controller objects. Every reader shares one copy of each field, so a value written by
 * one screen is what the next reader sees.
 */
package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.ActivationControlActivity
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferBalanceHistoryDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferBarcodeDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferCategoryDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferCompanyInformationDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferCustomerDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferItemDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferItemUnitDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferLastSalesDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferReturnReasonDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferSalesHeaderDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferSalesLineDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferSalesLineDiscountDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferSalesPriceDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferStockDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.BufferTableController.BufferUserDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.BalanceHistoryDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.BarcodeDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.CategoryDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.CompanyInformationDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.CustomerDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.ItemDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.ItemUnitDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.LastSalesDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.NoSeriesDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.PaymentDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.PostedTransferDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.ReturnReasonDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.SalesHeaderDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.SalesLineDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.SalesLineDiscountDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.SalesPriceDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.StockDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.SystemSetupDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.TransferListDatabaseController
import com.belnoria.orcaposmobile.DatabaseController.TableController.UserDatabaseController
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.ProjectFragment.ActivationTwoFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderLineCardOrderDetailsFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderPaymentFragment
import com.belnoria.orcaposmobile.SalesActivities.Fragments.SalesOrderPaymentUpdateFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesCollectionReportActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesCustomerDetailsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogLeftMenuCatalog
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLineCardActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderLinesActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesSettingsActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesUpdateActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity

/**
 * The class declares no instance members, so an instance carries nothing. All state is reached
 * through the companion, for example GlobalVariables.g_TransferList in Kotlin or
 * GlobalVariables.Variables.getG_TransferList() from Java.
 */
class GlobalVariables {

    /**
     * Named Variables, so Kotlin callers may write either GlobalVariables.x or
     * GlobalVariables.Variables.x. The companion is initialized once, when GlobalVariables is
     * first loaded, and that evaluates every val below in declaration order.
     */
    companion object Variables {

        /**
         * Screen references start null. Callers must null-check or use a safe call, since nothing
         * here guarantees the screen was ever assigned or is still the current one.
         */
        var g_SalesOrderCatalogActivity: SalesOrderCatalogActivity? = null
        var g_ActivationControl: ActivationControlActivity? = null
        var g_SalesOrderCatalogLeftMenuCatalog: SalesOrderCatalogLeftMenuCatalog? = null

        var g_SalesCollectionReportActivity: SalesCollectionReportActivity? = null
        var salesOrderPaymentFragment: SalesOrderPaymentFragment? = null

        /**
         * Starts null, while postOrderCount starts at 0 and postOrderErrorMessage starts empty.
         * These are independent properties, so nothing here keeps the count equal to the list size
         * or clears the message when the list changes.
         */
        var selectFromPostOrder: MutableList<SalesHeaderModel.SalesHeader>? = null
        var postOrderCount: Int = 0
        var postOrderErrorMessage = ""
        /**
         * Both flags start false and are plain vars. Whichever code sets one to true must also
         * reset it, because nothing in this object does.
         */
        var continueOrderPost: Boolean = false
        var continueSync: Boolean = false

        /**
         * Like the references above, these start null and keep whatever object was last assigned
         * until they are set again.
         */
        var g_SalesOrderCartActivity: SalesOrderCartActivity? = null
        var g_SalesCustomerDetailsActivity: SalesCustomerDetailsActivity? = null
        var g_SalesOrderLinesActivity: SalesOrderLinesActivity? = null
        var g_SalesOrderCardActivity: SalesOrderLineCardActivity? = null
        var g_SalesOrderLineCardOrderDetails : SalesOrderLineCardOrderDetailsFragment? = null
        var g_SalesSettingsActivity: SalesSettingsActivity? = null

        var g_SalesUpdateActivity: SalesUpdateActivity? = null
        var g_TransferActivity: TransferActivity? = null
        /**
         * g_CatalogList and g_BufferCatalogList are separate properties of the same element type.
         * Assigning one leaves the other untouched, although both may be set to the same list
         * object.
         */
        var g_CatalogList: ArrayList<CatalogLineModel.CatalogLine>? = null
        var g_BufferCatalogList: ArrayList<CatalogLineModel.CatalogLine>? = null

        /**
         * Starts null, so readers must handle the case where no transfer lines were stored yet.
         */
        var g_TransferList: ArrayList<TransferViewModel.TransferLine>? = null

        /**
         * Starts null, and it is not tied to g_CatalogList. Changing that list does not by itself
         * reach this adapter.
         */
        var g_CatalogListAdapter: CatalogListAdapter? = null

        /**
         * There are fifteen buffer controllers, and each has a table controller for the same
         * entity. Thirteen of those sit in the next group, and the stock and sales line discount
         * ones sit in the last group. Each val is fixed at companion initialization to the object
         * named DatabaseController inside its class, and it cannot be reassigned.
         */
        val bufferBalanceHistoryDatabaseController = BufferBalanceHistoryDatabaseController.DatabaseController
        /**
         * Spelled bufferBarcodeDatabseController, and the matching table entry is
         * barcodeDatabseController. Callers must use these exact names.
         */
        val bufferBarcodeDatabseController = BufferBarcodeDatabaseController.DatabaseController
        val bufferCategoryDatabaseController = BufferCategoryDatabaseController.DatabaseController
        val bufferCompanyInformationDatabaseController = BufferCompanyInformationDatabaseController.DatabaseController
        val bufferCustomerDatabaseController = BufferCustomerDatabaseController.DatabaseController
        val bufferItemDatabaseController = BufferItemDatabaseController.DatabaseController
        val bufferItemUnitDatabaseController = BufferItemUnitDatabaseController.DatabaseController
        val bufferLastSalesDatabaseController = BufferLastSalesDatabaseController.DatabaseController
        val bufferReturnReasonDatabaseController = BufferReturnReasonDatabaseController.DatabaseController
        val bufferSalesHeaderDatabaseController = BufferSalesHeaderDatabaseController.DatabaseController
        val bufferSalesLineDatabaseController = BufferSalesLineDatabaseController.DatabaseController
        val bufferSalesPriceDatabaseController = BufferSalesPriceDatabaseController.DatabaseController
        val bufferUserDatabaseController  = BufferUserDatabaseController.DatabaseController
        val bufferStockDatabaseController  = BufferStockDatabaseController.DatabaseController
        val bufferSalesLineDiscountDatabaseController = BufferSalesLineDiscountDatabaseController.DatabaseController


        /**
         * Table controllers, in the same entity order as the buffer group above up to the user
         * entry.
         */
        val balanceHistoryDatabaseController = BalanceHistoryDatabaseController.DatabaseController
        val barcodeDatabseController = BarcodeDatabaseController.DatabaseController
        val categoryDatabaseController = CategoryDatabaseController.DatabaseController
        val companyInformationDatabaseController = CompanyInformationDatabaseController.DatabaseController
        val customerDatabaseController = CustomerDatabaseController.DatabaseController
        val itemDatabaseController = ItemDatabaseController.DatabaseController
        val itemUnitDatabaseController = ItemUnitDatabaseController.DatabaseController
        val lastSalesDatabaseController = LastSalesDatabaseController.DatabaseController
        val returnReasonDatabaseController = ReturnReasonDatabaseController.DatabaseController
        val salesHeaderDatabaseController = SalesHeaderDatabaseController.DatabaseController
        val salesLineDatabaseController = SalesLineDatabaseController.DatabaseController
        val salesPriceDatabaseController = SalesPriceDatabaseController.DatabaseController
        val userDatabaseController  = UserDatabaseController.DatabaseController
        /**
         * System setup has no buffer counterpart.
         */
        val systemSetupDatabaseController = SystemSetupDatabaseController.DatabaseController

        /**
         * Company, number series, payment, transfer list and posted transfer controllers also lack
         * buffer counterparts. That makes twenty-one table controllers against fifteen buffer
         * ones.
         */
        val companyDatabaseController = CompanyDatabaseController.DatabaseController
        val noSeriesDatabaseController = NoSeriesDatabaseController.DatabaseController
        val paymentDatabaseController = PaymentDatabaseController.DatabaseController
        val transferListDatabaseController = TransferListDatabaseController.DatabaseController
        /**
         * The property is named postedTransferListDatabaseController while its class is
         * PostedTransferDatabaseController.
         */
        val postedTransferListDatabaseController = PostedTransferDatabaseController.DatabaseController
        val stockDatabaseController = StockDatabaseController.DatabaseController
        val salesLineDiscountDatabaseController  = SalesLineDiscountDatabaseController.DatabaseController

        /**
         * Starts as the string "next". It is an unchecked String, so any value a caller writes is
         * kept as is.
         */
        var salesOrderLineCardLineType = "next"
        /**
         * Both booleans start false and keep their last written value across screens until they
         * are written again.
         */
        var searchDescStatus = false
        var openOrderLineCard = false

        /**
         * Starts false, and it is independent of g_TransferList and g_TransferActivity.
         */
        var printTransferReceipt = false

        /**
         * Starts null, like the other fragment references, so it must be checked before use.
         */
        var activationTwoFragment: ActivationTwoFragment? = null

        /**
         * Starts null and is separate from salesOrderPaymentFragment. Setting one does not set the
         * other.
         */
        var salesOrderPaymentUpdateFragment : SalesOrderPaymentUpdateFragment? = null
    }

}
