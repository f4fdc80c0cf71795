/*
 * Callback taking a token: it first closes any open panel, then navigates to a route built from
 * that token.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

class ConnectTokenAction(
    private val navController: NavController,
    private val activePanel: MutableState<ActivePanel>
) : Function1<String, Unit> {
    override fun invoke(connectToken: String) {
        activePanel.value = ActivePanel.NONE
        // The route is the token appended to "screen5/", e.g. token abc gives screen5/abc.
        navController.navigate("screen5/" + connectToken)
    }
}
