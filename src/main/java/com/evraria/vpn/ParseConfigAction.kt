/*
 * Parses WireGuard config text into a Config through a UTF-8 byte stream.
 */
package com.evraria.vpn

import com.wireguard.config.Config

internal suspend fun parseConfig(cleanConfig: String): Config {
    return Config.parse(cleanConfig.byteInputStream())
}
