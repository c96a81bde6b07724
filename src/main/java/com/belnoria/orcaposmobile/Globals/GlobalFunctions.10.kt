package com.belnoria.orcaposmobile.Globals

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Toast
import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.CatalogLineModel
import com.belnoria.orcaposmobile.Models.ReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.SystemSetupModel
import com.belnoria.orcaposmobile.Models.TransferViewModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class GlobalFunctions {


    val globalVariables: GlobalVariables.Variables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn


    /**
     * Catalog lines whose items already have lines on docNo are moved to the top; the rest keep
     * the chosen order. Returns true when done or when the setup's sortSelection is not
     * ORDERLINES. Returns false if anything throws, including a missing system setup.
     */
    fun orderLineSortingOrderList(docNo: String, sortByAscending: Boolean): Boolean {
        val sysSetup: SystemSetupModel.SystemSetup? =
            globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        return try {
            if (sysSetup!!.sortSelection == SortSelection.ORDERLINES.name) {
                // Sorted descending by component4 and each match is then inserted at index 0, so
                // the top block ends up ascending: values 3, 2, 1 are moved in that order and end
                // as 1, 2, 3.
                val pendingOrderProd = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, docNo)
                    .sortedByDescending { it?.component4() }
                    .toList()

                globalVariables.g_CatalogList = if (sortByAscending)
                    globalVariables.g_CatalogList!!.sortedBy { it?.component2() }
                        .toList() as ArrayList<CatalogLineModel.CatalogLine?>
                else
                    globalVariables.g_CatalogList!!.sortedByDescending { it?.component2() }
                        .toList() as ArrayList<CatalogLineModel.CatalogLine?>

                if (pendingOrderProd.isNotEmpty()) {
                    val iterator: Iterator<SalesLineModel.SalesLine?> = pendingOrderProd.iterator()
                    var index = 0

                    while (iterator.hasNext()) {
                        val currentCustomer: SalesLineModel.SalesLine? = iterator.next()
                        index++

                        // Move catalog items that already have order lines to the top of the list
                        val listData = globalVariables.g_CatalogList!!.firstOrNull { it!!.itemNo == currentCustomer!!.itemNo }
                        if (listData != null) {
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
     * component3. Needs currentUser and its salesPersonCode set, otherwise it returns false.
     */
    fun sortingTransferList(sortByAscending: Boolean): Boolean {
        val sysSetup = globalVariables.systemSetupDatabaseController.getSystemSetup(dbHelper.database)

        return try {
            if (sysSetup!!.sortSelection == SortSelection.ORDERLINES.name) {
                val pendingOrderProd = globalVariables.transferListDatabaseController
                    .readData(
                        dbHelper.database,
                        dbHelper.currentUser!!.salesPersonCode!!
                    )
                    .sortedByDescending { it?.component3() }
                    .toList()

                globalVariables.g_TransferList = if (sortByAscending)
                    globalVariables.g_TransferList!!.sortedBy { it?.component2() }
                        .toList() as ArrayList<TransferViewModel.TransferLine?>
                else
                    globalVariables.g_TransferList!!.sortedByDescending { it?.component2() }
                        .toList() as ArrayList<TransferViewModel.TransferLine?>

                if (pendingOrderProd.isNotEmpty()) {
                    val iterator = pendingOrderProd.iterator()
                    var index = 0

                    while (iterator.hasNext()) {
                        val currentCustomer = iterator.next()
                        index++

                        // Move transfer items that already have transfer lines to the top of the list
                        val listData = globalVariables.g_TransferList!!.firstOrNull { it!!.itemNo == currentCustomer!!.itemNo }
                        if (listData != null) {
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
     * Result follows the order of the customer's last sales. Items missing from the catalog are
     * skipped. A repeated item in the last sales adds the same catalog line again.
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

    fun resetSelectedUnit() {
        globalVariables.g_CatalogList!!.forEach {
            it!!.selectedUnit = it.salesUnitOfMeasure
        }
    }

    fun getUnSoldItemList(customerNo: String): ArrayList<CatalogLineModel.CatalogLine?> {
        var unsoldItemList = ArrayList<CatalogLineModel.CatalogLine?>()
        // Works on a copy, so g_CatalogList keeps every item. Each last sale removes only the
        // first catalog line with its itemNo.
        unsoldItemList.addAll(globalVariables.g_CatalogList!!)

        globalVariables.lastSalesDatabaseController!!.getCustomerLastSales(customerNo, dbHelper.database).forEach { lastSale ->
            val catalogList = unsoldItemList.firstOrNull { it!!.itemNo == lastSale!!.itemNo }
            if (catalogList != null) {
                unsoldItemList.remove(catalogList)
            }
        }

        return unsoldItemList
    }

    fun shakeCircle(): TranslateAnimation {
        val shake = TranslateAnimation(0f, 5f,0f, 5f)
        shake.duration = 500
        // One cycle makes the view swing from 0 to +5, back through 0 to -5 and back to 0 on both
        // axes within 500 ms.
        shake.interpolator = CycleInterpolator(1f)
        return shake
    }

    fun getToneGenerator(): ToneGenerator? {
        return toneGenerator
    }

    private var toneGenerator: ToneGenerator? = null
    fun setToneGenerator(toneGenerator: ToneGenerator?) {
        this.toneGenerator = toneGenerator
    }

    /**
     * The id is passed to startTone as a ToneGenerator tone type. Any failure, such as being
     * unable to create the generator, is swallowed and no tone plays.
     */
    fun playTone(context: Context, mediaFileRawId: Int) {
        try {
            // Use the system notification volume
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)

            }
            // The generator is released 200 ms later, matching the tone length, and the field is
            // cleared so the next call creates a fresh one.
            toneGenerator!!.startTone(mediaFileRawId, 200)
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
        // Always sent as false, whatever the order holds.
        contentJSON.put("ReadyToSync", false)
        contentJSON.put("RequestDeliveryDate", order.requestDeliveryDate)
        contentJSON.put("SalesPersonCode", order.salesPersonCode)
        contentJSON.put("SellToCustomerNo", order.sellToCustomerNo)
        contentJSON.put("CanceledDocNo", order.canceledDocNo)
        contentJSON.put("StartingDegree", order.startingDegree)
        contentJSON.put("EndingDegree", order.endingDegree)
        contentJSON.put("HotSales", order.hotSales)
        contentJSON.put("CashOnDelivery", order.cashOnDelivery)

        // The JSON is sent as a text/plain body, not as application/json.
        val body: RequestBody = RequestBody.create(MediaType.parse("text/plain"), contentJSON.toString())

        apiInterface.newSalesHeader(body).enqueue(object : Callback<ReturnReasonValueModel?> {
            override fun onResponse(call: Call<ReturnReasonValueModel?>, response: Response<ReturnReasonValueModel?>) {
                if (response.isSuccessful) {
                    if (response.body()?.getReturnReasonValueList?.returnValue!!) {
                        // Lines are posted only after the header is accepted. If the server
                        // rejects the header, the order's lines are never sent.
                        postSalesLine (order, viewOrderCart)
                    } else {
                        globalVariables.continueOrderPost = false
                        globalVariables.postOrderErrorMessage = response.message()
                        // postOrderCount is shared by all orders posted in one run. The progress
                        // view is closed only when the last outstanding order finishes.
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
                // Without a cart screen, a network failure leaves continueOrderPost and the error
                // message unchanged.
                if (null != viewOrderCart) {
                    globalVariables.continueOrderPost = false
                    globalVariables.postOrderErrorMessage = t.message!!
                    Toast.makeText(viewOrderCart, t.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

}
