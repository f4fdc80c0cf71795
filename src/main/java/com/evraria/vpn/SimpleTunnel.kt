package com.evraria.vpn

import com.wireguard.android.backend.Tunnel

/**
 * WireGuard backend Tunnel whose state changes go to a callback; by default they are ignored.
 */
class SimpleTunnel(
    override val name: String,
    private val onStateChanged: (Tunnel.State) -> Unit = {}
) : Tunnel {
    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }
}
