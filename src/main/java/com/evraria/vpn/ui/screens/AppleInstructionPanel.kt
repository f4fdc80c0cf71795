/*
 * Draws a fixed three-step guide under a header whose close control calls onBack. The caller
 * decides what back means: MainScreen clears its panel selection, while the navigation route pops
 * the destination.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evraria.vpn.ui.components.PanelHeader

/**
 * Setup steps for Apple devices. Has its own white background, since it is shown both in the
 * bottom sheet and as a navigation destination.
 */
@Composable
fun AppleInstructionPanel(onBack: () -> Unit) {
    // One grey tone shared by the title and the steps.
    val textColor = Color(0xFF565656)
    val steps = listOf(
        "Установите приложение WireGuard из App Store",
        "Создайте конфиг в разделе «Мои устройства»",
        "Импортируйте файл конфигурации в приложение"
    )

    // background comes before padding, so the white also fills the padded area around the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 24.dp, vertical = 10.dp)
    ) {
        PanelHeader("Инструкция для Apple", textColor, onBack)

        Spacer(modifier = Modifier.height(16.dp))

        // Numbering starts at one from the zero-based index, so the first step renders as "1. "
        // followed by its text.
        steps.forEachIndexed { index, step ->
            Text(
                text = "${index + 1}. $step",
                color = textColor,
                fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}
