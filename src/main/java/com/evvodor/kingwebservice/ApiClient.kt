package com.evvodor.kingwebservice

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** One HTTP client, with its connection pool and threads, serves every panel URL. */
    private val client = OkHttpClient()

    /** The panel's API at baseUrl (ending in "/"), or null when no URL is set. */
    fun getApiService(baseUrl: String?): ApiService? {
        if (baseUrl.isNullOrEmpty()) return null
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
