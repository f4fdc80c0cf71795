/*
 * Dismiss handler that only hides the delete confirmation by setting its flag to false.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
