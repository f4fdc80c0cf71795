package com.evraria.vpn.api

/**
 * Every VpnApi call posts this same shape, so method decides which operation the server runs;
 * unused fields stay null.
 */
data class ApiRequest(
    val method: String,
    val deviceId: String? = null,
    val autToken: String? = null,
    val login: String? = null,
    val configId: Int? = null,
    val configName: String? = null,
    val connectToken: String? = null,
    val promo: String? = null
)
