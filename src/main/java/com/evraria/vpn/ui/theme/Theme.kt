package com.evraria.vpn.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

val NeonGreen = Color(0xFF39FF14)
val buttonBackground = Color(0xFF1B024D)
val grayBorder = Color(0xFFCDCDCD)

private val DarkBlue = Color(0xFF0B1033)

// The screens draw white text on DarkBlue; the panels are white sheets, so surface is white with
// the panels' grey text.
private val colors = darkColorScheme(
    primary = buttonBackground,
    onPrimary = Color.White,
    background = DarkBlue,
    onBackground = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF565656),
    surfaceContainerHigh = Color.White
)

@Composable
fun SOTKAVPNTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors) {
        Surface(modifier = Modifier.fillMaxSize(), color = DarkBlue, content = content)
    }
}
