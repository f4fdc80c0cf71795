/*
 * Coroutine body that asks the repository to remove a device's config and reports the outcome
 * through infoMessage.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

import com.evraria.vpn.api.VpnDevice
import com.evraria.vpn.api.VpnRepository

import kotlinx.coroutines.CoroutineScope

internal class RemoveDeviceJob(
    private val repository: VpnRepository,
    private val device: VpnDevice,
    private val infoMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val devices: MutableState<List<VpnDevice>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            val res = repository.removeWgConfig(device.id)
            // A null response counts as failure, the same as a status of false.
            if (res?.status == true) {
                infoMessage.value = res.message
                // On success the list is reloaded with the constructor's scope, not the
                // coroutineScope parameter.
                loadDevices(scope, isLoading, repository, devices, infoMessage)
            } else {
                // Uses the server message if there is one, else a fixed fallback.
                infoMessage.value = res?.message ?: "Ошибка удаления"
            }
        } catch (error: Exception) {
            // Exceptions from the removal call or from loadDevices are both shown here with their
            // message.
            infoMessage.value = "Ошибка сети: ${error.message}"
        }
    }
}
