/*
 * Confirm handler for a delete dialog that hides the dialog first, then runs the delete callback.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteConfirmClick(
    private val onDelete: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        onDelete()
    }
}
