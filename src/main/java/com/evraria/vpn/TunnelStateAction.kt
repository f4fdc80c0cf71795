/*
 * Stores 1 when the tunnel is UP and 0 for any other state. Only DOWN clears the switch and the
 * traffic counters.
 */
package com.evraria.vpn

import com.wireguard.android.backend.Tunnel

internal fun MainActivity.tunnelStateChanged(state: Tunnel.State) {
    // pollStats takes the stored flag as the truth and syncs the switch from it.
    getVpnPrefs().edit().putInt("btn_status", if (state == Tunnel.State.UP) 1 else 0).apply()
    if (state == Tunnel.State.DOWN) {
        stopVpnUi()
    }
}

internal fun MainActivity.stopVpnUi() {
    isVpnEnabled = false
    rxBytes = 0L
    txBytes = 0L
}
