/*
 * Shows a long toast with a fixed no-connection message on the activity.
 */
package com.evraria.vpn

internal suspend fun showNoNetworkToast(activity: MainActivity) {
    android.widget.Toast.makeText(activity, "Нет связи с сервером, проверьте интернет!", android.widget.Toast.LENGTH_LONG).show()
}
