/*
 * Snapshot of one Wi-Fi network with its link properties and frequency. The monitor sets the
 * frequency to 0 when the transport info is not a WifiInfo.
 */
package org.alvora.app.core.transport.lan

import android.net.LinkProperties
import android.net.Network
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Data-class equality over all three fields is what the monitor uses to skip publishing unchanged
 * snapshots.
 */
internal data class WifiLanNetwork(
    val network: Network,
    val linkProperties: LinkProperties,
    val frequencyMhz: Int,
) {
    /** この Wi-Fi の既定経路の IPv4 gateway を、アドレスの重複なしで返す。 */
    val ipv4DefaultGateways: List<InetAddress>
        get() = linkProperties.routes
            .asSequence()
            .filter { route -> route.isDefaultRoute && route.gateway is Inet4Address }
            .mapNotNull { route -> route.gateway }
            .distinctBy { gateway -> gateway.hostAddress }
            .toList()
}
