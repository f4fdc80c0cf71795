/*
 * Click handler that passes the captured device's connect token to the supplied connect callback.
 */
package com.evraria.vpn.ui.screens

import com.evraria.vpn.api.VpnDevice

internal class ConnectClick(
    private val onConnectClick: (String) -> Unit,
    private val device: VpnDevice,
) : () -> Unit {
    override fun invoke() {
        onConnectClick(device.connectToken)
    }
}
