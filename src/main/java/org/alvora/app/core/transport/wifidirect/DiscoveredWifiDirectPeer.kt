/*
 * Describes a peer found over Wi-Fi Direct. publicModel copies all five fields by position into a
 * TransportPeer, so both parameter orders must stay matched.
 */
package org.alvora.app.core.transport.wifidirect

import org.alvora.app.core.transport.TransportPeer

data class DiscoveredWifiDirectPeer(
    val peerId: String,
    val deviceAddress: String,
    val protocolVersion: Int,
    val tcpPort: Int,
    val lastSeenMillis: Long,
) {
    fun publicModel(): TransportPeer =
        TransportPeer(
            peerId,
            deviceAddress,
            protocolVersion,
            tcpPort,
            lastSeenMillis,
        )
}
