/*
 * Lazily builds and caches one Retrofit instance for a second service, whose URL is stored in the
 * company record. That record is read from the local database once, when this object is first
 * used.
 */
package com.belnoria.orcaposmobile.JSONController

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object OrcaApiClient {
    private var retrofit: Retrofit? = null
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Read only at object initialization, so later edits to the stored company row do not change
     * this client's address.
     */
    val company = globalVariables.companyDatabaseController.readData(dbHelper.database)
    val BASE_URL = company.orcaapiurl
    val client: Retrofit?
        get() {
            // Sets no custom OkHttp client, so default timeouts apply here too, unlike the
            // 120-second limits in ApiClient.
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())//String olarak icerigi aktarma icinde lazimdir eklenmesi
                    .build()
            }
            return retrofit
        }
}
