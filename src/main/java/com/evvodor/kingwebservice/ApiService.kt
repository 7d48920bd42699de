/*
 * Declares the panel's HTTP API for Retrofit. Login, PIN expiry and logout post form fields and
 * return ApiCallback, the file list is a GET, and profiles download as raw bodies.
 */
package com.evvodor.kingwebservice

import com.evvodor.kingwebservice.response.ApiCallback
import com.evvodor.kingwebservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @FormUrlEncoded
    @POST("api/login")
    fun loginUser(@FieldMap fields: HashMap<String, String>): Call<ApiCallback>

    @FormUrlEncoded
    @POST("api/pin-expiry")
    fun checkPinExpiry(@Field("pin") pin: String): Call<ApiCallback>

    @FormUrlEncoded
    @POST("api/logout")
    fun logoutUser(@Field("pin") pin: String): Call<ApiCallback>

    /**
     * The same list endpoint appears twice: as a Call for callback use and as an Observable for
     * RxJava chains.
     */
    @GET("api/files")
    fun getFiles(): Call<OVPNFilesResponse>

    @GET("api/files")
    fun getOVPNFiles(): Observable<OVPNFilesResponse>

    @GET("profiles/{profileName}")
    fun downloadProfile(@Path("profileName") profileName: String): Single<ResponseBody>
}
