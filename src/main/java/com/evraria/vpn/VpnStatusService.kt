/*
 * A started service that watches VPN networks through ConnectivityManager for as long as it lives.
 * onCreate registers the callback and onDestroy removes it, so each registration has one matching
 * removal. onLost fires for each lost VPN network and only ever writes 0. Nothing here writes 1.
 */
package com.evraria.vpn

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder

/**
 * Keeps the stored btn_status true to the system: when the system's VPN network goes away it stores
 * 0, and pollStats then turns the switch off.
 */
class VpnStatusService : Service() {

    private val vpnCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            getSharedPreferences("vpn_status", MODE_PRIVATE).edit().putInt("btn_status", 0).apply()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // NetworkRequest.Builder includes NOT_VPN by default, which would exclude every VPN
        // network. Removing it lets the TRANSPORT_VPN request match.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerNetworkCallback(request, vpnCallback)
    }

    override fun onDestroy() {
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(vpnCallback)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
