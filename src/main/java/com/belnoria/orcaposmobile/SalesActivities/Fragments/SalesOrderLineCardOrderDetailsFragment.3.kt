package com.belnoria.orcaposmobile.SalesActivities.Fragments

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.ReturnReasonModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCatalogActivity
import com.belnoria.orcaposmobile.SalesActivities.SalesViewAdapter.CatalogListAdapter

class SalesOrderLineCardOrderDetailsFragment : DialogFragment()
{
    private lateinit var currentContext : SalesOrderCatalogActivity

    /**
     * Callers must set this and currentCatalogListAdapter before calculateControlFunc runs.
     */
    lateinit var currentCatalogLine : CatalogLineModel.CatalogLine
    lateinit var currentCatalogListAdapter : CatalogListAdapter
    private lateinit var dbHelper :DBHelper.DatabaseConn

    private lateinit var globalVariables : GlobalVariables.Variables

    // On a credit memo that requires a return reason, the first return reason's stock-out code
    // is applied to a new line before the calculator opens; without a stock-out code the
    // return reason picker is shown instead.
    private fun calculateControlFunc(calculateControlParameter : String, orderParameter : SalesHeaderModel.SalesHeader?)
    {
        try {
            when (calculateControlParameter)
            {
                "PriceCalculator" -> {
                    val currentUser = dbHelper.currentUser!!
                    // The quantity must be exactly 0, so the default reason applies only when the
                    // item is first added. A null order makes documentType null, which never
                    // matches, so the calculator opens directly.
                    if (
                        currentUser.mustReturnReasonCode &&
                        currentCatalogLine.quantity == 0 &&
                        orderParameter?.documentType == "Credit Memo"
                    ) {
                        val returnReasonList = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)
                        // An empty return reason list skips the default reason, and the calculator
                        // opens with the line still at quantity 0.
                        if (returnReasonList.isNotEmpty()) {
                            val firstReturnReason = returnReasonList.first()
                            // If the first entry is null, neither the return reason picker nor a
                            // calculator is shown.
                            if (firstReturnReason != null) {
                                if (firstReturnReason.stockOutCode != "") {
                                    // The count goes from 0 to 1 before the adapter call, so the
                                    // added sales line already carries quantity 1 together with
                                    // the default return reason.
                                    currentCatalogLine.quantity += 1
                                    currentCatalogListAdapter.addItemSalesLine(
                                            currentCatalogLine,
                                            this.context!!,
                                            firstReturnReason.stockOutCode)
                                    updateAddItem()
                                    openPriceCalculatorFragment()
                                } else
                                    openReturnReasonFragment()
                            }
                        }
                        else
                            openPriceCalculatorFragment()
                    } else
                        openPriceCalculatorFragment()
                }
                "QuantityCalculator" -> {
                    val currentUser = dbHelper.currentUser!!
                    if (
                        currentUser.mustReturnReasonCode &&
                        currentCatalogLine.quantity == 0 &&
                        orderParameter?.documentType == "Credit Memo"
                    )
                    {
                        val returnReasonList = globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)
                        if (returnReasonList.isNotEmpty()) {
                            val firstReturnReason = returnReasonList.first()
                            if (firstReturnReason != null) {
                                if (firstReturnReason.stockOutCode != "") {
                                    currentCatalogLine.quantity += 1
                                    currentCatalogListAdapter.addItemSalesLine(
                                        currentCatalogLine,
                                        this.context!!, firstReturnReason.stockOutCode)
                                    updateAddItem()
                                    openQuantityCalculatorFragment()
                                } else
                                    openReturnReasonFragment()
                            }
                        }
                        else
                            openQuantityCalculatorFragment()
                    } else
                        openQuantityCalculatorFragment()
                }
                "OpenReturnReason" ->
                {
                    // Unlike the calculator branches, this one does not check the user flag or the
                    // current quantity. Each call adds one more unit. An empty list or a null
                    // first entry does nothing.
                    val returnReasonList =
                        globalVariables.returnReasonDatabaseController.readData(dbHelper.database!!)
                    if (returnReasonList.isNotEmpty()) {
                        val firstReturnReason: ReturnReasonModel.ReturnReason? = returnReasonList.first()
                        if (firstReturnReason != null) {
                            if (firstReturnReason.stockOutCode != "") {
                                currentCatalogLine.quantity += 1
                                currentCatalogListAdapter.addItemSalesLine(
                                    currentCatalogLine,
                                    this.context!!, firstReturnReason.stockOutCode)
                                updateAddItem()
                            } else
                                openReturnReasonFragment()
                        }
                    }
                }
            }
        }
        catch (e:Exception)
        {
            // Any failed !! or uninitialised lateinit in the branches ends up here. It is only
            // printed, so the user sees no dialog.
            e.printStackTrace()
        }
    }

    private fun openReturnReasonFragment()
    {
        try {

            val returnReasonFragment = ReturnReasonFragment()

            val bundle = Bundle()
            // docNo, itemNo and selectedUnit are the same three values that getLine uses to find
            // the sales line.
            bundle.putString( "docNo", currentContext.docNo )
            bundle.putString( "itemNo", currentCatalogLine.itemNo )
            bundle.putString( "selectedUnit", currentCatalogLine.selectedUnit )
            returnReasonFragment.arguments = bundle

            // The picker is shown through the sales order card activity's fragment manager. If
            // that activity reference is null, the !! throws and no picker appears.
            val fm = globalVariables.g_SalesOrderCardActivity!!.supportFragmentManager
            returnReasonFragment.show( fm , "ReturnReasonFragment" )
        }
        catch (exp:Exception)
        {
            exp.printStackTrace()
        }
    }

    private fun selectDefaultReasonCode(defaultCode:String)
    {
        try {
            val salesLine = globalVariables.salesLineDatabaseController.getLine(dbHelper.database , this.currentContext.docNo,
            currentCatalogLine.itemNo!!, currentCatalogLine.selectedUnit!!, false)
            // An existing line gets the code written straight to the database. Otherwise the line
            // is created with the code. Both paths go through g_SalesOrderLineCardOrderDetails and
            // are skipped when it is null.
            if(salesLine?.itemNo != null)
            {
                salesLine.returnReasonCode = defaultCode
                globalVariables.salesLineDatabaseController.updateSalesLineReturnReassonCode(salesLine, dbHelper.database)

                val lineController = globalVariables.g_SalesOrderLineCardOrderDetails
                lineController?.updateReasonCode(true)
            }
            else
            {
                val lineController = globalVariables.g_SalesOrderLineCardOrderDetails
                lineController?.addItemForReturnReasonCode(defaultCode)
            }
        }
        catch (excp:Exception)
        {
            excp.printStackTrace()
        }
    }

}
