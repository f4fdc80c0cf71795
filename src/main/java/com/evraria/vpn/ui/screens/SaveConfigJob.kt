/*
 * Coroutine body that fetches a device's config by its connect token, cleans it and saves it as a
 * file named after the device. It reports success or failure in infoMessage.
 */
package com.evraria.vpn.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evraria.vpn.api.VpnDevice
import com.evraria.vpn.api.VpnRepository

import kotlinx.coroutines.CoroutineScope

internal class SaveConfigJob(
    private val repository: VpnRepository,
    private val device: VpnDevice,
    private val context: Context,
    private val infoMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            val response = repository.getConnect(device.connectToken)
            if (response != null) {
                // Drop NUL characters and blank lines from the downloaded config
                val cleanConfig = response.lines().map { it.trim().replace("\u0000", "") }.filter { it.isNotEmpty() }.joinToString("\n")
                // The device name goes into the file name as is, so a device named Phone gives
                // Phone.conf.
                context.saveConfigFile("${device.name}.conf", cleanConfig)
                infoMessage.value = "Конфиг сохранен в Загрузки"
            } else {
                infoMessage.value = "Ошибка получения конфига"
            }
        } catch (e: Exception) {
            infoMessage.value = "Ошибка: ${e.message}"
        }
    }
}
