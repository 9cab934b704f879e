package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager

/**
 * Captures the run, channel, generation, peer and start time so handleChannelEvent knows which
 * setup raised this event.
 */
class PeerEventLambda(
    private val transport: WifiDirectMeshTransport,
    private val runId: Long,
    private val channel: WifiP2pManager.Channel,
    private val generation: Long,
    private val peer: DiscoveredWifiDirectPeer,
    private val startedAt: Long
) : Function1<Int, Any?> {

    override fun invoke(reason: Int) {
        transport.handleChannelEvent(
            runId = runId,
            channel = channel,
            callbackSetupGeneration = generation,
            peer = peer,
            startedAt = startedAt,
            reason = reason
        )
    }
}
