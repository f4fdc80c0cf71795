/*
 * Retrofit service whose methods each POST an ApiRequest to the root path; as suspend calls
 * returning a raw Response, they let callers check HTTP success before reading the body.
 */
package com.evraria.vpn.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface VpnApi {
    @POST("/")
    suspend fun generic(@Body request: ApiRequest): Response<ApiResponse<Any>>

    @POST("/")
    suspend fun addBalanceWhisPromo(@Body request: ApiRequest): Response<ApiResponse<Any>>

    @POST("/")
    suspend fun getConnect(@Body request: ApiRequest): Response<ApiResponse<Any>>

    @POST("/")
    suspend fun auth(@Body request: ApiRequest): Response<ApiResponse<Any>>

    @POST("/")
    suspend fun addUser(@Body request: ApiRequest): Response<ApiResponse<Any>>

    @POST("/")
    suspend fun execute(@Body request: ApiRequest): Response<ApiResponse<Any>>

    /**
     * Only this call types data, parsing it as a list of VpnDevice.
     */
    @POST("/")
    suspend fun vpnList(@Body request: ApiRequest): Response<ApiResponse<List<VpnDevice>>>
}
