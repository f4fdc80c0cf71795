/*
 * Callback that dismisses the balance alert by setting its shared flag to false.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

class HideBalanceAlertAction(private val showBalanceAlert: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showBalanceAlert.value = false
    }
}
