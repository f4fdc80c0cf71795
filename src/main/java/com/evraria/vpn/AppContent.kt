/*
 * Builds the app's root UI: while the device is offline it shows only a no-internet screen, and
 * otherwise it hosts the navigation graph with an optional update dialog on top. All state comes
 * from the caller as MutableState holders and the activity. The registration route writes auth
 * data into the activity, and the main routes read the balance, VIP flag, traffic and connect
 * token back from it. Turning the VPN on first goes through the system VPN permission, using the
 * launcher passed in.
 */
package com.evraria.vpn

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.evraria.vpn.navigation.Screen
import com.evraria.vpn.ui.components.PrimaryButton
import com.evraria.vpn.ui.screens.AppleInstructionPanel
import com.evraria.vpn.ui.screens.MainScreen
import com.evraria.vpn.ui.screens.NoInternetScreen
import com.evraria.vpn.ui.screens.RegistrationScreen
import com.evraria.vpn.utils.ConnectivityObserver
import com.evraria.vpn.utils.NetworkConnectivityObserver
import kotlinx.coroutines.launch

@Composable
internal fun AppContent(
    showUpdateDialog: MutableState<Boolean>,
    navController: NavHostController,
    activity: MainActivity,
    updateUrl: MutableState<String>,
    startDestination: MutableState<String>,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // remember keeps one observer flow for the life of this composition, so recomposing does not
    // resubscribe. Because collectAsState starts from Available, the graph appears at once rather
    // than flashing the offline screen before the first status arrives.
    val connectivity by remember { NetworkConnectivityObserver(activity).observe() }
        .collectAsState(initial = ConnectivityObserver.Status.Available)
    // Only Unavailable hides the app. Any other status the observer emits falls through to the
    // navigation graph.
    if (connectivity == ConnectivityObserver.Status.Unavailable) {
        NoInternetScreen()
        // Returning early also skips the update dialog, so it cannot appear while offline even if
        // showUpdateDialog is set.
        return
    }
    // The scope is created after the offline return. When connectivity drops, this call leaves the
    // composition, which cancels any download still running in the scope.
    val scope = rememberCoroutineScope()

    // startDestination is read here. loadAppState sets it to "screen1" (registration) or "screen2"
    // (main) before it clears isLoading.
    NavHost(navController = navController, startDestination = startDestination.value) {
        composable("screen1") {
            RegistrationScreen(navController) { authData, login ->
                activity.applyAuthData(authData)
                activity.userName = login
                // The inclusive popUpTo removes registration from the back stack, so pressing back
                // on the main screen does not return to it.
                navController.navigate("screen2") { popUpTo("screen1") { inclusive = true } }
            }
        }
        composable("screen2") { MainRoute(navController, activity, vpnPermissionLauncher) }
        // This route shows the same main screen as screen2, after storing the path's token in the
        // activity. A missing argument falls back to an empty token. LaunchedEffect keyed on the
        // token writes it once for each distinct value, not on every recomposition.
        composable("screen5/{token}") { entry ->
            val token = entry.arguments?.getString("token") ?: ""
            // The switch then connects with the chosen device's config.
            LaunchedEffect(token) { activity.connectToken = token }
            MainRoute(navController, activity, vpnPermissionLauncher)
        }
        composable("privacy") { RawTextScreen(R.raw.politika, navController) }
        composable("agreement") { RawTextScreen(R.raw.soglashenie, navController) }
        composable("video") { VideoScreen(navController) }
        composable(Screen.AppleInstruction.route) {
            AppleInstructionPanel(onBack = { navController.popBackStack() })
        }
    }

    if (showUpdateDialog.value) {
        // Confirm runs the download in the scope above and leaves showUpdateDialog set, so the
        // dialog stays up. Only an outside dismiss clears the flag.
        AlertDialog(
            onDismissRequest = { showUpdateDialog.value = false },
            confirmButton = {
                TextButton(onClick = { scope.launch { activity.updateManager.downloadAndInstall(updateUrl.value) } }) {
                    Text("Обновить")
                }
            },
            title = { Text("Доступна новая версия") },
            text = { Text("Установите обновление приложения") }
        )
    }
}

/**
 * Shared by screen2 and screen5. Values are read from the activity each time this composes. The
 * toggle either stops the tunnel or, when starting, asks the system for VPN permission first.
 */
@Composable
private fun MainRoute(
    navController: NavController,
    activity: MainActivity,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    MainScreen(
        navController = navController,
        isConnected = activity.isVpnEnabled,
        balance = activity.balance,
        isVip = activity.isVip,
        userName = activity.userName,
        promoCode = activity.promoCode,
        rxBytes = activity.rxBytes,
        txBytes = activity.txBytes,
        onVpnToggle = {
            if (activity.isVpnEnabled) {
                activity.stopVpnAction()
            } else {
                // A null intent means the permission is already granted.
                val intent = VpnService.prepare(activity)
                // The system consent dialog runs through the launcher. vpnPermissionResult starts
                // with the same connectToken that the direct branch below uses.
                if (intent != null) {
                    vpnPermissionLauncher.launch(intent)
                } else {
                    activity.executeStartVpn(activity.connectToken)
                }
            }
        },
        repository = activity.repository,
        onBalanceUpdate = { activity.balance = it }
    )
}

@Composable
private fun RawTextScreen(rawRes: Int, navController: NavController) {
    val context = LocalContext.current
    // Reads the whole raw resource into one string as UTF-8, the Kotlin default for
    // bufferedReader. It is read once per rawRes, and use closes the stream even if reading
    // throws.
    val text = remember(rawRes) {
        context.resources.openRawResource(rawRes).bufferedReader().use { it.readText() }
    }
    Column(modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
        BackLink(navController)
        Text(text = text, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
private fun VideoScreen(navController: NavController) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        BackLink(navController)
        Text(text = "Видеоинструкция", color = Color.White, fontSize = 18.sp)
        Spacer(modifier = Modifier.height(24.dp))
        PrimaryButton(
            text = "Открыть инструкцию",
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-site.example/instr")))
            }
        )
    }
}

@Composable
private fun BackLink(navController: NavController) {
    // clickable comes before padding, so the 16.dp space under the text is part of the tap area.
    Text(
        text = "← Назад",
        color = Color.White,
        fontSize = 14.sp,
        modifier = Modifier.clickable { navController.popBackStack() }.padding(bottom = 16.dp)
    )
}
