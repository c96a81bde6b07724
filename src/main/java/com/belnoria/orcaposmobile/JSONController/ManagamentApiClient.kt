/*
 * Lazily builds and caches one Retrofit instance for the management service at a fixed base
 * address. Unlike ApiClient, it sets no custom OkHttp client, so OkHttp's default timeouts apply.
 */
package com.belnoria.orcaposmobile.JSONController

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ManagamentApiClient {
    private var retrofit: Retrofit? = null
    val BASE_URL = "https://api.example/Service1.svc/"

    val client: Retrofit?
        get() {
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
