package org.alvora.app.core.mesh

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportStartResult

/** Test transport: frames go straight to the joined transport's event stream. */
class InMemoryTransport(private val localPeerId: String) : MeshTransport {
    private var remote: InMemoryTransport? = null
    private val eventQueue = Channel<MeshTransportEvent>(Channel.UNLIMITED)
    private val requestIds = AtomicLong()
    private val mutableSnapshot = MutableStateFlow(MeshTransportSnapshot())

    override val snapshot: StateFlow<MeshTransportSnapshot> = mutableSnapshot
    override val events: Flow<MeshTransportEvent> = eventQueue.receiveAsFlow()

    override suspend fun start(): TransportStartResult {
        mutableSnapshot.value = MeshTransportSnapshot(
            phase = MeshTransportPhase.DISCOVERING, running = true, localPeerId = localPeerId,
        )
        val other = remote
        if (other != null && other.snapshot.value.running) {
            link()
            other.link()
        }
        return TransportStartResult.Started
    }

    private fun link() {
        val peer = requireNotNull(remote).localPeerId
        mutableSnapshot.update { it.copy(phase = MeshTransportPhase.LINKED, linkedPeerIds = setOf(peer)) }
        eventQueue.trySend(MeshTransportEvent.LinkOpened(peer, linkId = 1L, localIsGroupOwner = false))
    }

    /** Both sides lose the link, as when the radio drops it. */
    fun drop() {
        val other = requireNotNull(remote)
        listOf(this to other, other to this).forEach { (side, peer) ->
            side.mutableSnapshot.update { it.copy(linkedPeerIds = emptySet()) }
            side.eventQueue.trySend(MeshTransportEvent.LinkClosed(peer.localPeerId, linkId = 1L, detail = "dropped"))
        }
    }

    override suspend fun send(peerId: String, frame: ByteArray): TransportEnqueueResult {
        val other = remote?.takeIf { it.localPeerId == peerId && peerId in snapshot.value.linkedPeerIds }
            ?: return TransportEnqueueResult.Rejected("Peer is not linked")
        other.eventQueue.trySend(MeshTransportEvent.FrameReceived(localPeerId, frame.copyOf(), System.currentTimeMillis()))
        return TransportEnqueueResult.Queued(requestIds.incrementAndGet())
    }

    override suspend fun stop() {
        mutableSnapshot.value = MeshTransportSnapshot()
    }

    companion object {
        fun pair(first: String, second: String): Pair<InMemoryTransport, InMemoryTransport> {
            val a = InMemoryTransport(first)
            val b = InMemoryTransport(second)
            a.remote = b
            b.remote = a
            return a to b
        }
    }
}
