package com.belnoria.orcaposmobile.Globals

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.UpdateReadyToSyncReturnReasonValueModel
import com.belnoria.orcaposmobile.SalesActivities.Fragments.CompleteMessageFragment
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctions {

    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn

    // If posting was not continued, the selected headers are deleted on the server and an error is shown;
    // otherwise every selected header is marked ready to sync and posted locally once all calls succeed.
    fun finishOrderPostProgress(viewOrderCart: SalesOrderCartActivity?) {
        try {
            val client = ApiClient.getClient()!!
            val ai = client.create(ApiInterface::class.java)

            // The counter starts at the number of selected headers. It is wrapped in a Ref so
            // every asynchronous callback below decrements the same value. The finishing steps run
            // only when the last confirmation brings it to zero.
            val orderCounter = Ref.IntRef().apply {
                element = globalVariables.selectFromPostOrder!!.size
            }

            // The callbacks below set continueOrderPost to false and call this method again, so a
            // rejected or failed update always ends up in this delete branch.
            if (!globalVariables.continueOrderPost) {
                for (header in globalVariables.selectFromPostOrder!!) {
                    val ref1 = Ref.ObjectRef<ApiInterface>().apply {
                        element = ApiClient.getClient()!!.create(ApiInterface::class.java)
                    }

                    ref1.element
                        .deleteSalesHeader(header!!.documentNo!!)
                        .enqueue(DeleteSalesHeaderCallback(this, orderCounter, viewOrderCart, ref1, header))
                }

                // enqueue only schedules the delete calls, so this error is shown right away
                // rather than after the deletes have answered.
                if (globalVariables.postOrderErrorMessage != "") {
                    viewOrderCart?.openErrorFragment(
                        "Error sending selected order.Please try again.\n(Message : " +
                                globalVariables.postOrderErrorMessage + ")"
                    )
                } else {
                    viewOrderCart?.openErrorFragment("Error sending selected order.Please try again .")
                }
            } else {
                for (header in globalVariables.selectFromPostOrder!!) {
                    val jsonObject = JSONObject().apply {
                        put("DocumentNo", header!!.documentNo)
                        put("ReadyToSync", header.readyToSync)
                    }

                    // The JSON holds DocumentNo and ReadyToSync and is sent with a text/plain
                    // media type.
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

                                // Only a true return value counts as accepted. A false value takes
                                // the delete path in the else branch.
                                if (returnValue!!) {
                                    // Each header is marked posted locally as soon as its own
                                    // update is confirmed, not after the whole batch.
                                    orderCounter.element--

                                    globalVariables.salesHeaderDatabaseController
                                        .updatePostedStatus(
                                            header.documentNo!!,
                                            true,
                                            dbHelper.database
                                        )

                                    // The animation and the reset of the shared post state happen
                                    // once, when the last selected header has been confirmed.
                                    if (orderCounter.element == 0) {
                                        viewOrderCart?.changeListTypeControl()
                                        viewOrderCart?.closeProgressDialog()
                                        viewOrderCart?.startFlyAnimation()

                                        // These values are cleared so the next post starts from an
                                        // empty selection with continueOrderPost off.
                                        globalVariables.selectFromPostOrder = null
                                        globalVariables.postOrderCount = 0
                                        globalVariables.continueOrderPost = false
                                    }
                                } else {
                                    // A false return value, an unsuccessful HTTP status and a
                                    // network failure are all handled the same way: they switch to
                                    // the delete branch.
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
            // Only exceptions thrown while the calls are being set up reach this block. Callbacks
            // run later, outside this try.
            throw e
        }
    }

    /**
     * Copies the order's header and lines under a new number from the sales order series. The
     * current user becomes the salesperson, and the other header fields are taken over unchanged.
     */
    fun copyOrder(docNo: String?, fragmentManager: FragmentManager) {
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
        val salesPersonData = dbHelper.currentUser
        val salesOrderData = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)

        val series = NoSeries().apply {
            noSeriesCode = salesOrderData.noSeriesCode
            // The new number is one past the series' last used number. For example, with code "X"
            // and lastUsedNo 41, the copy becomes document "X42".
            lastUsedNo = salesOrderData.lastUsedNo!! + 1
            type = salesOrderData.type
        }

        val header = SalesHeaderModel.SalesHeader().apply {
            documentNo = series.noSeriesCode + series.lastUsedNo.toString()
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

        // The series is advanced only when the header insert succeeds, so a failed insert does not
        // use up a number. A failed insert also skips the lines and shows no dialog.
        if (globalVariables.salesHeaderDatabaseController.newOrder(header, dbHelper.database)) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(series, dbHelper.database)

            val salesLines: List<SalesLineModel.SalesLine?> =
                globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, docNo!!)

            if (salesLines.isNotEmpty()) {
                var index = 0
                for (line in salesLines) {
                    index += 1
                    // Each line read from the source order is moved to the new document number
                    // before it is added, so it is stored under the copied header.
                    line!!.documentNo = header.documentNo
                    globalVariables.salesLineDatabaseController.addItemInOrder(line, dbHelper.database)

                    // The dialog is tied to the last line so it is shown only once. The else
                    // branch shows the same dialog when the order has no lines.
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
        val order = globalVariables.salesHeaderDatabaseController.getOrder(dbHelper.database, docNo)
        val salesPersonData = dbHelper.currentUser
        val salesOrderData = globalVariables.noSeriesDatabaseController.getSalesOrderData(dbHelper.database)
        val systemSetupModel = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        val series = NoSeries().apply {
            noSeriesCode = salesOrderData.noSeriesCode
            lastUsedNo = salesOrderData.lastUsedNo!! + 1
            type = salesOrderData.type
        }

        val calendar = Calendar.getInstance()
        // Adding zero days leaves today. Both dates are stored as day/month/four-digit year,
        // formatted with an English locale.
        calendar.add(Calendar.DATE, 0)
        val today = calendar.time
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val currentDateTime = dateFormat.format(today)

        val header = SalesHeaderModel.SalesHeader().apply {
            // The credit memo takes its number from the same sales order series as copyOrder, so
            // memos and orders share one running sequence.
            documentNo = series.noSeriesCode + series.lastUsedNo.toString()
            sellToCustomerNo = order!!.sellToCustomerNo
            salesPersonCode = salesPersonData!!.code
            requestDeliveryDate = currentDateTime
            readyToSync = true
            orderDate = currentDateTime
            lastInvoice = false
            // Unlike a copied order, the memo is ready to sync at once and stores the invoice
            // number in canceledDocNo. It takes hotSales from the system setup rather than from
            // the invoice.
            documentType = "Credit Memo"
            comment = ""
            bridgeNo = ""
            timeStamp = ""
            inputRequestDeliveryDate = false
            canceledDocNo = docNo
            printedOrderReceipt = false
            hotSales = systemSetupModel.hotSales
        }

        if (globalVariables.salesHeaderDatabaseController.newOrder(header, dbHelper.database)) {
            globalVariables.noSeriesDatabaseController.updateLastUsedNo(series, dbHelper.database)
            // This runs only after the memo header is saved and the series is advanced.
            globalVariables.salesHeaderDatabaseController.updateOrderCanceledDocNo(docNo!!, header.documentNo!!, dbHelper.database)

            val salesLines: List<SalesLineModel.SalesLine?> =
                globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, docNo)

            if (salesLines.isNotEmpty()) {
                var index = 0
                for (line in salesLines) {
                    index += 1
                    line!!.documentNo = header.documentNo
                    globalVariables.salesLineDatabaseController.addItemInOrder(line, dbHelper.database)

                    // The confirmation is asked once, after the last line has been added to the
                    // memo.
                    if (index == salesLines.size) {
                        val messageDialogYesOrNo = getAlertDialog(
                            "Is it created from the same invoice?",
                            "Confirmation",
                            context
                        )

                        // YES also copies the invoice as a new order. copyOrder reads the series
                        // again, so the copy gets the number after the memo's. The open list is
                        // refreshed even if the copy throws.
                        messageDialogYesOrNo.setPositiveButton(
                            "YES",
                            DialogInterface.OnClickListener { _, _ ->
                                try {
                                    copyOrder(docNo, fragmentManager)

                                    // Only one screen is refreshed. The cart activity takes
                                    // precedence over the customer details screen.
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

                        // No creates nothing more. It only dismisses the dialog and refreshes the
                        // open list.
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
            } else {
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

}
