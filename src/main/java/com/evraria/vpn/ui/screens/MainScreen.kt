/*
 * Lays out the main VPN screen from values the caller passes in: a greeting, the round connect
 * button with traffic on each side, the balance, the top-up button, the promo code and the footer
 * links. The screen's own state is limited to which bottom-sheet panel is open and whether the
 * low-balance dialog shows. Everything else leaves through callbacks, navigation routes or browser
 * intents. Connecting is gated here on balance and then handed to onVpnToggle, while the panels
 * get the repository to make their own requests.
 */
package com.evraria.vpn.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.evraria.vpn.R
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.ui.components.PrimaryButton
import com.evraria.vpn.ui.components.TopBar
import com.evraria.vpn.ui.theme.NeonGreen

/**
 * Converts with binary megabytes (1 MB = 1,048,576 bytes). For example, 5,242,880 bytes gives "5.0
 * мб.". Formatting uses the default locale, so the decimal separator can be a comma.
 */
fun formatBytes(bytes: Long): String {
    // The divisor is 1,048,576 in Int arithmetic, but the dividend is already a Double, so
    // fractions are kept. For example, 1,572,864 bytes gives 1.5.
    val mb = bytes.toDouble() / (1024 * 1024)
    // Nonzero amounts under 0.1 MB get two decimals so light traffic doesn't show as zero. For
    // example, 50,000 bytes is about 0.0477 MB and shows "0.05 мб.". Zero or negative input takes
    // the one-decimal branch, so 0 shows "0.0 мб.".
    return if (mb < 0.1 && bytes > 0) "%.2f мб.".format(mb) else "%.1f мб.".format(mb)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    navController: NavController,
    isConnected: Boolean,
    balance: Int,
    isVip: Int,
    userName: String,
    promoCode: String,
    rxBytes: Long,
    txBytes: Long,
    onVpnToggle: () -> Unit,
    repository: VpnRepository,
    onBalanceUpdate: (Int) -> Unit
) {
    // The state object itself is kept, not just its value, so it can be handed to
    // ConnectTokenAction, which can then change the open panel from outside this composable.
    val activePanelState = remember { mutableStateOf(ActivePanel.NONE) }
    // Delegated access to the same state, used by the click handlers below. Reading it here
    // recomposes the screen when it changes.
    var activePanel by activePanelState
    // The sheet opens straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Used only by the promo block to copy the code.
    val clipboardManager = LocalClipboardManager.current
    // Needed to start browser intents and to show the copy toast.
    val context = LocalContext.current
    // Remembered so the same source is reused across recompositions. Passed together with
    // indication = null, it turns off the ripple on the round VPN button.
    val interactionSource = remember { MutableInteractionSource() }
    // Kept with remember, so the dialog survives recomposition but not leaving the screen. Coming
    // back to this route starts with it closed.
    var showBalanceAlert by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        // The 25.dp horizontal padding applies to every row below, including the top bar.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 25.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The VIP tap opens the VIP panel. The video link goes to the "video" route, which
            // AppContent maps to VideoScreen. The support icon opens an external page.
            TopBar(
                status = isVip,
                onStatusClick = { activePanel = ActivePanel.VIP },
                onVideoClick = { navController.navigate("video") },
                onSupportClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")))
                }
            )

            Text(text = "Добро пожаловать", color = Color.White, fontSize = 14.sp)
            // AppContent passes activity.userName here, which registration sets to the entered
            // login.
            Text(text = userName, color = Color.White, fontSize = 14.sp)
            
            Spacer(modifier = Modifier.height(5.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Both side boxes take weight 1f and stay in the layout while empty, so the 200.dp
                // button stays centred whether or not the traffic indicators are shown.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // Traffic counters appear only while connected. Before that, the side boxes
                    // stay empty.
                    if (isConnected) {
                        // For example, an rxBytes of 3,145,728 shows "3.0 мб." under Download.
                        TrafficIndicator(label = "Download", value = formatBytes(rxBytes))
                    }
                }

                // The 200.dp box is both the image frame and the tap target. A tap reaches
                // onVpnToggle only through the balance check below.
                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { 
                                // Without balance the VPN can't be switched on, so a warning is shown instead
                                if (balance <= 0 && !isConnected) {
                                    // Only the dialog flag is set. onVpnToggle is not called, so
                                    // there is no permission prompt and no start attempt. For
                                    // example, a balance of 0 or -5 while disconnected lands here.
                                    showBalanceAlert = true
                                } else {
                                    // Reached when the balance is positive or when already
                                    // connected, so disconnecting always works, even with zero or
                                    // negative balance.
                                    onVpnToggle()
                                }
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The picture changes with the connection state. It has no description because
                    // the label drawn over it says what the button does.
                    Image(
                        painter = painterResource(id = if (isConnected) R.drawable.button_vpn_active else R.drawable.button_vpn),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                    // Drawn after the Image in the same Box, so the label sits centred on top of
                    // it.
                    Text(
                        text = if (isConnected) "Отключить\nVPN" else "Включить\nVPN",
                        color = if (isConnected) NeonGreen else Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp
                    )
                }

                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    if (isConnected) {
                        // Mirrors the download box: txBytes is formatted the same way and shown
                        // only while connected.
                        TrafficIndicator(label = "Upload", value = formatBytes(txBytes))
                    }
                }
            }

            Spacer(modifier = Modifier.height(15.dp))

            // The underlined text acts as a link. Tapping it opens the DEVICES panel, whose Apple
            // choice navigates away and whose platform choices open a browser.
            Text(
                text = "Мои устройства для VPN",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { activePanel = ActivePanel.DEVICES }
            )

            Spacer(modifier = Modifier.height(30.dp))

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The balance is shown as a whole number of rubles, exactly as received.
                Text(text = "$balance руб.", color = NeonGreen, fontSize = 22.sp, fontWeight = FontWeight.Normal)
                Text(text = "БАЛАНС", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Normal)
            }

            // This weighted spacer takes all spare height, pushing the top-up button, promo code
            // and footer links to the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))
            
            // Opens the payment panel. The button is 70% of the column width, which is the screen
            // width minus 2 × 25.dp of padding.
            PrimaryButton(
                text = "Пополнить баланс",
                onClick = { activePanel = ActivePanel.PAYMENT },
                modifier = Modifier.fillMaxWidth(0.7f)
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Promo code section
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.clickable {
                    // The whole promo block, including its caption and footer links area, copies
                    // the code on tap. The toast confirms the copy, because the clipboard change
                    // itself gives no visible feedback.
                    clipboardManager.setText(AnnotatedString(promoCode))
                    Toast.makeText(context, "Промокод скопирован", Toast.LENGTH_SHORT).show()
                }
            ) {
                Text(text = promoCode, color = Color(0xFFDFDFDF), fontSize = 18.sp, fontWeight = FontWeight.Normal)
                // The offset moves the caption down 2.dp without changing the space it reserves,
                // so the 8.dp bottom padding still counts from its unshifted place.
                Text(
                    text = "если вы нашли VPN по рекомендации то сообщите ему этот промокод",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 8.dp).offset(y = 2.dp),
                    lineHeight = 17.sp
                )
                
                // Footer Links
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)
                ) {
                    // "privacy" and "agreement" are AppContent routes that show raw text resources
                    // with a back link.
                    Text(
                        text = "Политика конфиденциальности",
                        color = Color.Gray,
                        fontSize = 10.sp,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { navController.navigate("privacy") }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Пользовательское соглашение",
                        color = Color.Gray,
                        fontSize = 10.sp,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable { navController.navigate("agreement") }
                    )
                }
            }
        }

        // The sheet exists only while a panel is selected. Every onBack and the sheet's own
        // dismiss reset activePanel to NONE, which removes it. One sheetState is shared by all
        // panels.
        if (activePanel != ActivePanel.NONE) {
            // The white container matches AppleInstructionPanel's own white background, and the
            // default drag handle gives the sheet a visible grip.
            ModalBottomSheet(
                onDismissRequest = { activePanel = ActivePanel.NONE },
                sheetState = sheetState,
                containerColor = Color.White,
                dragHandle = { BottomSheetDefaults.DragHandle() }
            ) {
                // The guard above keeps NONE out of this block, so the else branch draws nothing.
                when (activePanel) {
                    // In onPlatformClick, alternate spellings of an id map to the same page, and any
                    // unmatched id falls back to the general instructions page. The sheet is
                    // closed after the browser intent is sent.
                    ActivePanel.DEVICES -> DevicePanel(
                        repository = repository,
                        onClose = { activePanel = ActivePanel.NONE },
                        onConnectClick = { id ->
                            if (id == "Apple") {
                                // Unlike a connect token, which closes the sheet and opens
                                // screen5, this branch leaves activePanel as it is and moves to a
                                // separate screen.
                                navController.navigate(com.evraria.vpn.navigation.Screen.AppleInstruction.route)
                            } else {
                                // ConnectTokenAction returns a function that is called at once
                                // with the chosen id. It receives activePanelState rather than a
                                // plain value, so it can change the open panel.
                                ConnectTokenAction(navController, activePanelState)(id)
                            }
                        },
                        onPlatformClick = { id ->
                            val url = when(id) {
                                "windiwes", "windows" -> "https://vpn-site.example/winnew"
                                "Android", "android" -> "https://vpn-site.example/#instruction-section"
                                "Iphone_Ipad", "iphone" -> "https://vpn-site.example/instios"
                                "linux" -> "https://vpn-site.example/instlin"
                                "hass" -> "https://vpn-site.example/grinstr"
                                "padavan", "keenetic" -> "https://vpn-site.example/keendor"
                                "routerOS" -> "https://vpn-site.example/mik"
                                else -> "https://vpn-site.example/instr"
                            }
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            activePanel = ActivePanel.NONE
                        },
                        isVip = isVip
                    )
                    // Shows the same panel as the "apple_instruction" route, but here back closes
                    // the sheet instead of popping navigation.
                    ActivePanel.APPLE -> AppleInstructionPanel(
                        onBack = { activePanel = ActivePanel.NONE }
                    )
                    // VipPanel gets the repository directly. Its back clears the selection, which
                    // removes the sheet.
                    ActivePanel.VIP -> VipPanel(
                        repository = repository,
                        onBack = { activePanel = ActivePanel.NONE }
                    )
                    // onBalanceUpdate passes through untouched, so a balance reported by the
                    // payment panel reaches the caller, which AppContent stores in
                    // activity.balance.
                    ActivePanel.PAYMENT -> PaymentPanel(
                        repository = repository,
                        onClose = { activePanel = ActivePanel.NONE },
                        onBalanceUpdate = onBalanceUpdate
                    )
                    else -> {}
                }
            }
        }

        // The dialog is separate from the bottom sheet and stays until OK or an outside dismiss
        // clears the flag. Balance changes alone do not close it.
        if (showBalanceAlert) {
            // The dialog only informs: neither its button nor a dismiss starts a payment or opens
            // a panel. Its container and content colours give white with grey text, matching the
            // sheet.
            AlertDialog(
                onDismissRequest = { showBalanceAlert = false },
                confirmButton = {
                    TextButton(
                        onClick = { 
                            showBalanceAlert = false
                        }
                    ) {
                        Text(text = "OK")
                    }
                },
                title = { Text(text = "Недостаточно средств") },
                text = { Text(text = "Пополните баланс, чтобы включить VPN") },
                containerColor = Color.White,
                titleContentColor = Color(0xFF565756),
                textContentColor = Color(0xFF565756)
            )
        }
    }
}

/**
 * Shows a small grey label above a larger white value. The value is passed in already formatted,
 * for example by formatBytes.
 */
@Composable
fun TrafficIndicator(label: String, value: String) {
    // Centred, so the label and value line up under each other inside the weighted side box.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = Color.Gray, fontSize = 12.sp)
        Text(text = value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Normal)
    }
}
