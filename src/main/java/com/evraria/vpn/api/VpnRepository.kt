/*
 * Wraps a Retrofit client for a VPN account server. Every call builds an ApiRequest carrying an
 * action name, the device's ANDROID_ID and a daily encrypted token, sends it through VpnApi, and
 * returns or unpacks the ApiResponse. authenticate and addUser reshape the loosely typed data
 * field into AuthData and treat list-shaped data as a refusal. The higher methods chain these
 * calls, so a login is authenticate or addUser, then getConnect with the returned connect token.
 * The only state held is the API proxy built once in init.
 */
package com.evraria.vpn.api

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.evraria.vpn.utils.CryptoUtils
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VpnRepository(private val context: Context) {

    /**
     * Built once in init and shared by every request method, along with its OkHttp client.
     */
    private val api: VpnApi

    init {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only the request and response lines with status and timing, not headers
            // or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        // A JVM system property can override the default base URL, and it is read only once, when
        // the repository is constructed.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("vpn.api.url", "http://203.0.113.10"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        api = retrofit.create(VpnApi::class.java)
    }

    /**
     * Never returns null: a missing ANDROID_ID yields the fixed placeholder, which then also feeds
     * getAuthToken.
     */
    fun getDeviceId(): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
    }

    // Token is the device id joined with today's date, then encrypted
    fun getAuthToken(): String {
        val deviceId = getDeviceId()
        // Locale.US keeps the digits ASCII whatever the device locale. The date uses the default
        // time zone, so the token changes at local midnight. For example, device abc gives abc_
        // followed by the yyyy-MM-dd date before encryption.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val rawToken = "${deviceId}_${today}"
        return CryptoUtils.encrypt(rawToken)
    }

    suspend fun authenticate(): ApiResponse<AuthData>? {
        val request = ApiRequest(act = "aut", uid = getDeviceId(), token = getAuthToken())
        val response = api.auth(request)

        // HTTP failures throw instead of returning null, so callers must catch IOException. Only a
        // missing body yields null.
        if (!response.isSuccessful) {
            throw IOException("HTTP error: ${response.code()}")
        }

        val body = response.body() ?: return null

        // The server signals failure either with status false or with a JSON array in data, which
        // Gson turns into a List. Both become a failed response carrying the server message or a
        // fallback.
        if (!body.status || body.data is List<*>) {
            return ApiResponse(false, body.message ?: "Доступ запрещен", null)
        }

        if (body.data != null && body.data !is List<*>) {
            return try {
                val gson = Gson()
                // data arrives as a generic Gson value such as a map, so it is serialized again
                // and parsed into AuthData. A shape that cannot be parsed becomes a failed
                // response rather than an exception.
                val json = gson.toJson(body.data)
                val authData = gson.fromJson(json, AuthData::class.java)
                ApiResponse(body.status, body.message, authData)
            } catch (e: Exception) {
                ApiResponse(false, "Ошибка обработки данных: ${e.message}", null)
            }
        }

        // Reached only when status is true but data is null.
        return ApiResponse(false, body.message ?: "Ошибка сервера", null)
    }

    suspend fun addUser(login: String): ApiResponse<AuthData>? {
        val request = ApiRequest(act = "addUser", uid = getDeviceId(), token = getAuthToken(), login = login)
        val response = api.addUser(request)
        
        if (!response.isSuccessful) {
            throw IOException("HTTP error: ${response.code()}")
        }
        
        // Unlike authenticate, an empty body throws here rather than returning null.
        val body = response.body() ?: throw IOException("Empty response")
        
        if (!body.status || body.data is List<*>) {
             return ApiResponse(false, body.message ?: "Ошибка сервера", null)
        }
        
        if (body.data != null && body.data !is List<*>) {
             return try {
                val gson = Gson()
                val json = gson.toJson(body.data)
                val authData = gson.fromJson(json, AuthData::class.java)
                ApiResponse(body.status, body.message, authData)
            } catch (e: Exception) {
                ApiResponse(false, "Ошибка обработки данных: ${e.message}", null)
            }
        }
        
        return ApiResponse(false, body.message ?: "Ошибка сервера", null)
    }

    suspend fun getVpnList(): ApiResponse<List<VpnDevice>>? {
        val request = ApiRequest(act = "vpnList", uid = getDeviceId(), token = getAuthToken())
        // No status check: a non-2xx reply yields a null body, which is returned as null.
        return api.vpnList(request).body()
    }

    suspend fun removeWgConfig(configId: Int): ApiResponse<Any>? {
        val request = ApiRequest(act = "removeWgConfig", uid = getDeviceId(), token = getAuthToken(), configId = configId)
        return api.generic(request).body()
    }

    suspend fun addWgConfig(configName: String): ApiResponse<Any>? {
        val request = ApiRequest(act = "addWgConfig", uid = getDeviceId(), token = getAuthToken(), configName = configName)
        return api.generic(request).body()
    }

    suspend fun addBalanceWithPromo(promo: String): ApiResponse<Any>? {
        val request = ApiRequest(act = "addBalanceWhisPromo", uid = getDeviceId(), token = getAuthToken(), promo = promo)
        return api.addBalanceWhisPromo(request).body()
    }

    suspend fun setVipStatus(): ApiResponse<Any>? {
        val request = ApiRequest(act = "setVipStatus", uid = getDeviceId(), token = getAuthToken())
        return api.generic(request).body()
    }

    suspend fun getConnect(connectToken: String): String? {
        return try {
            // Sent without uid or token, so the connect token alone identifies the request.
            val request = ApiRequest(act = "getConnect", connectToken = connectToken)
            val response = api.getConnect(request)
            val body = response.body()
            if (
                body != null && 
                body.status && 
                body.data != null && 
                body.data !is List<*>
            ) {
                val gson = Gson()
                val json = gson.toJson(body.data)
                val connectData = gson.fromJson(json, ConnectData::class.java)
                // The conf field holds an encrypted config, and its decrypted text is the return
                // value.
                CryptoUtils.decrypt(connectData.conf)
            } else {
                null
            }
        } catch (e: Exception) {
            // Logs and then rethrows, so callers still see the exception.
            Log.e("VpnRepository", "Error in getConnect: ${e.message}")
            throw e
        }
    }

    // A known device keeps its account; otherwise the login is registered. Null on a refusal or an error.
    suspend fun getOrRegisterAuthData(login: String): AuthData? {
        return try {
            // takeIf drops a response whose status is false, so a refused or data-less
            // authenticate falls through to addUser. An IOException from authenticate skips
            // addUser and lands in the catch.
            authenticate()?.takeIf { it.status }?.data ?: addUser(login)?.takeIf { it.status }?.data
        } catch (e: Exception) {
            Log.e("VpnRepository", "Error in getOrRegisterAuthData: ${e.message}")
            null
        }
    }

    // The account's config must come from the server before the AuthData is handed on.
    suspend fun fetchVpnConfig(authData: AuthData): AuthData? {
        return try {
            // The decrypted config is discarded. Only whether it is non-null decides if authData
            // is returned, and any exception from getConnect becomes null.
            getConnect(authData.connectToken)?.let { authData }
        } catch (e: Exception) {
            null
        }
    }

    // Returns the balance as the server reports it after the promo code; a refusal throws its message.
    suspend fun activatePromoCode(promo: String): Int {
        val response = addBalanceWithPromo(promo)
        // A null response, caused by a missing body, also counts as a refusal.
        if (response?.status != true) {
            throw IOException(response?.message ?: "Ошибка активации промокода")
        }
        // Authenticates again to read the updated balance. A null response or null data throws.
        return authenticate()?.data?.balance ?: throw IOException("Ошибка обновления баланса")
    }

    // The server has no router operation: a config whose name contains "Роутер" is listed as a router.
    suspend fun createRouterConfig(): ApiResponse<Any>? = addWgConfig("Роутер")

}
