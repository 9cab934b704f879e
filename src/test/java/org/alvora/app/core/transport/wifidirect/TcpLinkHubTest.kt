/*
 * Runs two link hubs against each other over loopback. One hub listens on a port the system picks,
 * and a second hub dials it. The tests check four things: the handshake, delivery of a frame with
 * its acknowledgement, the guard on sends to a stale link id, and refusal of a dialer whose master
 * secret differs. Each hub's listener callbacks become tagged strings on a blocking queue, and the
 * test thread waits for the first event with a given prefix. Every hub built is recorded, so the
 * @After step can close it before cancelling the shared scope.
 */
package org.alvora.app.core.transport.wifidirect

import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.TransportLinkSendResult
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TcpLinkHubTest {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others in this shared
     * parent. The scope is cancelled only in closeHubs, after every hub is closed.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val hubs = mutableListOf<TcpLinkHub>()

    /**
     * Carries events from the hubs' threads to the test thread. Each callback becomes a prefixed
     * string on a thread-safe queue.
     */
    private class Events : TcpLinkHub.Listener {
        val queue = LinkedBlockingQueue<String>()
        val linkIds = mutableMapOf<String, Long>()
        override fun onListening(port: Int) { queue.put("listening:$port") }
        override fun onLinkReady(remotePeerId: String, linkId: Long) {
            // The map is written before the matching queue put. So once the test has taken that
            // "ready:" event, this entry is visible to it.
            linkIds[remotePeerId] = linkId
            queue.put("ready:$remotePeerId")
        }
        override fun onFrame(remotePeerId: String, frame: ByteArray) { queue.put("frame:$remotePeerId:${String(frame)}") }
        override fun onSendResult(remotePeerId: String, requestId: Long, acknowledged: Boolean, detail: String) {
            queue.put("sent:$requestId:$acknowledged")
        }
        override fun onLinkClosed(remotePeerId: String?, linkId: Long, detail: String) { queue.put("closed:$remotePeerId") }
        override fun onPeerRejected(remotePeerId: String, detail: String) { queue.put("rejected:$remotePeerId") }
        override fun onFailure(detail: String) { queue.put("failure:$detail") }

        // Events with any other prefix are discarded, so they can't be awaited afterwards. Each
        // poll waits up to 10 s, which makes the test fail when no event at all arrives within 10
        // s.
        fun await(prefix: String): String {
            while (true) {
                val event = queue.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $prefix event")
                if (event.startsWith(prefix)) return event
            }
        }
    }

    /**
     * All hubs share the incident namespace. The master secret is 32 bytes, all equal to [secret],
     * so hubs built with the same byte get identical secrets. The allow-list check accepts every
     * peer, so it never causes a refusal here.
     */
    private fun hub(peerId: String, secret: Byte, events: Events): TcpLinkHub =
        TcpLinkHub(
            LinkHandshakeIdentity(peerId, "incident-1"),
            TransportSecurityMaterial.fromMasterSecret("incident-1", ByteArray(32) { secret }),
            maximumFrameBytes = 4096,
            outgoingQueueCapacity = 8,
            handshakeTimeoutMillis = 5_000,
            acknowledgementTimeoutMillis = 5_000,
            heartbeatIntervalMillis = 10_000,
            heartbeatTimeoutMillis = 30_000,
            parentScope = scope,
            isPeerAllowed = { true },
            listener = events,
        ).also(hubs::add)

    private fun listeningHub(events: Events): Int {
        // Port 0 lets the system choose a free port. The real port is read back from the
        // "listening:<port>" event.
        hub("peer-a", 7, events).startListening(0)
        return events.await("listening:").substringAfter(':').toInt()
    }

    @After
    fun closeHubs() {
        hubs.forEach { it.close() }
        scope.cancel()
    }

    @Test
    fun hubsHandshakeOnLoopbackAndPassAnAcknowledgedFrame() {
        val a = Events()
        val port = listeningHub(a)
        val b = Events()
        val hubB = hub("peer-b", 7, b)
        hubB.dial(InetAddress.getLoopbackAddress(), "peer-a", port, 5_000)

        assertEquals("ready:peer-a", b.await("ready:"))
        assertEquals("ready:peer-b", a.await("ready:"))
        // Acceptance returns true here. The peer's acknowledgement arrives later as "sent:1:true"
        // on b's queue.
        assertTrue(hubB.sendTo("peer-a", 1L, "hello".toByteArray()))
        assertEquals("frame:peer-b:hello", a.await("frame:"))
        assertEquals("sent:1:true", b.await("sent:"))

        // The per-link form refuses a link id that is not the peer's current link.
        val linkId = b.linkIds.getValue("peer-a")
        assertEquals(TransportLinkSendResult.CLOSED, hubB.send("peer-a", linkId + 1, 2L, "stale".toByteArray()))
        // Only the id reported by onLinkReady for this peer is accepted.
        assertEquals(TransportLinkSendResult.ACCEPTED, hubB.send("peer-a", linkId, 3L, "again".toByteArray()))
        assertEquals("frame:peer-b:again", a.await("frame:"))
    }

    @Test
    fun hubWithAnotherKeyIsRefused() {
        val a = Events()
        val port = listeningHub(a)
        val c = Events()
        // Byte 9 instead of 7 gives this hub a different master secret from the listening hub.
        val hubC = hub("peer-c", 9, c)
        val failures = LinkedBlockingQueue<String>()
        // Dial failures come through onDialFailure rather than the listener. The dial timeout is 2
        // s.
        hubC.dial(InetAddress.getLoopbackAddress(), "peer-a", port, 2_000, onDialFailure = failures::put)

        val failure = failures.poll(10, TimeUnit.SECONDS)
        assertTrue("dial failure: $failure", failure != null)
        // This sees only events already queued when the failure was reported, and neither side may
        // have reported a ready link.
        assertTrue(a.queue.none { it.startsWith("ready:") } && c.queue.none { it.startsWith("ready:") })
    }
}
