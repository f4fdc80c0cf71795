/*
 * One device entry, where the JSON key configName fills the name property.
 */
package com.evraria.vpn.api

import com.google.gson.annotations.SerializedName

data class VpnDevice(
    val id: Int,
    @SerializedName("configName")
    val name: String,
    val connectToken: String
)
