/*
 * Reports whether a TCP connection to a check host succeeds, polling every 10 seconds. observe
 * starts a loop inside callbackFlow that probes through hasRealInternet on the IO dispatcher,
 * sends the status and then waits. distinctUntilChanged forwards only changes, so Available,
 * Available, Unavailable reaches collectors as Available, Unavailable. When the collector stops,
 * awaitClose cancels the loop.
 */
package com.evraria.vpn.utils

import android.content.Context
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkConnectivityObserver(
    private val context: Context
) : ConnectivityObserver {

    override fun observe(): Flow<ConnectivityObserver.Status> = callbackFlow {
        val checkJob = launch {
            while (isActive) {
                val hasInternet = hasRealInternet()
                
                send(if (hasInternet) ConnectivityObserver.Status.Available else ConnectivityObserver.Status.Unavailable)
                // A failed probe can add up to 3 seconds of timeout, so one cycle can take about
                // 13 seconds.
                delay(10000L) // 10 seconds
            }
        }
        awaitClose { checkJob.cancel() }
    }.distinctUntilChanged()

    private suspend fun hasRealInternet(): Boolean = withContext(Dispatchers.IO) {
        val timeoutMs = 3000 // Short timeout - fast check
        return@withContext try {
            val socket = Socket()
            // The host and port come from the vpn.check.host and vpn.check.port system properties,
            // and the port defaults to 80.
            socket.connect(InetSocketAddress(System.getProperty("vpn.check.host", "yandex.ru"), Integer.getInteger("vpn.check.port", 80)), timeoutMs)
            socket.close()
            true // Connection successful
        } catch (e: IOException) {
            false // Either no internet or the host is unreachable
        }
    }
}
