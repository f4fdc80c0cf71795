/*
 * Click handler that launches the config download-and-save job for one device in the given scope
 * and returns at once. Results appear only through infoMessage.
 */
package com.evraria.vpn.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evraria.vpn.api.VpnDevice
import com.evraria.vpn.api.VpnRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveConfigClick(
    private val scope: CoroutineScope,
    private val repository: VpnRepository,
    private val device: VpnDevice,
    private val context: Context,
    private val infoMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = SaveConfigJob(repository, device, context, infoMessage))
    }
}
