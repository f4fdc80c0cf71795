package com.evraria.vpn.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.ui.components.PanelHeader
import com.evraria.vpn.ui.components.PrimaryButton
import com.evraria.vpn.ui.theme.buttonBackground
import kotlinx.coroutines.launch

/**
 * VIP panel. The button asks the server to set VIP status, toasts its answer and closes the panel
 * on success.
 */
@Composable
fun VipPanel(repository: VpnRepository, onBack: () -> Unit) {
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val textColor = Color(0xFF565656)

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp)) {
        PanelHeader("VIP статус", textColor, onBack)

        Spacer(modifier = Modifier.height(16.dp))

        Text(text = "450 руб./мес", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(text = "До 10 устройств", color = Color(0xFF8E8E8E), fontSize = 14.sp)

        Spacer(modifier = Modifier.height(24.dp))

        if (isLoading) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = buttonBackground)
            }
        } else {
            PrimaryButton(
                text = "Подключить VIP",
                onClick = {
                    isLoading = true
                    scope.launch {
                        try {
                            val response = repository.setVipStatus()
                            Toast.makeText(context, response?.message ?: "Ошибка сервера", Toast.LENGTH_SHORT).show()
                            if (response?.status == true) onBack()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Ошибка сети: ${e.message}", Toast.LENGTH_SHORT).show()
                        } finally {
                            isLoading = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}
