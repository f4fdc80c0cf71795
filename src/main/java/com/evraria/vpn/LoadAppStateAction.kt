/*
 * Runs the startup login and turns the result into UI state. A successful response fills the
 * activity and opens the main screen, any other response opens registration, and an exception
 * shows a toast and sets shouldFinish.
 */
package com.evraria.vpn

import androidx.compose.runtime.MutableState
import com.evraria.vpn.api.AuthData

internal suspend fun loadAppState(
    activity: MainActivity,
    updateUrl: MutableState<String>,
    showUpdateDialog: MutableState<Boolean>,
    startDestination: MutableState<String>,
    shouldFinish: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    try {
        val response = activity.repository.authenticate()
        val data = response?.data
        if (response?.status == true && data != null) {
            activity.applyAuthData(data)
            startDestination.value = "screen2"
            // A missing versionCode counts as 0. For example, server 12 against local 11 shows the
            // dialog.
            if ((data.versionCode ?: 0) > BuildConfig.VERSION_CODE) {
                updateUrl.value = data.downloadUrl ?: ""
                showUpdateDialog.value = true
            }
        } else {
            // An unknown device registers first.
            startDestination.value = "screen1"
        }
    } catch (e: Exception) {
        showNoNetworkToast(activity)
        shouldFinish.value = true
    } finally {
        // Runs on every path, so loading ends even after an exception.
        isLoading.value = false
    }
}

internal fun MainActivity.applyAuthData(data: AuthData) {
    balance = data.balance
    isVip = data.isVip ?: 0
    connectToken = data.connectToken
    promoCode = data.promoCode ?: ""
}
