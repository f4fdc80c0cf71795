/*
 * Click handler that starts device removal in the given coroutine scope and returns without
 * waiting. The launched job makes the removal call, sets the info message and reloads the device
 * list.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

import com.evraria.vpn.api.VpnDevice
import com.evraria.vpn.api.VpnRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveDeviceClick(
    private val scope: CoroutineScope,
    private val repository: VpnRepository,
    private val device: VpnDevice,
    private val infoMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val devices: MutableState<List<VpnDevice>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = RemoveDeviceJob(repository, device, infoMessage, scope, isLoading, devices))
    }
}
