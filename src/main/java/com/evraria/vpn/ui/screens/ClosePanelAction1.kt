/*
 * Callback that closes the currently open panel by writing ActivePanel.NONE into the shared state.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

class ClosePanelAction1(private val activePanel: MutableState<ActivePanel>) : Function0<Unit> {
    override fun invoke() {
        activePanel.value = ActivePanel.NONE
    }
}
