/*
 * Runs one peer link over a blocking socket: start() launches a lifecycle watcher, a handshake
 * timeout and connectionLoop, which exchanges HELLO and AUTHENTICATION packets, installs link
 * keys, then starts the writer, pong-reply and heartbeat coroutines and reads frames on its own
 * coroutine. Every outbound frame goes through the outgoing channel, so writerLoop is the only
 * writer after the handshake and numbers frames in queue order. pendingRequestIds is shared by
 * send, acknowledgements, acknowledgement timeouts and closing; whichever removes an id first
 * reports its outcome. closeWithDetail is the single idempotent shutdown path, and onClosed is
 * held back while onReady is still running.
 */
package org.alvora.app.core.transport.wifidirect

import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.MeshLinkProtocol
import org.alvora.app.core.transport.TransportLinkKeys
import org.alvora.app.core.transport.TransportSecurityMaterial

/**
 * Owns a connected socket: validates its single peer, completes a mutual
 * challenge/response handshake, derives link keys, and only then
 * admits authenticated Data/Ack/Ping/Pong frames.
 */
internal class FramedDuplexConnection(
    private val socket: Socket,
    private val localIdentity: LinkHandshakeIdentity,
    private val expectedRemotePeerId: String?,
    private val securityMaterial: TransportSecurityMaterial,
    private val maximumFrameBytes: Int,
    outgoingQueueCapacity: Int,
    private val handshakeTimeoutMillis: Long,
    private val acknowledgementTimeoutMillis: Long,
    private val heartbeatIntervalMillis: Long,
    private val heartbeatTimeoutMillis: Long,
    parentScope: CoroutineScope,
    private val listener: Listener,
    private val heartbeatDelay: suspend (Long) -> Unit = { delayMillis -> delay(delayMillis) },
    private val handshakeNonceSource: () -> ByteArray = Companion::newHandshakeNonce
) : AutoCloseable {

    // Callbacks run on the connection's coroutines or on the closing thread; any exception they
    // throw is swallowed by safely.
    interface Listener {
        /**
         * Called at most once, after keys are installed and the writer is running but before the
         * heartbeat and reader loop start, so send() already works here.
         */
        fun onReady(
            connection: FramedDuplexConnection,
            remoteIdentity: LinkHandshakeIdentity
        )

        /**
         * Runs on the reader coroutine before the Ack is queued, so a slow handler delays further
         * reads.
         */
        fun onFrame(
            connection: FramedDuplexConnection,
            remotePeerId: String,
            requestId: Long,
            frame: ByteArray
        )

        /**
         * Reported only for ids still pending, so a late Ack after a timeout or close is ignored.
         */
        fun onAcknowledged(
            connection: FramedDuplexConnection,
            remotePeerId: String,
            requestId: Long
        )

        /**
         * Comes from an acknowledgement timeout or from closing; remotePeerId is null when the
         * link closed before the handshake finished.
         */
        fun onSendFailed(
            connection: FramedDuplexConnection,
            remotePeerId: String?,
            requestId: Long,
            detail: String
        )

        /**
         * Delivered at most once, and never before onReady returns.
         */
        fun onClosed(
            connection: FramedDuplexConnection,
            remotePeerId: String?,
            detail: String
        )
    }

    // Each item is written by writerLoop as one authenticated frame and uses one outbound sequence
    // number.
    private sealed interface Outbound {
        data class Data(
            val requestId: Long,
            val payload: ByteArray
        ) : Outbound
        data class Ack(val requestId: Long) : Outbound
        data class Ping(val nonce: Long) : Outbound
        data class Pong(val nonce: Long) : Outbound
    }

    // Lets publishClosed park the closing details while onReady is still running.
    private data class ClosedNotification(
        val remotePeerId: String?,
        val detail: String
    )

    // Child of the parent's Job, if it has one, so cancelling the parent stops this link, while
    // cancelling it leaves the parent alone; as a supervisor, one failing child does not cancel
    // its siblings.
    private val connectionJob = SupervisorJob(parentScope.coroutineContext[Job])
    // IO dispatcher because socket reads and writes block their thread.
    private val scope = CoroutineScope(
        parentScope.coroutineContext +
            connectionJob +
            Dispatchers.IO +
            CoroutineName("AlvoRa-framed-link")
    )
    // Bounded, and enqueued with trySend, so a full queue fails fast instead of suspending the
    // caller.
    private val outgoing = Channel<Outbound>(capacity = outgoingQueueCapacity)
    // Conflated: if several Pings arrive before replies are queued, only the latest nonce gets a
    // Pong.
    private val pendingPongReplies = Channel<Long>(capacity = Channel.CONFLATED)
    // A successful remove claims the id, so the Ack, the timeout and close never all report the
    // same request.
    private val pendingRequestIds = ConcurrentHashMap.newKeySet<Long>()
    private val acknowledgementJobs = ConcurrentHashMap<Long, Job>()
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val listenerNotificationLock = Any()
    private val linkKeys = AtomicReference<TransportLinkKeys?>()
    private val heartbeatNonces = AtomicLong(1L)
    // Keeps at most one Ping queued or being written at a time.
    private val heartbeatProbeQueued = AtomicBoolean(false)
    private val liveness: HeartbeatLiveness
    // These four fields are read and written only under listenerNotificationLock.
    private var closedNotificationPublished = false
    private var readyNotificationRunning = false
    private var readyNotificationStarted = false
    private var pendingClosedNotification: ClosedNotification? = null
    // Written by start, connectionLoop and closeWithDetail, which may run on different threads.
    @Volatile
    private var handshakeTimeoutJob: Job? = null
    @Volatile
    private var heartbeatJob: Job? = null

    init {
        require(localIdentity.incidentNamespace == securityMaterial.incidentNamespace) {
            "Identity namespace does not match transport security material"
        }
        require(maximumFrameBytes in 1..MeshLinkProtocol.MAXIMUM_FRAME_BYTES) {
            "maximumFrameBytes is out of range"
        }
        require(outgoingQueueCapacity in 1..4_096) {
            "outgoingQueueCapacity is out of range"
        }
        require(handshakeTimeoutMillis > 0L) {
            "handshakeTimeoutMillis must be positive"
        }
        require(acknowledgementTimeoutMillis > 0L) {
            "acknowledgementTimeoutMillis must be positive"
        }
        require(heartbeatIntervalMillis > 0L) {
            "heartbeatIntervalMillis must be positive"
        }
        // This makes missedProbeThreshold at least 2.
        require(heartbeatTimeoutMillis > heartbeatIntervalMillis) {
            "heartbeatTimeoutMillis must exceed heartbeatIntervalMillis"
        }
        liveness = HeartbeatLiveness(missedProbeThreshold())
        socket.keepAlive = true
        socket.tcpNoDelay = true
        // Bounds each blocking handshake read; Socket.soTimeout is an Int, so longer values are
        // capped. connectionLoop later swaps in the heartbeat timeout.
        socket.soTimeout = handshakeTimeoutMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    // Set only after the peer's proof has been verified.
    @Volatile
    var remotePeerId: String? = null
        private set

    val isReady: Boolean
        get() = !closed.get() && remotePeerId != null && linkKeys.get() != null

    fun start() {
        // A second call throws IllegalStateException.
        check(started.compareAndSet(false, true)) { "Connection already started" }
        if (!connectionJob.isActive || closed.get()) {
            closeWithDetail("Connection scope is not active")
            return
        }
        // Started UNDISPATCHED so it is already suspended inside the try when start returns; any
        // cancellation of connectionJob, including one from the parent, then runs the finally and
        // closes the link.
        scope.launch(
            context = Dispatchers.Default + CoroutineName("AlvoRa-link-lifecycle"),
            start = CoroutineStart.UNDISPATCHED
        ) {
            try {
                awaitCancellation()
            } finally {
                if (!closed.get()) closeWithDetail("Connection scope stopped")
            }
        }
        handshakeTimeoutJob = scope.launch(Dispatchers.Default + CoroutineName("AlvoRa-handshake-timeout")) {
            delay(handshakeTimeoutMillis)
            // Only closes if no link keys are installed yet.
            if (!closed.get() && linkKeys.get() == null) closeWithDetail("Handshake timed out")
        }
        scope.launch {
            connectionLoop()
        }
    }

    // Returns false if the link is not ready, the id is not positive, the frame is empty or larger
    // than maximumFrameBytes, the id is already pending, or the queue is full. For example, with
    // maximumFrameBytes = 1024 a 1025-byte frame is rejected.
    fun send(requestId: Long, frame: ByteArray): Boolean {
        if (!isReady || requestId <= 0L || frame.isEmpty() || frame.size > maximumFrameBytes) return false
        // The id is claimed before queueing so an Ack can find it, and released again if the queue
        // rejects the frame.
        if (!pendingRequestIds.add(requestId)) return false
        val queued = outgoing.trySend(Outbound.Data(requestId, frame)).isSuccess
        if (!queued) pendingRequestIds.remove(requestId)
        return queued
    }

    override fun close() {
        closeWithDetail("Connection closed")
    }

    // Only the first caller gets past the compareAndSet. Closing the socket unblocks the reader's
    // read, and the resulting SocketException finds closed already set and reports nothing more.
    fun closeWithDetail(detail: String) {
        if (!closed.compareAndSet(false, true)) return
        linkKeys.getAndSet(null)?.close()
        safely { socket.close() }
        // Ends writerLoop's iteration; frames still queued are never written and their ids are
        // reported as failed below.
        outgoing.close()
        pendingPongReplies.close()
        handshakeTimeoutJob?.cancel()
        handshakeTimeoutJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        acknowledgementJobs.values.forEach(Job::cancel)
        acknowledgementJobs.clear()
        val peerId = remotePeerId
        pendingRequestIds.forEach { requestId ->
            if (pendingRequestIds.remove(requestId)) {
                safely { listener.onSendFailed(this, peerId, requestId, detail) }
            }
        }
        // Cancels every coroutine of this link, including the lifecycle watcher, whose finally
        // then sees closed set.
        connectionJob.cancel()
        publishClosed(ClosedNotification(peerId, detail))
    }

    private suspend fun connectionLoop() {
        // If nonce generation fails, the link closes before anything is sent.
        val localNonce = try {
            handshakeNonceSource()
        } catch (failure: Exception) {
            closeWithDetail("Handshake nonce generation failed")
            return
        }
        var remoteNonce: ByteArray? = null
        var localProof: ByteArray? = null
        var remoteProof: ByteArray? = null
        var generatedLinkKeys: TransportLinkKeys? = null
        try {
            if (localNonce.size != TransportSecurityMaterial.HANDSHAKE_NONCE_BYTES) throw IOException("Handshake nonce source returned an invalid nonce")
            val localHello = WirePacket.Hello(localIdentity, localNonce)
            try {
                FrameCodec.writeHandshake(
                    socket.getOutputStream(),
                    localHello
                )
            } finally {
                localHello.nonce.fill(0)
            }
            // Blocks for at most the handshake soTimeout.
            val firstPacket = FrameCodec.readHandshake(socket.getInputStream())
            val remoteHello = firstPacket as? WirePacket.Hello
                ?: throw IOException("First packet was not HELLO")
            val remoteIdentity = remoteHello.identity
            val authenticatedRemoteNonce = remoteHello.nonce
            remoteNonce = authenticatedRemoteNonce
            // Checked before computing a proof, so a peer that fails these checks never receives
            // this side's proof.
            validateRemoteIdentity(remoteIdentity)
            // The proof covers both identities and both nonces, so it cannot be reused for another
            // peer or session.
            val localAuthenticationProof = securityMaterial.createHandshakeProof(
                prover = localIdentity,
                proverNonce = localNonce,
                verifier = remoteIdentity,
                verifierNonce = authenticatedRemoteNonce
            )
            localProof = localAuthenticationProof
            val localAuthentication = WirePacket.Authentication(localAuthenticationProof)
            try {
                FrameCodec.writeHandshake(
                    socket.getOutputStream(),
                    localAuthentication
                )
            } finally {
                localAuthentication.proof.fill(0)
            }
            val secondPacket = FrameCodec.readHandshake(socket.getInputStream())
            val remoteAuthentication = secondPacket as? WirePacket.Authentication
                ?: throw IOException("Second packet was not AUTHENTICATION")
            val receivedRemoteProof = remoteAuthentication.proof
            remoteProof = receivedRemoteProof
            // The same check with the roles swapped: the remote side proves over its own nonce and
            // ours.
            if (
                !securityMaterial.verifyHandshakeProof(
                    prover = remoteIdentity,
                    proverNonce = authenticatedRemoteNonce,
                    verifier = localIdentity,
                    verifierNonce = localNonce,
                    proof = receivedRemoteProof
                )
            ) {
                throw IOException("Peer authentication failed")
            }
            val createdLinkKeys = securityMaterial.deriveLinkKeys(
                local = localIdentity,
                localNonce = localNonce,
                remote = remoteIdentity,
                remoteNonce = authenticatedRemoteNonce
            )
            // Held here so the finally closes the keys if installation fails; cleared once they
            // are installed, so the installed keys are not closed there.
            generatedLinkKeys = createdLinkKeys
            check(linkKeys.compareAndSet(null, createdLinkKeys)) {
                "Link keys already installed"
            }
            generatedLinkKeys = null
            handshakeTimeoutJob?.cancel()
            handshakeTimeoutJob = null
            // A close that ran while the keys were being derived found linkKeys still null, so the
            // newly installed keys must be cleared here.
            if (closed.get()) {
                linkKeys.getAndSet(null)?.close()
                return
            }
            remotePeerId = remoteIdentity.peerId
            // From now on, a read that blocks longer than heartbeatTimeoutMillis throws a timeout,
            // which closes the link through the Throwable branch below.
            socket.soTimeout = heartbeatTimeoutMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            liveness.onValidInbound()
            // Null here means a close just cleared the keys.
            val authenticatedLinkKeys = linkKeys.get() ?: return
            // The writer and reply loops start before onReady so that frames and Pongs queued from
            // the callback are written.
            scope.launch {
                writerLoop(authenticatedLinkKeys)
            }
            scope.launch {
                heartbeatReplyLoop()
            }
            publishReady(remoteIdentity)
            if (closed.get()) return
            startHeartbeat()
            // Runs on this coroutine and returns only when the link is closing or a read fails.
            authenticatedReaderLoop(remoteIdentity, authenticatedLinkKeys)
        } catch (endOfStream: EOFException) {
            closeWithDetail("Remote peer closed the socket")
        } catch (failure: SocketException) {
            if (!closed.get()) {
                closeWithDetail("Socket failed: ${safeMessage(failure)}")
            }
        } catch (failure: Throwable) {
            if (!closed.get()) {
                closeWithDetail("Link failed: ${safeMessage(failure)}")
            }
        } finally {
            // Wipe handshake secrets once the link no longer needs them.
            localNonce.fill(0)
            remoteNonce?.fill(0)
            localProof?.fill(0)
            remoteProof?.fill(0)
            // Non-null only when keys were derived but never installed.
            generatedLinkKeys?.close()
            if (!closed.get()) closeWithDetail("Connection processing stopped")
        }
    }

    private fun validateRemoteIdentity(identity: LinkHandshakeIdentity) {
        if (identity.peerId == localIdentity.peerId) throw IOException("Peer id collision")
        if (identity.incidentNamespace != localIdentity.incidentNamespace) {
            throw IOException("Incident namespace mismatch")
        }
        // A null expected id accepts any peer other than this one, as long as the namespace
        // matches.
        if (expectedRemotePeerId != null && identity.peerId != expectedRemotePeerId) {
            throw IOException("HELLO peer id does not match expected identity")
        }
    }

    private suspend fun writerLoop(
        keys: TransportLinkKeys
    ) {
        // Starts at 1 and advances once per written frame of any type, in step with the peer
        // reader's expectedSequence.
        var outboundSequence = 1L
        try {
            for (outboundItem in outgoing) {
                when (outboundItem) {
                    is Outbound.Data -> {
                        FrameCodec.writeAuthenticated(
                            output = socket.getOutputStream(),
                            packet = WirePacket.Data(
                                outboundItem.requestId,
                                outboundItem.payload
                            ),
                            maximumFrameBytes = maximumFrameBytes,
                            sequence = outboundSequence,
                            keys = keys
                        )
                        outboundSequence = outboundSequence.next()
                        // The timer starts only after the write, so time spent waiting in the
                        // queue does not count against the acknowledgement.
                        startAcknowledgementTimeout(outboundItem.requestId)
                    }
                    is Outbound.Ack -> {
                        FrameCodec.writeAuthenticated(
                            output = socket.getOutputStream(),
                            packet = WirePacket.Acknowledgement(outboundItem.requestId),
                            maximumFrameBytes = maximumFrameBytes,
                            sequence = outboundSequence,
                            keys = keys
                        )
                        outboundSequence = outboundSequence.next()
                    }
                    is Outbound.Ping -> {
                        try {
                            // liveness hears about the probe before the write and again after it
                            // succeeds, so a probe whose write fails is never recorded as issued.
                            liveness.onProbeWriteStarted(outboundItem.nonce)
                            FrameCodec.writeAuthenticated(
                                output = socket.getOutputStream(),
                                packet = WirePacket.Ping(outboundItem.nonce),
                                maximumFrameBytes = maximumFrameBytes,
                                sequence = outboundSequence,
                                keys = keys
                            )
                            outboundSequence = outboundSequence.next()
                            liveness.onProbeIssued(outboundItem.nonce)
                        } finally {
                            // Cleared even if the write throws, so the heartbeat can queue another
                            // Ping.
                            heartbeatProbeQueued.set(false)
                        }
                    }
                    is Outbound.Pong -> {
                        FrameCodec.writeAuthenticated(
                            output = socket.getOutputStream(),
                            packet = WirePacket.Pong(outboundItem.nonce),
                            maximumFrameBytes = maximumFrameBytes,
                            sequence = outboundSequence,
                            keys = keys
                        )
                        outboundSequence = outboundSequence.next()
                    }
                }
            }
        } catch (failure: Throwable) {
            if (!closed.get()) {
                closeWithDetail("Write failed: ${safeMessage(failure)}")
            }
        }
    }

    private fun authenticatedReaderLoop(
        identity: LinkHandshakeIdentity,
        keys: TransportLinkKeys
    ) {
        // Passed to FrameCodec for each frame and advanced once per frame, mirroring the peer
        // writer's counter.
        var expectedSequence = 1L
        while (scope.isActive && !closed.get()) {
            val packet = FrameCodec.readAuthenticated(
                input = socket.getInputStream(),
                maximumFrameBytes = maximumFrameBytes,
                expectedSequence = expectedSequence,
                keys = keys
            )
            expectedSequence = expectedSequence.next()
            when (packet) {
                is WirePacket.Data -> {
                    liveness.onValidInbound()
                    safely { listener.onFrame(this, identity.peerId, packet.requestId, packet.payload) }
                    // A full queue closes the link instead of silently dropping an Ack the peer is
                    // waiting for.
                    if (outgoing.trySend(Outbound.Ack(packet.requestId)).isFailure) {
                        throw IOException("Outbound queue full before ACK")
                    }
                }
                is WirePacket.Acknowledgement -> {
                    liveness.onValidInbound()
                    // The remove is the claim: if the timeout or close already took the id, this
                    // Ack is dropped.
                    if (pendingRequestIds.remove(packet.requestId)) {
                        acknowledgementJobs.remove(packet.requestId)?.cancel()
                        safely { listener.onAcknowledged(this, identity.peerId, packet.requestId) }
                    }
                }
                is WirePacket.Ping -> {
                    liveness.onValidInbound()
                    // A conflated channel only rejects once it is closed, so this fails only
                    // during shutdown.
                    if (pendingPongReplies.trySend(packet.nonce).isFailure) {
                        throw IOException("Heartbeat reply queue closed")
                    }
                }
                is WirePacket.Pong -> {
                    // Pongs go to liveness.onPong rather than counting as ordinary inbound
                    // traffic.
                    liveness.onPong(packet.nonce)
                }
                is WirePacket.Hello,
                is WirePacket.Authentication -> {
                    // Handshake packets are not allowed once the link is authenticated.
                    throw IOException("Unexpected handshake packet")
                }
            }
        }
    }

    private fun Long.next(): Long {
        // Throws instead of wrapping to a negative number; as an IOException, it closes the link.
        if (this == Long.MAX_VALUE) throw IOException("Frame sequence exhausted")
        return this + 1L
    }

    private fun startHeartbeat() {
        if (heartbeatJob != null || closed.get()) return
        // The first probe goes out one interval after start. Each tick first asks liveness whether
        // the limit of missed probes was reached, then queues at most one Ping.
        heartbeatJob = scope.launch {
            try {
                if (!isActive || closed.get()) return@launch
                heartbeatDelay(heartbeatIntervalMillis)
                while (isActive && !closed.get()) {
                    if (liveness.onProbeTick()) {
                        closeWithDetail(
                            "Heartbeat timed out after ${liveness.missedProbes()} unanswered probes"
                        )
                        return@launch
                    }
                    // Skips this tick if the previous Ping is still queued or being written; if
                    // the queue rejects the new Ping, the flag is cleared so the next tick tries
                    // again.
                    if (heartbeatProbeQueued.compareAndSet(false, true)) {
                        val nonce = nextHeartbeatNonce()
                        if (outgoing.trySend(Outbound.Ping(nonce)).isFailure) {
                            heartbeatProbeQueued.set(false)
                        }
                    }
                    if (!isActive || closed.get()) return@launch
                    heartbeatDelay(heartbeatIntervalMillis)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation finishes normally and is not reported as a
                // heartbeat failure.
                throw cancellation
            } catch (failure: Throwable) {
                if (!closed.get()) {
                    closeWithDetail("Heartbeat failed: ${safeMessage(failure)}")
                }
            }
        }
    }

    // Moves Ping nonces from the conflated channel into outgoing with a suspending send. The
    // reader never blocks on a reply, but a Pong waits here for queue space.
    private suspend fun heartbeatReplyLoop() {
        try {
            for (nonce in pendingPongReplies) {
                outgoing.send(Outbound.Pong(nonce))
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            if (!closed.get()) {
                closeWithDetail("Heartbeat reply failed: ${safeMessage(failure)}")
            }
        }
    }

    // Ceiling of timeout divided by interval. For example, 10000/3000 gives 3 plus 1 for the
    // remainder, so 4; 6000/3000 gives exactly 2. Because the timeout must exceed the interval,
    // the result is always at least 2.
    private fun missedProbeThreshold(): Int {
        val probesForInterval = heartbeatTimeoutMillis / heartbeatIntervalMillis
        val wholeProbesCoveringTimeout = probesForInterval +
            if (heartbeatTimeoutMillis % heartbeatIntervalMillis == 0L) 0L else 1L
        return wholeProbesCoveringTimeout
            .coerceIn(2L, Int.MAX_VALUE.toLong())
            .toInt()
    }

    // Returns only positive nonces. For example, after Long.MAX_VALUE is handed out the counter
    // holds Long.MIN_VALUE; the next caller reads that value, resets the counter to 1 and loops,
    // returning 1.
    private fun nextHeartbeatNonce(): Long {
        while (true) {
            val current = heartbeatNonces.getAndIncrement()
            if (current > 0L) return current
            heartbeatNonces.compareAndSet(current + 1L, 1L)
        }
    }

    private fun startAcknowledgementTimeout(requestId: Long) {
        // Created LAZY so it is registered in the map before it can run. Registering cancels any
        // older timer for the same id.
        val timeout = scope.launch(start = CoroutineStart.LAZY) {
            val currentJob = requireNotNull(coroutineContext[Job])
            try {
                delay(acknowledgementTimeoutMillis)
                if (pendingRequestIds.remove(requestId)) {
                    safely {
                        listener.onSendFailed(
                            this@FramedDuplexConnection,
                            remotePeerId,
                            requestId,
                            "Transport acknowledgement timed out"
                        )
                    }
                }
            } finally {
                // The two-argument remove deletes the entry only if it still maps to this job, so
                // a newer timer for a reused id is kept.
                acknowledgementJobs.remove(requestId, currentJob)
            }
        }
        acknowledgementJobs.put(requestId, timeout)?.cancel()
        // If an Ack arrived during the write, the id is already gone and the timer is discarded
        // without ever running.
        if (pendingRequestIds.contains(requestId)) {
            timeout.start()
        } else {
            acknowledgementJobs.remove(requestId, timeout)
            timeout.cancel()
        }
    }

    // onReady runs outside the lock. A close that happens meanwhile is parked in
    // pendingClosedNotification and delivered right after onReady returns, so listeners always see
    // ready before closed.
    private fun publishReady(identity: LinkHandshakeIdentity) {
        synchronized(listenerNotificationLock) {
            if (closed.get() || closedNotificationPublished || readyNotificationStarted) return
            readyNotificationStarted = true
            readyNotificationRunning = true
        }

        var pendingClosure: ClosedNotification? = null
        try {
            safely { listener.onReady(this, identity) }
        } finally {
            synchronized(listenerNotificationLock) {
                readyNotificationRunning = false
                pendingClosure = pendingClosedNotification
                pendingClosedNotification = null
                // Marked inside the lock so no later publishClosed can deliver a second onClosed.
                if (pendingClosure != null) closedNotificationPublished = true
            }
        }
        pendingClosure?.let { notification ->
            safely { listener.onClosed(this, notification.remotePeerId, notification.detail) }
        }
    }

    private fun publishClosed(notification: ClosedNotification) {
        val shouldNotify = synchronized(listenerNotificationLock) {
            when {
                closedNotificationPublished -> false
                // onReady is running, so this notification is left for publishReady to deliver.
                readyNotificationRunning -> {
                    pendingClosedNotification = notification
                    false
                }
                else -> true.also { closedNotificationPublished = true }
            }
        }
        if (shouldNotify) {
            safely { listener.onClosed(this, notification.remotePeerId, notification.detail) }
        }
    }

    private inline fun safely(block: () -> Unit) {
        // Any exception from the block is discarded, so a faulty listener cannot break the
        // connection's own loops or shutdown.
        runCatching(block)
    }

    private fun safeMessage(failure: Throwable): String =
        failure.message ?: failure.javaClass.simpleName

    private companion object {
        private val SECURE_RANDOM = SecureRandom()

        /**
         * The default nonce source: fresh SecureRandom bytes of the length the handshake requires.
         */
        fun newHandshakeNonce(): ByteArray = ByteArray(TransportSecurityMaterial.HANDSHAKE_NONCE_BYTES).also(SECURE_RANDOM::nextBytes)
    }
}
