/*
 * Exercises the main screen's VPN switch end to end, with ShadowGoBackend standing in for
 * WireGuard's backend and ShadowVpnService's prepare result deciding whether the permission dialog
 * is needed. Most tests start from connect(), which switches on and checks that the tunnel is UP
 * with the address the server assigned. They then switch off, drop the tunnel directly, or report
 * the system VPN as lost, and expect both the button and the stored flag to return to off. The
 * other tests cover a refused permission, a zero balance and a server that no longer knows the
 * device's connect token.
 */
package com.evraria.vpn

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import com.evraria.vpn.stubs.ShadowGoBackend
import com.wireguard.android.backend.Tunnel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTestBase() {

    // VPN permission already granted, unless a test asks for the dialog.
    @Before
    fun grantVpnPermission() = ShadowVpnService.setPrepareResult(null)

    /**
     * The prepare result is static shadow state, so it is cleared after each test and cannot leak
     * into later tests.
     */
    @After
    fun resetVpnPermission() = ShadowVpnService.reset()

    private fun connect(): MainActivity {
        val user = knownUser()
        val activity = launch()
        click("Включить\nVPN")
        waitToast("VPN подключен!")
        waitText("Отключить\nVPN")
        // This reads the config the activity handed to the backend when bringing "maska_tunnel"
        // up; getValue throws if the tunnel was never brought up.
        val config = Shadow.extract<ShadowGoBackend>(activity.backend).configs.getValue("maska_tunnel")
        assertEquals(Tunnel.State.UP, activity.backend!!.getState(activity.tunnel))
        // The stub server assigns 10.8.0.(2 + (id − 1) % 253), which equals id + 1 for ids 1 to
        // 253; for example, device 1 gets 10.8.0.2.
        assertEquals("10.8.0.${user.devices[0].id + 1}/32", config.`interface`.addresses.single().toString())
        return activity
    }

    @Test
    fun switchOnBringsTunnelUpAndShowsItsTraffic() {
        // 5 × 1024 × 1024 bytes shows as "5.0", so the screen divides by 1,048,576; 50,000 bytes
        // is then about 0.048, shown as "0.05".
        ShadowGoBackend.rxBytes = 5L * 1024 * 1024
        ShadowGoBackend.txBytes = 50_000
        connect()
        assertEquals(1, storedStatus())
        waitText("5.0 мб.")
        waitText("0.05 мб.")
    }

    @Test
    fun switchOffBringsTunnelDown() {
        val activity = connect()
        click("Отключить\nVPN")
        waitText("Включить\nVPN")
        assertEquals(Tunnel.State.DOWN, activity.backend!!.getState(activity.tunnel))
        assertEquals(0, storedStatus())
    }

    @Test
    fun tunnelGoingDownByItselfTurnsSwitchOff() {
        val activity = connect()
        // Changing the state directly on the backend bypasses the UI; the shadow then calls
        // tunnel.onStateChange, and the app must react to that callback alone.
        activity.backend!!.setState(activity.tunnel, Tunnel.State.DOWN, null)
        waitText("Включить\nVPN")
        assertEquals(0, storedStatus())
    }

    @Test
    fun statusServiceClearsFlagWhenSystemVpnGoesAway() {
        val activity = connect()
        assertEquals(VpnStatusService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // Robolectric does not run started services, so a separate instance is built here;
        // creating it registers the network callbacks used below.
        val service = Robolectric.buildService(VpnStatusService::class.java).create().get()
        val connectivity = service.getSystemService(ConnectivityManager::class.java)
        // Every registered callback is told that a network was lost, which simulates the system
        // VPN going away.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitText("Включить\nVPN")
        assertEquals(0, storedStatus())
    }

    @Test
    fun vpnPermissionIsAskedAndRefusalStartsNothing() {
        // A non-null prepare intent means permission is not yet granted, so the switch must open
        // the system dialog first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        knownUser()
        val activity = launch()
        click("Включить\nVPN")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitFor { true }
        // A cancelled dialog must lead to no connect attempt, so no toast may appear.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        click("Включить\nVPN")
        val again = shadowOf(activity).nextStartedActivityForResult
        // On the second attempt the dialog is accepted, so the same path now connects.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        waitToast("VPN подключен!")
    }

    @Test
    fun zeroBalanceShowsAlertInsteadOfConnecting() {
        knownUser(balance = 0)
        val activity = launch()
        click("Включить\nVPN")
        waitText("Недостаточно средств")
        // The alert replaces the connect attempt, so the tunnel is never brought up.
        assertEquals(Tunnel.State.DOWN, activity.backend!!.getState(activity.tunnel))
    }

    @Test
    fun configRefusedByServerShowsToast() {
        val user = knownUser()
        launch()
        waitText("Включить\nVPN")
        // The device list is emptied only after the main screen has loaded, so the app still holds
        // a connect token that the server no longer finds.
        user.devices.clear()
        click("Включить\nVPN")
        waitToast("Не удалось получить конфиг от сервера")
        assertEquals(0, storedStatus())
    }
}
