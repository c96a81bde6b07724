/*
 * Declares one lastsales GET returning LastSalesModel; its single string is sent as a URL-encoded
 * query parameter.
 */
package com.belnoria.orcaposmobile.JSONController

import com.belnoria.orcaposmobile.Models.LastSalesModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface OrcaApiInterface {
    @GET("lastsales")
    fun getLastSales(@Query("SalesPersonAndHowManyMonthsAgo") SalesPersonAndHowManyMonthsAgo: String): Call<LastSalesModel>
}
