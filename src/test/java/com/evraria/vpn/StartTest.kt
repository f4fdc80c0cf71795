/*
 * Drives the app's start-up under Robolectric against the in-memory API server. Each test first
 * sets up server, preference or system-property state, then launches the activity. It then waits
 * for the screen the start-up path should reach: the main screen for a known device, registration
 * for an unknown device or a refused token, the no-internet screen, or a toast and finish when the
 * server is unreachable.
 */
package com.evraria.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import android.content.Intent
import java.io.File
import java.net.ServerSocket
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTestBase() {

    @Test
    fun knownDeviceOpensMainScreenWithItsAccount() {
        val user = knownUser(balance = 150)
        // The switch flag is stored as on before launch, so the later check for 0 shows that
        // start-up actively cleared it.
        context.getSharedPreferences("vpn_status", 0).edit().putInt("btn_status", 1).commit()
        val activity = launch()
        waitText("150 руб.")
        compose.onNodeWithText(user.promoCode).assertIsDisplayed()
        assertEquals(user.devices[0].connectToken, activity.connectToken)
        // No system VPN is up, so the stored flag from an earlier run is stale.
        assertEquals(0, storedStatus())
        assertFalse(activity.isVpnEnabled)
        // The server's version code is left unchanged here, so no update banner may appear.
        assertTrue(gone("Доступна новая версия"))
    }

    @Test
    fun newerVersionOnServerOffersUpdateThatOpensInstaller() {
        knownUser()
        // One above the app's own build is enough to trigger the update offer.
        server.versionCode = BuildConfig.VERSION_CODE + 1
        val activity = launch()
        waitText("Доступна новая версия")
        click("Обновить")
        var intent: Intent? = null
        // The installer intent only follows the download, so this polls until the activity has
        // started something.
        waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("content://com.evraria.vpn.provider/updates/update.apk", intent!!.data.toString())
        // The saved file holds exactly what the server's /app.apk serves.
        assertEquals("stub apk\n", File(activity.filesDir, "updates/update.apk").readText())
    }

    @Test
    fun unknownDeviceOpensRegistration() {
        launch()
        waitText("поехали")
    }

    @Test
    fun yesterdaysTokenIsRefusedAndTheDeviceMustRegister() {
        knownUser()
        // Moving the server's day one ahead makes the token the app builds from today's date stale
        // to the server, which refuses it.
        server.today = LocalDate.now().plusDays(1)
        launch()
        waitText("поехали")
    }

    @Test
    fun failedConnectivityCheckShowsNoInternetScreen() {
        knownUser()
        // ServerSocket(0) takes a free port and closes it at once through use, so the connectivity
        // check connects to a port with nothing listening.
        System.setProperty("vpn.check.port", ServerSocket(0).use { it.localPort }.toString())
        launch()
        waitText("Нет интернета")
    }

    @Test
    fun noServerShowsToastAndFinishes() {
        // The server stops before launch, so no request can succeed.
        server.stop()
        val activity = launch()
        waitToast("Нет связи с сервером, проверьте интернет!")
        waitFor { activity.isFinishing }
    }
}
