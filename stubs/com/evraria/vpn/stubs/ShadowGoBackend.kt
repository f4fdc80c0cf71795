// Stand-in for the device under Robolectric: WireGuard's GoBackend needs its native library
// (libwg-go) and a TUN device, neither of which can exist under the JVM. This shadow (registered in
// robolectric.properties) keeps each tunnel's state and config in memory. No traffic flows, so its
// statistics are the per-peer counts tests set in rxBytes / txBytes (0 by default).
package com.evraria.vpn.stubs

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {

    // Per backend instance (as the real one's), by tunnel name.
    private val states = mutableMapOf<String, Tunnel.State>()
    val configs = mutableMapOf<String, Config>()

    @Implementation
    fun __constructor__(context: Context) {
    }

    @Implementation
    fun getRunningTunnelNames(): Set<String> = states.filterValues { it == Tunnel.State.UP }.keys.toSet()

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    @Throws(Exception::class)
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val old = getState(tunnel)
        val new = if (state != Tunnel.State.TOGGLE) state else Tunnel.State.of(old != Tunnel.State.UP)
        if (new == Tunnel.State.UP) {
            configs[tunnel.name] = config ?: throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
        }
        states[tunnel.name] = new
        if (new != old) tunnel.onStateChange(new)
        return new
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        // Statistics' constructor and add(key, rx, tx, handshake) are package-private.
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val add = Statistics::class.java.getDeclaredMethod(
            "add", Key::class.java, Long::class.java, Long::class.java, Long::class.java
        ).apply { isAccessible = true }
        if (getState(tunnel) == Tunnel.State.UP) {
            // The last-handshake time is always 0 in this stub.
            configs[tunnel.name]?.peers?.forEach { add.invoke(stats, it.publicKey, rxBytes, txBytes, 0L) }
        }
        return stats
    }

    companion object {
        // Bytes a device would report per peer of an UP tunnel. Robolectric runs @Resetter only for
        // ShadowProvider shadows, not ones listed in robolectric.properties: tests call reset().
        @JvmStatic
        var rxBytes: Long = 0

        @JvmStatic
        var txBytes: Long = 0

        @Resetter
        @JvmStatic
        fun reset() {
            rxBytes = 0
            txBytes = 0
        }
    }
}
