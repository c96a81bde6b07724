package com.belnoria.orcaposmobile.Globals

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.DeletePaymentReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewPaymentReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.PaymentModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity

import java.io.File
import kotlin.math.round

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctions {

    val globalVariables = GlobalVariables.Variables
    private val extensionFunctions = ExtensionFunctions()
    private var dbHelper = DBHelper.DatabaseConn

    // Creates a negative payment that reverses the canceled one
    fun newPaymentForCanceled(canceledPayment: PaymentModel.Payment) {
        // An empty due date stays empty instead of going through the date conversion.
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
        // The next number is computed here but written back only after the insert succeeds, so a
        // failed insert does not use up a number from the series.
        noSeries.lastUsedNo = paymentNoSeries.lastUsedNo!!.toInt() + 1
        noSeries.type = paymentNoSeries.type

        // The payment number is the series code followed by the counter, so code "P" with last
        // used 41 gives "P42".
        newPayment.paymentNo = noSeries.noSeriesCode + noSeries.lastUsedNo.toString()

        newPayment.salesPersonCode = dbHelper.currentUser?.salesPersonCode

        newPayment.customerNo = canceledPayment.customerNo

        // The reversal carries the opposite sign, so 150.0 becomes -150.0 and the two payments sum
        // to zero in any total over the customer's payments.
        newPayment.documentAmount = -1.0 * canceledPayment.documentAmount!!

        newPayment.documentDate = canceledPayment.documentDate?.let {
            extensionFunctions.changeDateFormatForApp(it)
        }

        newPayment.dueDate = newDueDate

        newPayment.paymentType = canceledPayment.paymentType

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

            val newBalanceHistory = BalanceHistoryModel.BalanceHistory()
            newBalanceHistory.customerNo = newPayment.customerNo
            newBalanceHistory.documentAmount = newPayment.documentAmount!!
            newBalanceHistory.documentDate = newPayment.documentDate
            newBalanceHistory.documentNo = newPayment.paymentNo
            // The entry number is read back from the payment table by payment number, so this must
            // run after the payment row is inserted.
            newBalanceHistory.entryNo =
                globalVariables.paymentDatabaseController.getLastEntryNo(
                    dbHelper.database,
                    newPayment.paymentNo!!
                )
            newBalanceHistory.documentType = "Payment"
            newBalanceHistory.paymentType = newPayment.paymentType
            newBalanceHistory.remainingAmount = 0
            newBalanceHistory.salesPersonCode = newPayment.salesPersonCode
            newBalanceHistory.canceledPaymentNo = canceledPayment.paymentNo

            globalVariables.balanceHistoryDatabaseController.newBalance(
                newBalanceHistory,
                dbHelper.database
            )

            // Both the payment table and the balance history are stamped with the reversal's
            // number against the canceled payment, linking the pair in each table.
            globalVariables.paymentDatabaseController.updateCanceledPaymentNo(
                newPayment.paymentNo!!, canceledPayment.paymentNo!!, dbHelper.database
            )

            globalVariables.balanceHistoryDatabaseController.updateCanceledPaymentNo(
                newPayment.paymentNo!!, canceledPayment.paymentNo!!, dbHelper.database
            )

            // The refund receipt is printed only while the customer details screen is registered,
            // and only after the local records are written.
            if (globalVariables.g_SalesCustomerDetailsActivity != null) {
                globalVariables.g_SalesCustomerDetailsActivity?.printRefundReceipt(newPayment)
            }
        }
    }

    @Throws(JSONException::class)
    fun postSelectedPayment(
        paymentList: List<PaymentModel.Payment>,
        viewOrderCart: SalesOrderCartActivity?
    ) {
        val retrofit = ApiClient.client
        val apiInterface = retrofit!!.create(ApiInterface::class.java)
        // One counter is shared by all callbacks, and every outcome adds one, so
        // finishPaymentPostProgress runs once, after the last response. An empty list sends
        // nothing and never reaches it.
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
                        if (response.body()?.getReturnReasonValueList?.returnValue!!) {
                            numberOfLoop++
                            if (numberOfLoop == paymentList.size) {
                                finishPaymentPostProgress(paymentList, viewOrderCart)
                            }
                        } else {
                            // Any payment the server rejects or fails to receive clears
                            // continueOrderPost. The whole batch is then rolled back in
                            // finishPaymentPostProgress, so the flag must be true when posting
                            // starts.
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

    fun finishPaymentPostProgress(
        paymentList: List<PaymentModel.Payment>,
        viewOrderCart: SalesOrderCartActivity?
    ) {
        var numberOfLoop: Int
        // On failure every payment in the batch is deleted on the server, including those it
        // accepted, so none are left half posted.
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
                            // Successful and error delete responses both count, and the error is
                            // shown after the last one returns.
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

                    }

                })
            }
        } else {
            // When all payments posted, their balance history rows are removed and each payment is
            // marked posted locally, then the cart screen is closed with the fly animation.
            numberOfLoop = 0
            for (payment: PaymentModel.Payment in paymentList) {
                numberOfLoop++
                globalVariables.balanceHistoryDatabaseController.deleteData(
                    dbHelper.database,
                    payment.paymentNo!!
                )

                globalVariables.paymentDatabaseController.updatePostedStatus(
                    payment.paymentNo!!,
                    dbHelper.database
                )

                if (numberOfLoop == paymentList.size) {
                    viewOrderCart?.changeListTypeControl()
                    viewOrderCart?.closeProgressDialog()
                    viewOrderCart?.startFlyAnimation()
                    // The flag is reset on both paths, so the next batch must set it again.
                    globalVariables.continueOrderPost = false
                }
            }
        }
    }

    fun postedOrderCloudControl(selectedSalesHeaderList: List<SalesHeaderModel.SalesHeader>) {
        var selectedOrderCount = selectedSalesHeaderList.size
        for (salesHeader: SalesHeaderModel.SalesHeader in selectedSalesHeaderList) {
            val retrofit = ApiClient.client
            val apiInterface = retrofit!!.create(ApiInterface::class.java)
            val getNumberOfLines = apiInterface.deleteSalesHeader(salesHeader.documentNo!!)
            getNumberOfLines.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>?) {
                    if (response != null) {
                        if (response.isSuccessful) {
                            // Lines and header are deleted locally only after the server confirms
                            // the delete, lines before their header.
                            globalVariables.salesLineDatabaseController.deleteData(
                                dbHelper.database,
                                salesHeader.documentNo!!
                            )
                            globalVariables.salesHeaderDatabaseController.deleteData(
                                dbHelper.database,
                                salesHeader.documentNo!!
                            )
                            // The counter drops only on success, so the progress dialog is closed
                            // here only when every order was deleted on the server.
                            --selectedOrderCount
                            if (selectedOrderCount == 0) {
                                globalVariables.g_POSMobileMainActivity?.closeProgressDialog()
                                globalVariables.g_POSMobileMainActivity?.enableOrDisableThreeButton(
                                    true
                                )
                                globalVariables.g_POSMobileCustomersActivity?.syncRemoveHistoryFromDatabase()
                            }
                        } else {
                            // Each failed order re-enables the buttons and opens its own error
                            // dialog, so several failures show several dialogs.
                            globalVariables.g_POSMobileMainActivity?.enableOrDisableThreeButton(
                                true
                            )
                            globalVariables.g_POSMobileMainActivity?.closeProgressDialog()
                            val switchSteamFragment =
                                SwitchSteamFragment.newInstance(
                                    "Error","This orders could not be delete in the cloud",true)
                            globalVariables.g_POSMobileMainActivity?.openSwitchSteamFragment(
                                switchSteamFragment
                            )
                            globalVariables.g_POSMobileCustomersActivity?.syncRemoveHistoryFromDatabase()
                        }
                    } else {
                        globalVariables.g_POSMobileMainActivity?.enableOrDisableThreeButton(
                            true
                        )
                        globalVariables.g_POSMobileMainActivity?.closeProgressDialog()
                        val switchSteamFragment =
                            SwitchSteamFragment.newInstance(
                                "Error","This orders could not be delete in the cloud",true)
                        globalVariables.g_POSMobileMainActivity?.openSwitchSteamFragment(
                            switchSteamFragment
                        )
                        globalVariables.g_POSMobileCustomersActivity?.syncRemoveHistoryFromDatabase()
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    globalVariables.g_POSMobileMainActivity?.enableOrDisableThreeButton(true)
                    globalVariables.g_POSMobileMainActivity?.closeProgressDialog()
                    val switchSteamFragment = SwitchSteamFragment.newInstance(
                        "Error","Cloud process could not be complete.Please try later or check your connection",true)
                    globalVariables.g_POSMobileMainActivity?.openSwitchSteamFragment(
                        switchSteamFragment
                    )
                    globalVariables.g_POSMobileCustomersActivity?.syncRemoveHistoryFromDatabase()
                }
            })
        }
    }

    fun salesLineDeletedItemControl(itemNo: String, unit: String): Boolean {
        val selectedItem =
            globalVariables.itemDatabaseController.getItem(itemNo, dbHelper.database)
        // A null item number marks a lookup that found nothing. The line is valid only if both the
        // item and this unit of it exist locally.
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

    fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap {
        // Using the smaller ratio keeps the aspect ratio and fits both sides within maxImageSize,
        // scaling small images up as well. A 700x350 image with 175 gives ratio 0.25 and 175x88.
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height)
        val width = round(ratio * realImage.width).toInt()
        val height = round(ratio * realImage.height).toInt()
        return Bitmap.createScaledBitmap(realImage, width, height, filter)
    }

    fun addPaddingLeftForBitmap(bitmap: Bitmap, paddingLeft: Int): Bitmap {

        val output = Bitmap.createBitmap(
            bitmap.width + paddingLeft,
            bitmap.height, Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)

        // The canvas is filled white first, so the padding and any transparent pixels come out
        // white instead of transparent.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, paddingLeft.toFloat(), 0f, null)

        return output
    }

    /**
     * Returns null when no logo file has been stored. Otherwise the logo fits a 175 px box and
     * gets 200 px of left padding, up to 375 px wide.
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

    fun getCustomerTodayInvoiceTotal(customerNo: String): Double {
        // Only this customer's documents for the signed-in salesperson are counted, and the
        // current user must be set.
        val customerOrderList =
            globalVariables.salesHeaderDatabaseController.getCustomerOrders(
                dbHelper.database,
                customerNo,
                dbHelper.currentUser!!.salesPersonCode
            )
        var orderAmount = 0.0
        var creditMemoAmount = 0.0
        if (customerOrderList.size > 0) {
            // The total is order amounts minus credit memo amounts, so orders of 500 and 200 with
            // a memo of 100 give 600. Other document types are ignored.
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

    fun getCustomerTodayPaymentTotal(customerNo: String): Double {
        // Reversal payments carry negative amounts, so a canceled payment and its reversal cancel
        // out in this sum when both are read.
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
