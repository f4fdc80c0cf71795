/*
 * Payload requiring balance and connectToken; the other four fields default to null.
 */
package com.evraria.vpn.api

data class AuthData(
    val balance: Int,
    val connectToken: String,
    val promoCode: String? = null,
    val isVip: Int? = null,
    val versionCode: Int? = null,
    val downloadUrl: String? = null
)
