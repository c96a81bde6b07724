/*
 * Declares the company service endpoints as Retrofit calls, each resolved against the base URL of
 * the client that creates it. Read operations fetch whole lists; some take a salesperson code and
 * some take no argument. Deletions and the ready-to-sync line update are GET requests keyed by a
 * document or payment number. New records, the ready-to-sync update and password changes are POSTs
 * carrying a caller-built body. Each method returns a Call that does nothing until the caller
 * executes or enqueues it.
 */
package com.belnoria.orcaposmobile.JSONController

import com.belnoria.orcaposmobile.Models.BalanceHistoryModel
import com.belnoria.orcaposmobile.Models.BarcodeModel
import com.belnoria.orcaposmobile.Models.CategoryModel
import com.belnoria.orcaposmobile.Models.CompanyInformationModel
import com.belnoria.orcaposmobile.Models.CustomerModel
import com.belnoria.orcaposmobile.Models.DeletePaymentReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.DeleteSalesHeaderReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.DeleteSalesLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.DeleteTransferLinesReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.ItemModel
import com.belnoria.orcaposmobile.Models.ItemUnitModel
import com.belnoria.orcaposmobile.Models.LastSalesModel
import com.belnoria.orcaposmobile.Models.NewPaymentReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewSalesLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.NewTransferLineReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.ReturnReasonModel
import com.belnoria.orcaposmobile.Models.ReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.SalesHeaderModel
import com.belnoria.orcaposmobile.Models.SalesLineDiscountModel
import com.belnoria.orcaposmobile.Models.SalesLineModel
import com.belnoria.orcaposmobile.Models.SalesPriceModel
import com.belnoria.orcaposmobile.Models.StockModel
import com.belnoria.orcaposmobile.Models.UpdateReadyToSyncReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.UpdateTransferLinesReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.UpdateUserPasswordReturnReasonValueModel
import com.belnoria.orcaposmobile.Models.UserModel
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface ApiInterface {
    /**
     * Retrofit URL-encodes the salesperson code and puts it in place of the braces, so one request
     * returns only that salesperson's rows.
     */
    @GET("getBalanceHistoryList/{SalesPersonCode}")
    fun getBalanceHistoryList(@Path("SalesPersonCode") SalesPersonCode: String): Call<BalanceHistoryModel>

    @GET("getBarcodeList")
    fun getBarcodeList(): Call<BarcodeModel>

    /**
     * These list calls take no argument, so each returns the full table the service exposes.
     */
    @GET("getItemList")
    fun getItemList(): Call<ItemModel>

    @GET("getCategoryList")
    fun getCategoryList(): Call<CategoryModel>

    @GET("getCompanyInformationList")
    fun getCompanyInformationList(): Call<CompanyInformationModel>

    @GET("getCustomerList/{SalesPersonCode}")
    fun getCustomerList(@Path("SalesPersonCode") SalesPersonCode: String): Call<CustomerModel>

    @GET("getItemUnitList")
    fun getItemUnitList(): Call<ItemUnitModel>

    @GET("getLastSalesList/{SalesPersonCode}")
    fun getLastSalesList(@Path("SalesPersonCode") SalesPersonCode: String): Call<LastSalesModel>

    @GET("getUserList")
    fun getUsers(): Call<UserModel>

    @GET("getSalesHeaderList/{SalesPersonCode}")
    fun getSalesHeaderList(@Path("SalesPersonCode") SalesPersonCode: String): Call<SalesHeaderModel>

    @GET("getSalesLineDiscountList")
    fun getSalesLineDiscountList(): Call<SalesLineDiscountModel>

    @GET("getSalesLineList/{SalesPersonCode}")
    fun getSalesLineList(@Path("SalesPersonCode") SalesPersonCode: String): Call<SalesLineModel>

    @GET("getSalesPriceList")
    fun getSalesPriceList(): Call<SalesPriceModel>

    @GET("getStockList")
    fun getStockList(): Call<StockModel>

    /**
     * No relative path is set; the given URL is used as is, or resolved against the base URL if
     * relative, and the raw body is returned for the caller to read as image bytes.
     */
    @GET
    fun getImage(@Url url: String): Call<ResponseBody>

    /**
     * Although it deletes, this is a GET, so the document number travels in the path and the
     * outcome arrives in the returned model.
     */
    @GET("deleteOrderSalesLines/{DocumentNo}")
    fun deleteOrderSalesLines(@Path("DocumentNo") DocumentNo: String): Call<DeleteSalesLineReturnReasonValueModel>

    @GET("deleteSalesHeader/{DocumentNo}")
    fun deleteSalesHeader(@Path("DocumentNo") DocumentNo: String):
            Call<DeleteSalesHeaderReturnReasonValueModel>

    @GET("deletePayment/{PaymentNo}")
    fun deletePayment(@Path("PaymentNo") PaymentNo: String):
            Call<DeletePaymentReturnReasonValueModel>

    @GET("getReturnReasonList")
    fun getReturnReasonList(): Call<ReturnReasonModel>

    /**
     * Marks the lines of one document as ready to sync through a GET. The whole-record version
     * below is a POST with a body.
     */
    @GET("updateReadyToSyncInLines/{DocumentNo}")
    fun updateReadyToSyncInLines(@Path("DocumentNo") DocumentNo: String): Call<UpdateTransferLinesReturnReasonValueModel>

    @GET("deleteTransferLines/{DocumentNo}")
    fun deleteTransferLines(@Path("DocumentNo") DocumentNo: String): Call<DeleteTransferLinesReturnReasonValueModel>

    /**
     * The RequestBody is sent unchanged without a converter, so the caller must set its media type
     * and serialize the JSON itself.
     */
    @POST("updateReadyToSync")
    fun updateReadyToSync(@Body JSONData: RequestBody): Call<UpdateReadyToSyncReturnReasonValueModel>

    @POST("newSalesHeader")
    fun newSalesHeader(@Body JSONData: RequestBody): Call<ReturnReasonValueModel>

    @POST("newSalesLine")
    fun newSalesLine(@Body JSONData: RequestBody): Call<NewSalesLineReturnReasonValueModel>

    @POST("newTransferLine")
    fun newTransferLine(@Body JSONData: RequestBody): Call<NewTransferLineReturnReasonValueModel>

    @POST("newPayment")
    fun newPayment(@Body JSONData: RequestBody): Call<NewPaymentReturnReasonValueModel>

    @POST("updateUserPassword")
    fun updateUserPassword(@Body JSONData: RequestBody): Call<UpdateUserPasswordReturnReasonValueModel>

}
