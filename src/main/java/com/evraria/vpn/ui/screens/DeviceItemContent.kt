/*
 * Renders one row of a lazy device list. For the given index it looks up the device and builds a
 * list item in a fixed colour with connect, save-config and remove handlers bound to that device,
 * then draws a thin divider under it. The scope, repository, context and shared state holders pass
 * unchanged into the handlers.
 */
package com.evraria.vpn.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evraria.vpn.api.VpnDevice
import com.evraria.vpn.api.VpnRepository

import kotlinx.coroutines.CoroutineScope

class DeviceItemContent(
    private val items: List<VpnDevice>,
    private val onConnectClick: (String) -> Unit,
    private val scope: CoroutineScope,
    private val repository: VpnRepository,
    private val context: Context,
    private val infoMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val devices: MutableState<List<VpnDevice>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items, or this lookup throws.
        val device = items[index]
        DeviceListItem(
            device.name,
            Color(0xFF05457D),
            ConnectClick(onConnectClick, device),
            SaveConfigClick(scope, repository, device, context, infoMessage),
            RemoveDeviceClick(scope, repository, device, infoMessage, isLoading, devices)
        )
        Divider(thickness = 1.dp, color = Color(0xFFEEEEEE))
    }
}
