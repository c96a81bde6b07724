/*
 * Declares management service calls that list companies, activation codes and devices. It also
 * posts a new device and an activation-code update.
 */
package com.belnoria.orcaposmobile.JSONController

import com.belnoria.orcaposmobile.Models.ActivationCodeModel
import com.belnoria.orcaposmobile.Models.CompanyModel
import com.belnoria.orcaposmobile.Models.DeviceModel
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ManagamentApiInterface {
    @GET("getCompanies")
    fun getCompanyList() : Call<CompanyModel>

    @GET("getActivationCodes")
    fun getActivationCodeList() : Call<ActivationCodeModel>

    @GET("getDevices")
    fun getDeviceList() : Call<DeviceModel>

    /**
     * Returns the raw ResponseBody, which the caller must read and close; no model conversion is
     * applied.
     */
    @POST("newAndroidDevice")
    fun postNewDevice(@Body JSONData: RequestBody): Call<ResponseBody>

    @POST("updateActivationCode")
    fun updateActivationCode(@Body JSONData: RequestBody): Call<ResponseBody>
}
