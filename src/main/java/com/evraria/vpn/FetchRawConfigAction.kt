/*
 * Fetches a config string for the token, turning any exception into null.
 */
package com.evraria.vpn

internal suspend fun fetchRawConfig(activity: MainActivity, tokenToUse: String): String? {
    return try {
        activity.repository.getConnect(tokenToUse)
    } catch (e: Exception) {
        null
    }
}
