/*
 * Minimal Tunnel that reports a fixed name and forwards every state change to a callback.
 */
package com.evraria.vpn

import com.wireguard.android.backend.Tunnel

class SimpleTunnel(
    private val tunnelName: String,
    private val onStateChanged: (Tunnel.State) -> Unit = {}
) : Tunnel {
    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }
}
