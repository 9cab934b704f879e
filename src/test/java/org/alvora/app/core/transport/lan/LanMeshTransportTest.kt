/*
 * Runs two LanMeshTransport instances in one process to check that a resolved peer gets linked and
 * receives a frame. FakeDiscovery captures each side's advertisement and listener. The dialer is
 * then handed a LanResolvedService built from the listener's advertisement, on a shadow network
 * whose sockets connect to loopback. pumpUntil drains the main looper while the test waits on the
 * dialer's snapshot and the listener's event channel.
 */
package org.alvora.app.core.transport.lan

import android.content.Context
import android.content.pm.PackageManager
import android.net.Network
import android.os.Looper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import kotlinx.coroutines.runBlocking
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportStartResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class LanMeshTransportTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Stands in for NSD: keeps what the transport advertises and its listener. */
    private class FakeDiscovery : LanDiscovery {
        var advertisement: LanAdvertisedService? = null
        var listener: LanDiscovery.Listener? = null
        // start only records its arguments; the test later calls the stored listener itself to
        // simulate a found service.
        override fun start(advertisement: LanAdvertisedService, listener: LanDiscovery.Listener) {
            this.advertisement = advertisement
            this.listener = listener
        }
        override fun stop() = Unit
        override fun restart() = Unit
    }

    /** Dials to the advertised documentation address land on the peer's loopback listener. */
    private class LoopbackSocketFactory : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                // Only the port is kept, so the requested port is dialed on the loopback address
                // instead of the requested host.
                val port = (endpoint as InetSocketAddress).port
                super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout)
            }
        }
        /**
         * The host-and-port overloads throw, so this factory only serves an unconnected socket
         * followed by connect.
         */
        override fun createSocket(host: String, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
            throw UnsupportedOperationException()
        override fun createSocket(host: InetAddress, port: Int): Socket = throw UnsupportedOperationException()
        override fun createSocket(address: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
            throw UnsupportedOperationException()
    }

    /**
     * Both transports use the same incident and 32-byte master secret, so their security material
     * matches. discoveryFactory ignores its arguments and returns the given fake.
     */
    private fun transport(peerId: String, discovery: FakeDiscovery) =
        LanMeshTransport(
            context,
            LanTransportConfig(localPeerId = peerId, incidentNamespace = "incident-1"),
            TransportSecurityMaterial.fromMasterSecret("incident-1", ByteArray(32) { 5 }),
            discoveryFactory = { _, _ -> discovery },
        )

    private fun pumpUntil(condition: () -> Boolean) {
        // Each pass runs the main looper's pending tasks and sleeps 20 ms, failing with "timed
        // out" after 15 seconds.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun resolvedPeerGetsALinkAndAFrame() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        // The dialing side is the one the election lets dial at once.
        val (dialerId, listenerId) = if (LanDialPolicy.shouldInitiate("node-a", "node-b")) {
            "node-a" to "node-b"
        } else {
            "node-b" to "node-a"
        }
        val dialerDiscovery = FakeDiscovery()
        val listenerDiscovery = FakeDiscovery()
        val dialer = transport(dialerId, dialerDiscovery)
        val listener = transport(listenerId, listenerDiscovery)
        assertEquals(TransportStartResult.Started, runBlocking { dialer.start() })
        assertEquals(TransportStartResult.Started, runBlocking { listener.start() })
        // Both start calls must have reached discovery before the advertisement can be replayed to
        // the dialer.
        pumpUntil { dialerDiscovery.listener != null && listenerDiscovery.advertisement != null }

        val advertised = checkNotNull(listenerDiscovery.advertisement)
        val network: Network = ShadowNetwork.newInstance(101)
        shadowOf(network).setSocketFactory(LoopbackSocketFactory())
        checkNotNull(dialerDiscovery.listener).onServiceFound(
            LanResolvedService(
                key = LanServiceKey.from(advertised.instanceName, advertised.serviceType, network),
                instanceName = advertised.instanceName,
                serviceType = advertised.serviceType,
                port = advertised.port,
                addresses = listOf(InetAddress.getByName("192.0.2.10")),
                network = network,
                attributes = advertised.attributes.mapValues { it.value.toByteArray() },
            ),
        )
        // The test waits for the listener id to appear in the dialer's snapshot before sending.
        pumpUntil { listenerId in dialer.snapshot.value.linkedPeerIds }

        val queued = runBlocking { dialer.send(listenerId, "over the LAN".toByteArray()) }
        assertTrue(queued is TransportEnqueueResult.Queued)
        var received: MeshTransportEvent.FrameReceived? = null
        pumpUntil {
            // Each pass drains every event currently in the channel and keeps the first
            // FrameReceived. If a pass finds none, the value from an earlier pass is kept.
            received = generateSequence { listener.eventChannel.tryReceive().getOrNull() }
                .filterIsInstance<MeshTransportEvent.FrameReceived>()
                .firstOrNull() ?: received
            received != null
        }
        assertEquals(dialerId, received!!.peerId)
        assertEquals("over the LAN", String(received!!.frame))
    }
}
