/*
 * Shows a Compose panel listing the user's VPN devices, with app download links, a form to add a
 * device and a button that requests a router config. DevicePanel keeps its list, loading flag and
 * info text in MutableState holders and passes those holders to loadDevices, which fetches the
 * list on the panel's coroutine scope and writes the result back. Adding a device or creating a
 * router config calls the repository and then reloads the list. Any step can put text in
 * infoMessage, and a keyed effect clears it two seconds later. saveConfigFile writes text into
 * Downloads, and DeviceListItem draws one device row with a delete confirmation.
 */
package com.evraria.vpn.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.evraria.vpn.R
import com.evraria.vpn.api.VpnDevice
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.ui.components.PlatformButtonSquare
import com.evraria.vpn.ui.theme.buttonBackground
import com.evraria.vpn.ui.theme.grayBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Holds all panel state in remember, so the state survives recomposition but is lost when the
 * panel leaves composition. isVip changes only the device limit shown in the header.
 */
@Composable
fun DevicePanel(
    repository: VpnRepository,
    onClose: () -> Unit,
    onConnectClick: (String) -> Unit,
    onPlatformClick: (String) -> Unit,
    isVip: Int = 0
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are fixed grey tones for the panel's main and secondary text.
    val textColor = Color(0xFF565656)
    val subTextColor = Color(0xFF8E8E8E)

    // This holds what the user types in the name field. It is not cleared after a successful add.
    var newDeviceName by remember { mutableStateOf("") }
    // The list, the loading flag and the info message are kept as MutableState objects rather than
    // delegated vars, so loadDevices and the per-item content can write into the same holders the
    // UI reads.
    val devicesList = remember { mutableStateOf<List<VpnDevice>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    // Each flag swaps its button for a spinner while that request is running.
    var isAdding by remember { mutableStateOf(false) }
    var isCreatingRouterConfig by remember { mutableStateOf(false) }

    // For example, isVip = 1 gives "… из 10", while 0 or any other value gives "… из 5". The limit
    // appears only in the header text.
    val maxDevices = if (isVip == 1) 10 else 5
    val infoMessage = remember { mutableStateOf<String?>(null) }
    val scrollState = rememberScrollState()

    // Hide the info message after two seconds
    LaunchedEffect(infoMessage.value) {
        // The effect is keyed on the message value, so a new message cancels the pending delay and
        // restarts the two seconds. Setting the same text again while it is shown does not restart
        // the timer.
        if (infoMessage.value != null) {
            delay(2000)
            infoMessage.value = null
        }
    }

    // This runs once, on first composition. loadDevices only launches into the remembered scope
    // and returns, so the effect finishes at once and the fetch continues in that scope.
    LaunchedEffect(Unit) {
        loadDevices(scope, isLoading, repository, devicesList, infoMessage)
    }

    // The outer Box lets the info overlay sit centred above the scrolling column.
    Box(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
        // The column scrolls as a whole, and imePadding keeps the name field and buttons above the
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // =========================
            // Header
            // =========================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count follows the current list size. For example, three devices and no VIP
                // show "Мои устройства, 3 из 5".
                Text(
                    text = "Мои устройства, ${devicesList.value.size} из $maxDevices",
                    color = textColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Closing is left entirely to the caller's onClose.
                IconButton(onClick = onClose) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(R.raw.button_close)
                            .decoderFactory(SvgDecoder.Factory())
                            .build(),
                        contentDescription = "Close",
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // =========================
            // Apps block
            // =========================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Скачать приложения\nдля устройств",
                    color = textColor,
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                )

                // Each platform button opens a fixed download URL with ACTION_VIEW, so the system
                // chooses which app handles the link.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PlatformButtonSquare(
                        iconRes = R.raw.button_android,
                        label = "Android",
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://vpnapp.example/client.apk")
                                )
                            )
                        }
                    )
                    PlatformButtonSquare(
                        iconRes = R.raw.button_windows,
                        label = "Windows",
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://vpnapp.example/client-setup.exe")
                                )
                            )
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // =========================
            // Devices list
            // =========================
            Box(modifier = Modifier.fillMaxWidth().heightIn(max = 230.dp), contentAlignment = Alignment.TopStart) {
                // The spinner replaces the whole list whenever isLoading is true, which includes
                // the reloads after an add, a router config or any other loadDevices call.
                if (isLoading.value) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = buttonBackground)
                    }
                } else {
                    // The 230dp cap on the parent gives this lazy list a bounded height inside the
                    // vertically scrolling column. Compose requires that bound for a lazy list
                    // nested in a scroll of the same direction. Items are created by index over
                    // the current list.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // DeviceItemContent is called directly: passed as itemContent itself, the
                        // Compose compiler gives it no Function4 bridge (AbstractMethodError).
                        items(devicesList.value.size) { index ->
                            DeviceItemContent(
                                devicesList.value, onConnectClick, scope, repository, context, infoMessage, isLoading, devicesList
                            ).invoke(this, index)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // =========================
            // Add device section
            // =========================
            Text("Добавить устройство", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Normal)
            Text("Название гаджета, например \"Телевизор\"", color = subTextColor, fontSize = 12.sp)

            Spacer(modifier = Modifier.height(8.dp))

            // This field is bound to newDeviceName and keeps input to a single line.
            OutlinedTextField(
                value = newDeviceName,
                onValueChange = { newDeviceName = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Название устройства") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = grayBorder,
                    unfocusedBorderColor = grayBorder
                )
            )

            Spacer(modifier = Modifier.height(16.dp))

            // =========================
            // Add button
            // =========================
            if (isAdding) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = buttonBackground)
                }
            } else {
                // Names must be longer than three characters. For example, "abc" (3) is rejected
                // with a message, and "Дача" (4) goes on to the request.
                Button(
                    onClick = {
                        if (newDeviceName.length > 3) {
                            // The flag is set before the coroutine starts, so the button becomes a
                            // spinner on the next frame and a second tap cannot start another add.
                            // A failed request shows its error, and the finally block clears the
                            // flag. loadDevices runs in its own coroutine, so the flag clears before
                            // the refreshed list arrives.
                            isAdding = true
                            scope.launch {
                                try {
                                    // The new device's name is sent as typed. The reload then runs
                                    // in a separate coroutine, so its own errors are handled
                                    // inside loadDevices and not by this catch.
                                    repository.addWgConfig(newDeviceName)
                                    loadDevices(scope, isLoading, repository, devicesList, infoMessage)
                                } catch (error: Exception) {
                                    // The exception's message goes straight into the overlay text.
                                    // A null message shows as "null" through the string template.
                                    infoMessage.value = "Ошибка сети: ${error.message}"
                                } finally {
                                    isAdding = false
                                }
                            }
                        } else {
                            // Short names only trigger the overlay message. No request is made and
                            // no flag changes.
                            infoMessage.value = "Имя должно быть больше 3-х символов"
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonBackground)
                ) {
                    Text("Добавить")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // =========================
            // Create Router Config button
            // =========================
            if (isCreatingRouterConfig) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = buttonBackground)
                }
            } else {
                Button(
                    onClick = {
                        scope.launch {
                            // Unlike the add button, this flag is set inside the coroutine, so it
                            // takes effect only once the launched block starts running.
                            isCreatingRouterConfig = true
                            try {
                                // A failed request shows its error; the creation flag is cleared in
                                // finally, so the button comes back.
                                repository.createRouterConfig()
                                // A successful config creation reloads the list, so the new entry
                                // appears without reopening the panel.
                                loadDevices(scope, isLoading, repository, devicesList, infoMessage)
                            } catch (error: Exception) {
                                infoMessage.value = "Ошибка сети: ${error.message}"
                            } finally {
                                isCreatingRouterConfig = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonBackground),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Создать конфиг")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
        }

        // InfoMessage overlay
        AnimatedVisibility(
            visible = infoMessage.value != null,
            modifier = Modifier.align(Alignment.Center).zIndex(10f),
            enter = fadeIn() + scaleIn(),
            exit = fadeOut() + scaleOut()
        ) {
            // The content stays composed while the exit animation runs. By then the message is
            // null, so this check drops the Surface.
            if (infoMessage.value != null) {
                Surface(
                    modifier = Modifier.padding(horizontal = 40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    shadowElevation = 8.dp
                ) {
                    // The Elvis fallback satisfies Text's non-null parameter. The check above
                    // already excludes null here.
                    Text(
                        text = infoMessage.value ?: "",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Returns immediately after launching, so callers cannot wait for the list. The loading flag is
 * raised synchronously before the launch, so the spinner appears on the next frame.
 */
internal fun loadDevices(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    repository: VpnRepository,
    devices: MutableState<List<VpnDevice>>,
    infoMessage: MutableState<String?>
) {
    // This is set before launching, so no frame shows stale content as if loading had finished.
    isLoading.value = true
    scope.launch {
        try {
            val response = repository.getVpnList()
            // A null response or a false status leaves the current list unchanged and shows no
            // message. A successful response with null data empties the list.
            if (response != null && response.status) {
                devices.value = response.data ?: emptyList()
            }
        } catch (_: Exception) {
            // Only thrown exceptions reach this message. The exception's own text is not shown.
            infoMessage.value = "Ошибка загрузки списка"
        } finally {
            // The finally block clears the spinner on success, on an unsuccessful status and on an
            // exception.
            isLoading.value = false
        }
    }
}

// Writes the config into the public Downloads folder via MediaStore
@Throws(IOException::class)
internal fun Context.saveConfigFile(fileName: String, content: String) {
    val resolver = contentResolver
    // The display name, the WireGuard config MIME type and the relative Downloads path decide
    // where the new entry appears and how it is labelled. RELATIVE_PATH and MediaStore.Downloads
    // need Android 10 or later.
    val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "application/x-wireguard-config")
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    // insert returns null if the entry cannot be created. In that case, and when openOutputStream
    // returns null, the function returns without writing anything and without throwing.
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
    uri?.let {
        // The text is written as UTF-8 bytes. use closes the stream even if write throws, and the
        // IOException then reaches the caller as @Throws declares.
        resolver.openOutputStream(it)?.use { stream ->
            stream.write(content.toByteArray(StandardCharsets.UTF_8))
        }
    }
}

/**
 * Draws one device row. The delete confirmation state is local to each row, so opening one dialog
 * does not affect other rows.
 */
@Composable
fun DeviceListItem(
    name: String,
    textColor: Color,
    onConnect: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit
) {
    val context = LocalContext.current
    // The dialog is shown only while this is true. The delete icon sets it, and each dialog button
    // or dismissal clears it.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    if (showDeleteConfirm) {
        // Confirm hides the dialog first and then calls onDelete, so the dialog is gone even if
        // onDelete changes the list. Cancel and outside taps only hide it.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    onDelete()
                }) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Удаление устройства") },
            text = { Text("Удалить это устройство?") }
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = name,
            color = textColor,
            fontSize = 14.sp
        )

        // The match is exact and case-sensitive. Only a device named exactly "Основное устройство"
        // gets no action button and no delete icon.
        if (name != "Основное устройство") {
            // The substring test ignores case. For example, "Мой Роутер" counts as a router, so
            // the button reads "Скачать" and calls onDownload. "Телефон" reads "Подключить" and
            // calls onConnect.
            val isRouter = name.contains("роутер", ignoreCase = true)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Button(
                    onClick = {
                        if (isRouter) {
                            onDownload()
                        } else {
                            onConnect()
                        }
                    },
                    modifier = Modifier.height(30.dp),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonBackground),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = if (isRouter) "Скачать" else "Подключить",
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Tapping the icon only opens the confirmation dialog. Deletion happens solely
                // through the dialog's confirm button.
                IconButton(onClick = { showDeleteConfirm = true }, modifier = Modifier.size(24.dp)) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(R.raw.button_close)
                            .decoderFactory(SvgDecoder.Factory())
                            .build(),
                        contentDescription = "Delete",
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}
