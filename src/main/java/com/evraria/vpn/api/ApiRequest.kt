package com.evraria.vpn.api

/**
 * Every VpnApi call posts this same shape, so act decides which operation the server runs;
 * unused fields stay null.
 */
data class ApiRequest(
    val act: String,
    val uid: String? = null,
    val token: String? = null,
    val login: String? = null,
    val configId: Int? = null,
    val configName: String? = null,
    val connectToken: String? = null,
    val promo: String? = null
)
