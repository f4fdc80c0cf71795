/*
 * Shows a top-up panel where the user enters a promo code, which is redeemed through the
 * repository; the resulting balance is reported to the caller and the panel then closes. A single
 * isLoading flag drives the flow. It is set before the coroutine starts and cleared in finally.
 * While it is true, both buttons and the text field are disabled and a translucent overlay with a
 * spinner covers the column. On failure a toast shows the exception message, or a fallback text,
 * and the panel stays open.
 */
package com.evraria.vpn.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.evraria.vpn.R
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.ui.theme.buttonBackground
import com.evraria.vpn.ui.theme.grayBorder
import kotlinx.coroutines.launch

/**
 * onBalanceUpdate defaults to a no-op, so callers that do not track the balance can omit it.
 */
@Composable
fun PaymentPanel(
    repository: VpnRepository,
    onClose: () -> Unit,
    onBalanceUpdate: (Int) -> Unit = {}
) {
    // These states survive recomposition through remember, but they are not saved across
    // configuration changes, so a rotation resets the typed code.
    var promoCode by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The scope is tied to this composition, so removing the panel cancels an activation coroutine
    // that is still running.
    val scope = rememberCoroutineScope()

    val textColor = Color(0xFF565656)
    val subTextColor = Color(0xFF8E8E8E)

    // The outer Box lets the loading overlay stack on top of the Column. The overlay's
    // matchParentSize makes it exactly as large as the Box, which takes its size from the Column.
    Box(contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding() // Поднимает содержимое при открытии клавиатуры
                .padding(horizontal = 24.dp, vertical = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Пополнить баланс",
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onClick = onClose) {
                    // The close icon comes from a raw SVG resource, which Coil can only render
                    // with SvgDecoder attached to the request.
                    val closeRequest = ImageRequest.Builder(context)
                        .data(R.raw.button_close)
                        .decoderFactory(SvgDecoder.Factory())
                        .build()
                    AsyncImage(
                        model = closeRequest,
                        contentDescription = "Close",
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Button(
                onClick = {
                    Toast.makeText(context, "Оплата картой пока недоступна", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.width(240.dp).height(64.dp),
                enabled = !isLoading,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buttonBackground)
            ) {
                Text("ОПЛАТИТЬ КАРТОЙ", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }

            Spacer(modifier = Modifier.height(44.dp))

            Text(
                text = "Партнерский промокод на 50 руб.",
                color = subTextColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Edits are dropped while a request is in flight, both through enabled and through the
            // guard in onValueChange.
            OutlinedTextField(
                value = promoCode,
                onValueChange = { if (!isLoading) promoCode = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                placeholder = { Text("Введите промокод") },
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

            Button(
                onClick = {
                    val cleanPromo = promoCode.trim()
                    if (cleanPromo.length != 6) {
                        Toast.makeText(context, "Промокод должен содержать ровно 6 символов", Toast.LENGTH_SHORT).show()
                        return@Button
                    }

                    isLoading = true
                    scope.launch {
                        try {
                            // Any Exception thrown here skips the balance update and the close,
                            // and goes to the toast in catch.
                            val newBalance = repository.activatePromoCode(cleanPromo)
                            // The balance is handed to the caller before onClose, so the caller
                            // has the new value when the panel is dismissed.
                            onBalanceUpdate(newBalance)
                            onClose()
                        } catch (e: Exception) {
                            // The server or repository message is shown as-is when present;
                            // otherwise the fixed fallback text is shown.
                            Toast.makeText(context, e.message ?: "Ошибка активации промокода", Toast.LENGTH_SHORT).show()
                        } finally {
                            // finally runs after both success and failure, so the controls are
                            // always re-enabled once the call returns or throws.
                            isLoading = false
                        }
                    }
                },
                modifier = Modifier.width(280.dp).height(64.dp),
                enabled = !isLoading,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = buttonBackground)
            ) {
                Text("АКТИВИРОВАТЬ", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }

            Spacer(modifier = Modifier.height(92.dp))
        }

        // The overlay is drawn over the form, dims it with 50% white and shows the spinner only
        // while isLoading is true.
        if (isLoading) {
            Box(
                modifier = Modifier.matchParentSize().background(Color.White.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = buttonBackground)
            }
        }
    }
}
