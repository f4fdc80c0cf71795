/*
 * Hosts the VPN client's single activity. At creation it checks whether any VPN transport is
 * active and resets the saved "btn_status" flag when none is, creates the WireGuard GoBackend, and
 * builds a Compose UI that shows a spinner until loadAppState clears isLoading. The
 * Compose-observable fields are shared with helper functions that take the activity as an
 * argument. executeStartVpn fetches, cleans and parses a config before bringing the tunnel up,
 * while stopVpnAction sets the tunnel down, writes status 0 and then updates the UI on the main
 * thread.
 */
package com.evraria.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.ui.theme.SOTKAVPNTheme
import com.evraria.vpn.utils.UpdateManager
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    val TAG = "MASKA"

    var backend: GoBackend? = null

    /**
     * The value is lazy so getSharedPreferences runs only after the Context is attached. Under
     * "btn_status", a value of 1 means the VPN button is on and any other value means off.
     */
    private val vpnPrefs by lazy { getSharedPreferences("vpn_status", MODE_PRIVATE) }

    internal fun getVpnPrefs() = vpnPrefs


    /**
     * The backend can report state changes off the main thread, so each change is relaunched on
     * Main before tunnelStateChanged runs and touches Compose state.
     */
    internal val tunnel = SimpleTunnel("maska_tunnel") { state ->
        Log.d(TAG, "Туннель изменил состояние на: $state")
        // Переключаемся на главный поток
        lifecycleScope.launch(Dispatchers.Main) {
            tunnelStateChanged(state)
        }
    }

    /**
     * These are Compose state holders, so any screen that reads them recomposes when a helper or
     * the tunnel callback writes them.
     */
    internal var isVpnEnabled by mutableStateOf(false)
    internal var balance by mutableIntStateOf(0)
    internal var isVip by mutableIntStateOf(0)
    internal var connectToken by mutableStateOf("")
    internal var promoCode by mutableStateOf("")
    internal var userName by mutableStateOf("")
    internal var txBytes by mutableLongStateOf(0L)
    internal var rxBytes by mutableLongStateOf(0L)

    lateinit var repository: VpnRepository

    lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        repository = VpnRepository(this)
        updateManager = UpdateManager(this)

        // Запускаем сервис статуса
        startService(Intent(this, VpnStatusService::class.java))

        // A missing network or a null capabilities result falls through to `?: false` and counts
        // as no VPN.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        // Проверяем, работает ли любой VPN в системе
        val isSystemVpnUp = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false

        // The flag is reset only when no VPN is up. If the process died with "btn_status" still 1
        // but no tunnel running, the button would otherwise show as on. When any VPN is up, even
        // one from another app, the stored value is kept unchanged.
        if (!isSystemVpnUp) {
            // Если системный VPN не работает, сбрасываем наш флаг в 0
            vpnPrefs.edit().putInt("btn_status", 0).apply()
        }

        // apply() updates the in-memory preferences at once, so this read already sees the 0
        // written just above.
        val savedStatus = vpnPrefs.getInt("btn_status", 0)
        isVpnEnabled = (savedStatus == 1)
        Log.d(TAG, "onCreate: Статус из файла (после системной проверки): $savedStatus")

        // Backend инициализируем один раз
        try {
            // If construction throws, backend stays null, and the `backend?.setState` calls in
            // this class then do nothing.
            backend = GoBackend(applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка инициализации WireGuard", e)
        }

        setContent {
            val navController = rememberNavController()

            LaunchedEffect(Unit) {
                pollStats(this@MainActivity)
            }


            val isLoading = remember { mutableStateOf(true) }
            val startDestination = remember { mutableStateOf("screen1") }
            val showUpdateDialog = remember { mutableStateOf(false) }
            val updateUrl = remember { mutableStateOf("") }
            val shouldFinish = remember { mutableStateOf(false) }

            // This is keyed on shouldFinish.value, so the effect restarts each time loadAppState
            // or any other writer flips the flag.
            LaunchedEffect(shouldFinish.value) {
                finishIfRequested(this@MainActivity, shouldFinish)
            }

            // The launcher has to be registered during composition. Its result is passed to
            // vpnPermissionResult together with the activity.
            val vpnPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { vpnPermissionResult(this@MainActivity, it) }

            LaunchedEffect(Unit) {
                loadAppState(
                    this@MainActivity,
                    updateUrl,
                    showUpdateDialog,
                    startDestination,
                    shouldFinish,
                    isLoading
                )
            }

            // While shouldFinish is true, nothing is composed after loading ends, so the screen
            // stays empty while finishIfRequested acts.
            if (isLoading.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color.White)
                }
            } else if (!shouldFinish.value) {
                SOTKAVPNTheme {
                    AppContent(
                        showUpdateDialog,
                        navController,
                        this@MainActivity,
                        updateUrl,
                        startDestination,
                        vpnPermissionLauncher
                    )
                }
            }
        }
    }

    fun stopVpnAction() {
        // Steps run in order: tunnel down, then status 0, then UI. If setState throws, the catch
        // skips both the preference write and stopVpnUi, so the stored status and the UI keep
        // their old values.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                backend?.setState(tunnel, Tunnel.State.DOWN, null)

                // Сначала пишем в файл результат (apply() делает это вне основного потока)
                Log.d(TAG, "DIAGNOSTIC: VPN STOP - Setting btn_status to 0")
                vpnPrefs.edit().putInt("btn_status", 0).apply()

                // Возвращаемся на главный поток
                withContext(Dispatchers.Main) {
                    stopVpnUi()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка остановки VPN", e)
            }
        }
    }


    fun executeStartVpn(tokenToUse: String) {
        // An empty token returns silently, with no toast and no network call.
        if (tokenToUse.isEmpty()) return
        lifecycleScope.launch {
            Toast.makeText(this@MainActivity, "Получение конфигурации...", Toast.LENGTH_SHORT)
                .show()
            // A null result means the fetch failed. The user gets a long toast and the tunnel is
            // left untouched.
            val rawConfig = withContext(Dispatchers.IO) { fetchRawConfig(this@MainActivity, tokenToUse) }
            if (rawConfig == null) {
                Toast.makeText(
                    this@MainActivity,
                    "Не удалось получить конфиг от сервера",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            try {
                val cleanConfig =
                    rawConfig.lines().map { it.trim().replace("\u0000", "") }.filter { it.isNotEmpty() }
                        .joinToString("\n")
                Log.d(TAG, "Конфиг получен и расшифрован")
                // Parsing and tunnelUp both run on IO. An exception from either one lands in the
                // catch and shows its message, and the success toast appears only after tunnelUp
                // returns.
                val config = withContext(Dispatchers.IO) { parseConfig(cleanConfig) }
                withContext(Dispatchers.IO) { tunnelUp(this@MainActivity, config) }
                Toast.makeText(this@MainActivity, "VPN подключен!", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка запуска", e)
                Toast.makeText(this@MainActivity, "Ошибка запуска: ${e.message}", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}
