/*
 * Shared building blocks for the screens: an SVG icon loader, plus a top bar, panel header, list
 * row, text field and two button styles. Every vector icon here goes through SvgIcon. None of
 * these components hold state of their own; values and click handlers all come from the caller.
 */
package com.evraria.vpn.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.evraria.vpn.R
import com.evraria.vpn.ui.theme.NeonGreen
import com.evraria.vpn.ui.theme.buttonBackground
import com.evraria.vpn.ui.theme.grayBorder

// The raw resources are SVGs, which Coil renders only with SvgDecoder attached.
@Composable
internal fun SvgIcon(res: Int, description: String?, modifier: Modifier = Modifier) {
    // A new ImageRequest is built on each recomposition with the raw resource id as its data. The
    // description goes to accessibility, and null marks the image as decorative.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(res)
            .decoderFactory(SvgDecoder.Factory())
            .build(),
        contentDescription = description,
        modifier = modifier
    )
}

/**
 * The app title and the VIP, video and support controls. status == 1 marks an active VIP.
 */
@Composable
fun TopBar(
    status: Int = 0,
    onStatusClick: () -> Unit = {},
    onVideoClick: () -> Unit = {},
    onSupportClick: () -> Unit = {}
) {
    // SpaceBetween pins the title to the left edge and the control group to the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "Evraria VPN", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.clickable(onClick = onStatusClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Any status other than 1, including the default 0, hides the label. The VIP icon
                // is always drawn and always clickable.
                if (status == 1) {
                    Text(text = "VIP", color = NeonGreen, fontSize = 12.sp, modifier = Modifier.padding(end = 4.dp))
                }
                SvgIcon(R.raw.button_vip, "VIP", Modifier.size(28.dp))
            }
            // The semantics description gives accessibility services a fixed name for this label.
            // The tap area covers only the text's own bounds.
            Text(
                text = "Видео",
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier
                    .semantics { contentDescription = "Video" }
                    .clickable(onClick = onVideoClick)
            )
            // size comes before clickable, so the tap area is exactly the 28.dp icon.
            SvgIcon(R.raw.button_support, "Support", Modifier.size(28.dp).clickable(onClick = onSupportClick))
        }
    }
}

/** A panel's title with its close control. */
@Composable
fun PanelHeader(title: String, color: Color, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // IconButton supplies the touch target and ripple around the small close icon. Tapping it
        // only calls onBack.
        IconButton(onClick = onBack) {
            SvgIcon(R.raw.button_close, "Close", Modifier.size(20.dp))
        }
    }
}

@Composable
fun BenefitItem(text: String) {
    Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The description is null because the check mark is decorative and the text beside it
        // carries the meaning.
        SvgIcon(R.raw.icon_check, null, Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = text, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
fun LoginInput(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // Focused and unfocused borders share one colour, so the border does not change on focus.
    // singleLine keeps the input on one line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = Color.Gray) },
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = Color.White,
            focusedBorderColor = grayBorder,
            unfocusedBorderColor = grayBorder
        )
    )
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a height it sets takes precedence over the 56.dp here.
    // Widths pass through unchanged.
    Button(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = buttonBackground)
    ) {
        Text(text = text, color = Color.White, fontSize = 16.sp)
    }
}

@Composable
fun PlatformButtonSquare(iconRes: Int, label: String, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple is cut to the rounded corners. The whole
    // column, box and label together, is one tap target.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 56.dp bordered box holds a 28.dp icon, leaving 14.dp on each side.
        Box(
            modifier = Modifier.size(56.dp).border(1.dp, grayBorder, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            SvgIcon(iconRes, label, Modifier.size(28.dp))
        }
        Text(text = label, color = Color(0xFF565656), fontSize = 11.sp)
    }
}
