/*
 * Shows the sign-up screen: a top bar, the two tariff prices, a list of benefits, and a login
 * field with a button that registers the user and then loads their VPN config. All of its state
 * lives in remembered Compose values. The login text drives validation, isRegistering swaps the
 * button for a spinner while the network calls run, and activePanel decides whether the bottom
 * sheet is shown. A login succeeds only when both repository calls return non-null; the config
 * result and the typed login are then passed to onLoginSuccess.
 */
package com.evraria.vpn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.navigation.NavController
import com.evraria.vpn.api.AuthData
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.ui.components.BenefitItem
import com.evraria.vpn.ui.components.LoginInput
import com.evraria.vpn.ui.components.PrimaryButton
import com.evraria.vpn.ui.components.TopBar
import com.evraria.vpn.ui.theme.NeonGreen
import kotlinx.coroutines.launch

/**
 * onLoginSuccess receives the result of fetchVpnConfig, not the result of getOrRegisterAuthData,
 * together with the login exactly as it was typed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrationScreen(navController: NavController, onLoginSuccess: (AuthData, String) -> Unit) {
    var loginValue by remember { mutableStateOf("") }
    // NONE hides the bottom sheet, and any other value shows it; nothing else reads this value.
    var activePanel by remember { mutableStateOf(ActivePanel.NONE) }
    // While true, the button is replaced by a spinner, so the user cannot start a second
    // registration while one is running.
    var isRegistering by remember { mutableStateOf(false) }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository for the life of this composition instead of building a new one
    // on every recomposition.
    val repository = remember { VpnRepository(context) }

    // Anchored at both ends with +, so the whole login must be one or more Latin or Cyrillic
    // letters, digits, spaces, or the characters @ . - _; for example "Ivan Petrov" matches and
    // "ivan#1" does not.
    val loginRegex = Regex("^[a-zA-Zа-яА-Я0-9 @.\\-_]+$")

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 25.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The status action opens the VIP sheet, and the support action hands a fixed web
            // address to whatever app handles ACTION_VIEW.
            TopBar(
                onStatusClick = { activePanel = ActivePanel.VIP },
                onVideoClick = { navController.navigate("video") },
                onSupportClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/helpdesk"))
                    context.startActivity(intent)
                }
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Информация о тарифах
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Стандарт", 
                        color = Color.White, 
                        fontSize = 16.sp, 
                        fontWeight = FontWeight.Normal
                    )
                    Text(
                        text = "150 руб./мес", 
                        color = Color.White, 
                        fontSize = 14.sp, 
                        fontWeight = FontWeight.Normal
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "VIP", 
                        color = Color.White, 
                        fontSize = 16.sp, 
                        fontWeight = FontWeight.Normal
                    )
                    Text(
                        text = "450 руб./мес", 
                        color = Color.White, 
                        fontSize = 14.sp, 
                        fontWeight = FontWeight.Normal
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // weight(1f) gives this box all the leftover height in the column, which pushes the
            // login block to the bottom of the screen.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column {
                    val benefits = listOf(
                        "Высокая скорость работы",
                        "Раздельное туннелирование",
                        "Android, Windows",
                        "Возможность установить на телевизорах с Android",
                        "Возможность установить на роутер Keenetic"
                    )
                    benefits.forEach { benefit ->
                        BenefitItem(benefit)
                    }
                }
            }

            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                LoginInput(
                    value = loginValue,
                    onValueChange = { loginValue = it },
                    placeholder = "Придумайте логин, можно ФИО"
                )
                Spacer(modifier = Modifier.height(24.dp))

                if (isRegistering) {
                    CircularProgressIndicator(color = NeonGreen)
                } else {
                    // Checks run in order and stop at the first failure: the length check rejects
                    // "abc" (3 characters) with the length toast, while "abc!" passes the length
                    // check and then fails the regex.
                    PrimaryButton(
                        text = "поехали",
                        onClick = {
                            if (loginValue.length <= 3) {
                                Toast.makeText(context, "Логин должен быть больше 3-х символов", Toast.LENGTH_SHORT).show()
                            } else if (!loginValue.matches(loginRegex)) {
                                Toast.makeText(context, "Недопустимые символы в логине", Toast.LENGTH_SHORT).show()
                            } else {
                                // Set before the coroutine starts so the spinner appears on the
                                // very next frame.
                                isRegistering = true
                                // This scope belongs to the composition, so the requests are
                                // cancelled if the screen leaves composition.
                                scope.launch {
                                    // A null here means the server could not be reached or
                                    // registration failed. In that case the config request is
                                    // never made.
                                    val result = repository.getOrRegisterAuthData(loginValue)
                                    if (result != null) {
                                        // Requests the config using the auth data just obtained,
                                        // so the two calls always run in sequence.
                                        val vpnResponse = repository.fetchVpnConfig(result)
                                        if (vpnResponse != null) {
                                            // isRegistering is deliberately left true on success,
                                            // so the spinner stays on screen while the caller
                                            // takes over.
                                            onLoginSuccess(vpnResponse, loginValue)
                                        } else {
                                            // Resetting the flag brings the button back so the
                                            // user can try again.
                                            isRegistering = false
                                            Toast.makeText(context, "Ошибка загрузки конфига", Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        // Same reset as the config-failure branch, but with the
                                        // connection-error message.
                                        isRegistering = false
                                        Toast.makeText(context, "Ошибка подключения к серверу", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(0.7f)
                    )
                }
                Spacer(modifier = Modifier.height(23.dp))
            }
        }

        // The sheet is composed only while a panel is active, and dismissing it sets NONE, which
        // removes it from the tree.
        if (activePanel != ActivePanel.NONE) {
            ModalBottomSheet(
                onDismissRequest = { activePanel = ActivePanel.NONE },
                sheetState = sheetState,
                containerColor = Color.White,
                dragHandle = { BottomSheetDefaults.DragHandle() }
            ) {
                // Only VIP has content here. Any other non-NONE value would open a sheet showing
                // just the drag handle.
                if (activePanel == ActivePanel.VIP) {
                    // The trailing lambda lets VipPanel close the sheet by resetting activePanel.
                    VipPanel(repository) { activePanel = ActivePanel.NONE }
                }
            }
        }
    }
}
