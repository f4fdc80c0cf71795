/*
 * Brings the tunnel up with the given config, then stores btn_status 1, which the stats poller
 * reads as enabled.
 */
package com.evraria.vpn

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

internal suspend fun tunnelUp(activity: MainActivity, config: Config) {
    activity.backend?.setState(activity.tunnel, Tunnel.State.UP, config)
    android.util.Log.d(activity.TAG, "DIAGNOSTIC: VPN START - Setting btn_status to 1")
    activity.getVpnPrefs().edit().putInt("btn_status", 1).apply()
}
