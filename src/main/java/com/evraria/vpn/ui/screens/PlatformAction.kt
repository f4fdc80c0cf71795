/*
 * Callback for a chosen platform name: Windows or Android opens a URL through a VIEW intent, Apple
 * switches the shared panel to ActivePanel.APPLE, and other names do nothing.
 */
package com.evraria.vpn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

class PlatformAction(private val context: Context, private val activePanel: MutableState<ActivePanel>) : Function1<String, Unit> {
    override fun invoke(platform: String) {
        // Matching is exact and case-sensitive, so "apple" lands in the empty else branch.
        when (platform) {
            "Windows", "Android" -> {
                // Open the download page in an external browser
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))
                context.startActivity(intent)
            }
            "Apple" -> {
                activePanel.value = ActivePanel.APPLE
            }
            else -> {
            }
        }
    }
}
