/*
 * Registers a new user under the login in loginValue and reports the result by Toast. On success,
 * the server's message (or a default) is shown and passed with the returned AuthData to
 * onLoginSuccess. On failure, known server phrases are replaced with friendlier text.
 */
package com.evraria.vpn.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.evraria.vpn.api.AuthData
import com.evraria.vpn.api.VpnRepository

private suspend fun addUserAndNotify(
    repository: VpnRepository,
    context: Context,
    onLoginSuccess: (AuthData, String) -> Unit,
    loginValue: MutableState<String>,
    isRegistering: MutableState<Boolean>
) {
    try {
        val response = repository.addUser(loginValue.value)
        Log.d("RegistrationScreen", "addUser response: status=${response?.status}, message=${response?.message}")
        // Success needs both a true status and non-null data. A null response fails both checks
        // and falls through to the generic server error.
        if (response?.status == true && response.data != null) {
            val message = response.message ?: "Аккаунт успешно создан!"
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            onLoginSuccess(response.data, message) // Передаём message в onLoginSuccess
        } else {
            val errorMessage = response?.message ?: "Ошибка сервера"
            // Two known server phrases are matched by substring and swapped for friendlier text.
            // Any other message is shown as received.
            val customMessage = when {
                errorMessage.contains("Такой логин уже есть в базе") -> "Такой логин уже существует, придумайте другой!"
                errorMessage.contains("Такое устройство уже есть в системе") -> "Это устройство уже зарегистрировано!"
                else -> errorMessage
            }
            Toast.makeText(context, customMessage, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Log.e("RegistrationScreen", "addUser exception: ${e.message}")
        Toast.makeText(context, "Ошибка сети: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs in finally, so the flag is reset after success, rejection or any caught
        // exception.
        isRegistering.value = false
    }
}
