/*
 * Single-field payload type carrying a conf string from the server.
 */
package com.evraria.vpn.api

data class ConnectData(
    val conf: String
)
