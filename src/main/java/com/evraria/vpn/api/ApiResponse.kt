/*
 * Generic reply envelope holding a status flag, a message text and a nullable typed data payload.
 */
package com.evraria.vpn.api

data class ApiResponse<T>(
    val status: Boolean,
    val message: String,
    val data: T?
)
