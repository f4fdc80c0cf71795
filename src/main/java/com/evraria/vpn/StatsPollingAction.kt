/*
 * Once a second, copies the stored btn_status flag into the activity and, while enabled, copies
 * the tunnel's byte totals from the backend; the loop only stops when its coroutine is cancelled.
 */
package com.evraria.vpn

internal suspend fun pollStats(activity: MainActivity) {
    while (true) {
        // Sync state from prefs
        val prefs = activity.getVpnPrefs()
        // Any value other than 1, including the default 0 for a missing key, means disabled.
        val serviceState = prefs.getInt("btn_status", 0) == 1
        if (activity.isVpnEnabled != serviceState) {
            activity.isVpnEnabled = serviceState
        }

        if (activity.isVpnEnabled) {
            try {
                val backend = activity.backend
                if (backend != null) {
                    // If this throws, the previous byte counts stay shown.
                    val stats = backend.getStatistics(activity.tunnel)
                    activity.txBytes = stats.totalTx()
                    activity.rxBytes = stats.totalRx()
                }
            } catch (e: Exception) {
                // ignore stats error
            }
        }
        kotlinx.coroutines.delay(1000)
    }
}
