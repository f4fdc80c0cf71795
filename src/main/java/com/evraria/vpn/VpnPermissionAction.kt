/*
 * Handles the system VPN consent result: the tunnel starts with the stored connect token only
 * after approval.
 */
package com.evraria.vpn

import android.app.Activity
import androidx.activity.result.ActivityResult

internal fun vpnPermissionResult(activity: MainActivity, result: ActivityResult) {
    // A refused permission starts nothing.
    if (result.resultCode == Activity.RESULT_OK) {
        activity.executeStartVpn(activity.connectToken)
    }
}
