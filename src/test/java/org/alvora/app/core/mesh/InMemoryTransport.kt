package org.alvora.app.core.mesh

import java.util.concurrent.ConcurrentHashMap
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

/** Test transport: frames go straight to the event stream of a joined transport. */
class InMemoryTransport(private val localPeerId: String) : MeshTransport {
    private val remotes = ConcurrentHashMap<String, InMemoryTransport>()
    private val eventQueue = Channel<MeshTransportEvent>(Channel.UNLIMITED)
    private val requestIds = AtomicLong()
    private val mutableSnapshot = MutableStateFlow(MeshTransportSnapshot())

    override val snapshot: StateFlow<MeshTransportSnapshot> = mutableSnapshot
    override val events: Flow<MeshTransportEvent> = eventQueue.receiveAsFlow()

    override suspend fun start(): TransportStartResult {
        mutableSnapshot.value = MeshTransportSnapshot(
            phase = MeshTransportPhase.DISCOVERING, running = true, localPeerId = localPeerId,
        )
        remotes.values.filter { it.snapshot.value.running }.forEach { other ->
            link(other.localPeerId)
            other.link(localPeerId)
        }
        return TransportStartResult.Started
    }

    private fun link(peer: String) {
        mutableSnapshot.update { it.copy(phase = MeshTransportPhase.LINKED, linkedPeerIds = it.linkedPeerIds + peer) }
        eventQueue.trySend(MeshTransportEvent.LinkOpened(peer, linkId = 1L, localIsGroupOwner = false))
    }

    /** Both sides lose the link, as when the radio drops it. */
    fun drop(peer: String) {
        val other = requireNotNull(remotes[peer])
        listOf(this to other, other to this).forEach { (side, lost) ->
            side.mutableSnapshot.update { it.copy(linkedPeerIds = it.linkedPeerIds - lost.localPeerId) }
            side.eventQueue.trySend(MeshTransportEvent.LinkClosed(lost.localPeerId, linkId = 1L, detail = "dropped"))
        }
    }

    override suspend fun send(peerId: String, frame: ByteArray): TransportEnqueueResult {
        val other = remotes[peerId]?.takeIf { peerId in snapshot.value.linkedPeerIds }
            ?: return TransportEnqueueResult.Rejected("Peer is not linked")
        other.eventQueue.trySend(MeshTransportEvent.FrameReceived(localPeerId, frame.copyOf(), System.currentTimeMillis()))
        return TransportEnqueueResult.Queued(requestIds.incrementAndGet())
    }

    override suspend fun stop() {
        mutableSnapshot.value = MeshTransportSnapshot()
    }

    companion object {
        /** One transport per node; each neighbouring pair is in radio range. */
        fun chain(vararg peerIds: String): List<InMemoryTransport> {
            val transports = peerIds.map(::InMemoryTransport)
            transports.zipWithNext { a, b ->
                a.remotes[b.localPeerId] = b
                b.remotes[a.localPeerId] = a
            }
            return transports
        }
    }
}
