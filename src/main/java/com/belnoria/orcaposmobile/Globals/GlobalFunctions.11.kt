package com.belnoria.orcaposmobile.Globals

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.JSONController.ApiClient
import com.belnoria.orcaposmobile.JSONController.ApiInterface
import com.belnoria.orcaposmobile.Models.DeleteTransferLinesReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewSalesLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewTransferLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NoSeries
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.TransferLineModel
import com.belnoria.orcaposmobile.Models.UpdateTransferLinesReturnReasonValueModel
import com.belnoria.orcaposmobile.SalesActivities.SalesOrderCartActivity
import com.belnoria.orcaposmobile.SalesActivities.TransferActivity
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalFunctions {
    private val globalVariables = GlobalVariables.Variables
    private var dbHelper = DBHelper.DatabaseConn

    /**
     * Posts every line of one order. postOrderCount is shared across the orders being posted, and
     * finishOrderPostProgress runs only when a callback brings it to zero.
     */
    fun postSalesLine(header: SalesHeaderModel.SalesHeader, viewOrderCart: SalesOrderCartActivity?) {
        val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)

        val orderLines = globalVariables.salesLineDatabaseController.getOrderLines(dbHelper.database, header.documentNo!!)
        var orderLineCounter = 0

        // An order with no lines counts as done at once, or the count would never reach zero.
        if(orderLines.isEmpty()) {
            globalVariables.postOrderCount--
            if(globalVariables.postOrderCount == 0) {
                finishOrderPostProgress(viewOrderCart)
            }}

        else {
            // Each line is a separate request. Responses can arrive in any order, so progress is
            // counted rather than tied to position.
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
                lineData.put("OrderDate", header.orderDate)
                lineData.put("Quantity", orderLine.quantity)
                lineData.put("ReturnReasonCode", orderLine.returnReasonCode)
                lineData.put("SalesPersonCode", orderLine.salesPersonCode)
                lineData.put("TimeStamp", orderLine.timeStamp)

                // The JSON is sent as a plain-text body, not as a JSON media type.
                val requestBody = RequestBody.create(MediaType.parse("text/plain"), lineData.toString())

                apiInterface.newSalesLine(requestBody).enqueue(object : Callback<NewSalesLineReturnReasonValueModel> {
                    override fun onResponse(call: Call<NewSalesLineReturnReasonValueModel>, response: Response<NewSalesLineReturnReasonValueModel>) {
                        if(response.isSuccessful) {
                            // The !! throws if the body or its return value is missing.
                            if(response.body()?.getReturnReasonValueList?.returnValue!!) {
                                orderLineCounter++

                                if(orderLineCounter == orderLines.size) {
                                    globalVariables.postOrderCount--
                                    if(globalVariables.postOrderCount == 0) {
                                        finishOrderPostProgress(viewOrderCart)
                                    }}}
                            else {
                                // Any rejected line clears continueOrderPost and keeps the server
                                // message for the caller.
                                globalVariables.continueOrderPost = false
                                globalVariables.postOrderErrorMessage = response.message()
                                globalVariables.postOrderCount--
                                if(globalVariables.postOrderCount == 0) {
                                    finishOrderPostProgress(viewOrderCart)
                                }}}
                        else {
                            globalVariables.continueOrderPost = false
                            globalVariables.postOrderErrorMessage = response.message()
                            globalVariables.postOrderCount--
                            if(globalVariables.postOrderCount == 0) {
                                finishOrderPostProgress(viewOrderCart)
                            }}}
                    override fun onFailure(call: Call<NewSalesLineReturnReasonValueModel>, t: Throwable) {
                        globalVariables.continueOrderPost = false
                        globalVariables.postOrderErrorMessage = t.message!!
                        globalVariables.postOrderCount--
                        if(globalVariables.postOrderCount == 0) {
                            finishOrderPostProgress(viewOrderCart)
                        }}})}}}

    /**
     * Picks the next transfer document number, then posts each line under that number.
     */
    @Throws(JSONException::class)
    fun postTransferLines(lines: ArrayList<TransferLineModel.TransferLine?>, viewTransferActivity: TransferActivity?) {
        val documentNo: String
        // The series in the database is left unchanged here. It is written only after every line
        // succeeds, so a failed post reuses the same number next time.
        val noSeries = globalVariables.noSeriesDatabaseController.getTransferData(dbHelper.database)
        val updateNoSeries= NoSeries()
        // With no transfer series yet, one is created from the payment series by turning every 'P'
        // in its code into 'T'. It is seeded at 10000. For example, a payment code "SP" gives
        // "ST", and the first document is "ST10001".
        if(noSeries.noSeriesCode == null) {
            val paymentsNoSeries = globalVariables.noSeriesDatabaseController.getPaymentNoSeries(dbHelper.database)
            val newNoSeries: ArrayList<NoSeries> = ArrayList()
            val model = NoSeries()
            model.noSeriesCode = paymentsNoSeries.noSeriesCode?.replace('P','T')
            model.lastUsedNo = 10000
            model.type = "Transfer"
            newNoSeries.add(model)
            globalVariables.noSeriesDatabaseController.insertNoSeries(newNoSeries, dbHelper.database)
            val noSeries2 = globalVariables.noSeriesDatabaseController.getTransferData(dbHelper.database)
            updateNoSeries.noSeriesCode = noSeries2.noSeriesCode
            updateNoSeries.lastUsedNo = noSeries2.lastUsedNo!! + 1
            updateNoSeries.type = noSeries2.type
            // The document number is the series code followed by lastUsedNo + 1.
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
                                globalVariables.noSeriesDatabaseController.updateLastUsedNo(updateNoSeries, dbHelper.database)
                                updateTransferLinesFunctions(documentNo, viewTransferActivity)
                            }}
                        else {
                            // A rejected line removes every line already posted under this
                            // document number.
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
     * Asks the server to delete all lines of a document. The result is ignored either way.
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
     * Marks the posted lines of a document as ready to sync. If that fails, the lines are deleted
     * so no half-posted transfer remains.
     */
    fun updateTransferLinesFunctions(docNo: String?, viewTransferActivity: TransferActivity?) {
        val apiInterface = ApiClient.client!!.create(ApiInterface::class.java)
        apiInterface.updateReadyToSyncInLines(docNo!!).enqueue(object : Callback<UpdateTransferLinesReturnReasonValueModel> {
            override fun onResponse(call: Call<UpdateTransferLinesReturnReasonValueModel>?, response: Response<UpdateTransferLinesReturnReasonValueModel>?) {
                // The !! throws if Retrofit hands over a null response.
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

}
