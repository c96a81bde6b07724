/*
 * Lazily builds one Retrofit instance for the company service and caches it for every later call.
 * The base address comes from the local database when this object is first touched. Requests go
 * through an OkHttp client with 120-second connect, read and write limits. Callers get `client`
 * and create ApiInterface from it.
 */
package com.belnoria.orcaposmobile.JSONController

import com.belnoria.orcaposmobile.DatabaseController.DBHelper
import com.belnoria.orcaposmobile.Globals.GlobalVariables
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {
    private var retrofit: Retrofit? = null
    val globalVariables = GlobalVariables.Variables
    var dbHelper = DBHelper.DatabaseConn
    /**
     * Read once, when the object is initialized, so a service URL changed in the database later is
     * not seen by an already built client. Retrofit rejects a base URL that has a path not ending
     * in a slash.
     */
    val BASE_URL = globalVariables.companyDatabaseController.companyServiceUrl(dbHelper.database)

    val client: Retrofit?
        get() {
            // Only the first access builds the client; later accesses return the same cached
            // instance.
            if (retrofit == null) {
                val okHttpClient = OkHttpClient
                    .Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build()
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())//String olarak icerigi aktarma icinde lazimdir eklenmesi
                    .client(okHttpClient)/***Timeout p değiştirmek için**/
                    .build()
            }
            return retrofit
        }

}
