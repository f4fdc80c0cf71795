/*
 * Callable object that closes any open panel by setting activePanel to ActivePanel.NONE.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

private class ClosePanelAction(private val activePanel: MutableState<ActivePanel>) : () -> Unit {
    override fun invoke() {
        activePanel.value = ActivePanel.NONE
    }
}
