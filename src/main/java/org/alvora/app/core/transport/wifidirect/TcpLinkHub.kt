/*
 * Runs the TCP side of a mesh link. It accepts incoming sockets and dials outgoing ones with
 * retries, then wraps each socket in a FramedDuplexConnection that performs the handshake. Once a
 * peer is authenticated and allowed, its connection becomes the single current link for that peer
 * id and gets a positive link id. Connection callbacks reach the Listener only while the hub is
 * running and only for that current connection. All shared state lives in concurrent collections
 * guarded by the running flag, and close() tears everything down once.
 */
package org.alvora.app.core.transport.wifidirect

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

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

import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.MeshLinkProtocol
import org.alvora.app.core.transport.TransportLinkSendResult
import org.alvora.app.core.transport.TransportSecurityMaterial

/**
 * The last three parameters default to production behaviour. beforeConnectionRegistration runs
 * inside addSocket just before a new connection is registered.
 */
internal class TcpLinkHub(
    private val localIdentity: LinkHandshakeIdentity,
    private val securityMaterial: TransportSecurityMaterial,
    private val maximumFrameBytes: Int,
    private val outgoingQueueCapacity: Int,
    private val handshakeTimeoutMillis: Long,
    private val acknowledgementTimeoutMillis: Long,
    private val heartbeatIntervalMillis: Long,
    private val heartbeatTimeoutMillis: Long,
    parentScope: CoroutineScope,
    private val isPeerAllowed: (String) -> Boolean,
    private val listener: Listener,
    private val maximumPendingHandshakes: Int = MeshLinkProtocol.DEFAULT_MAX_PENDING_HANDSHAKES,
    private val linkIdSource: () -> Long = ::nextProcessLinkId,
    private val beforeConnectionRegistration: () -> Unit = {}
) : AutoCloseable, FramedDuplexConnection.Listener {

    // Hub-level events. Frame, send-result and link-closed events come only from the connection
    // currently mapped to that peer id, and never after close().
    interface Listener {
        fun onListening(port: Int)
        fun onLinkReady(remotePeerId: String, linkId: Long)
        fun onFrame(
            remotePeerId: String,
            frame: ByteArray
        )

        fun onSendResult(
            remotePeerId: String,
            requestId: Long,
            acknowledged: Boolean,
            detail: String
        )

        fun onLinkClosed(
            remotePeerId: String?,
            linkId: Long,
            detail: String
        )

        fun onPeerRejected(
            remotePeerId: String,
            detail: String
        )

        fun onFailure(detail: String)
    }

    // Flipped to false exactly once, by close(). Nearly every path rechecks it because close() can
    // run on another thread at any time.
    private val running = AtomicBoolean(true)
    // Reset in acceptLoop's finally block, so the listener can be started again after the accept
    // loop ends.
    private val listeningStarted = AtomicBoolean(false)
    // Child of the parent's job. Cancelling it in close() cancels the accept loop and pending
    // dials, and it also cancels the scope handed to each connection as parentScope.
    private val hubJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(
        parentScope.coroutineContext +
            hubJob +
            Dispatchers.IO +
            CoroutineName("AlvoRa-tcp-hub")
    )

    // Holds every connection from registration in addSocket until onClosed, so close() can shut
    // all of them down, ready or not.
    private val connections =
        ConcurrentHashMap.newKeySet<FramedDuplexConnection>()
    // The one current ready connection per peer id. A later onReady for the same peer overwrites
    // the entry.
    private val connectionsByPeer =
        ConcurrentHashMap<String, FramedDuplexConnection>()
    // Filled in onReady. send() compares against this map so a caller holding a stale link id gets
    // CLOSED.
    private val linkIdsByConnection =
        ConcurrentHashMap<FramedDuplexConnection, Long>()
    // Sockets that are still inside connect(). close() closes them so a blocking connect stops
    // early.
    private val dialingSockets =
        ConcurrentHashMap.newKeySet<Socket>()
    // Connections that still hold a reserved handshake slot. Removal from this set is what
    // guarantees the slot is released only once.
    private val pendingHandshakes =
        ConcurrentHashMap.newKeySet<FramedDuplexConnection>()
    // A dial's failure callback, kept until the connection becomes ready. If it closes first,
    // onClosed reports the setup failure through this callback.
    private val preReadyFailureCallbacks =
        ConcurrentHashMap<FramedDuplexConnection, (String) -> Unit>()
    // Count of reserved handshake slots, capped at maximumPendingHandshakes.
    private val pendingHandshakeCount = AtomicInteger()

    // Volatile so close() on another thread sees the socket that the accept loop published.
    @Volatile
    private var serverSocket: ServerSocket? = null

    init {
        // Both identities must share one incident namespace, or construction fails with
        // IllegalArgumentException.
        require(
            localIdentity.incidentNamespace == securityMaterial.incidentNamespace
        ) {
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
        // The timeout must be strictly larger than the interval. For example, interval 5000 with
        // timeout 5000 is rejected.
        require(heartbeatTimeoutMillis > heartbeatIntervalMillis) {
            "heartbeatTimeoutMillis must exceed heartbeatIntervalMillis"
        }
        require(maximumPendingHandshakes in 1..MeshLinkProtocol.MAX_PENDING_HANDSHAKES) {
            "maximumPendingHandshakes is out of range"
        }

        // Closes the hub once the parent scope is cancelled.
        scope.launch(
            context = Dispatchers.Default +
                CoroutineName("AlvoRa-tcp-hub-lifecycle"),
            start = CoroutineStart.UNDISPATCHED
        ) {
            // UNDISPATCHED makes the coroutine reach awaitCancellation before the constructor
            // returns, so a parent cancellation at any later point closes the hub.
            try {
                awaitCancellation()
            } finally {
                // When close() itself cancels hubJob, running is already false, so this block does
                // nothing.
                if (running.get()) {
                    close()
                }
            }
        }
    }

    // Port 0 lets the system choose a port, and onListening reports the port actually bound.
    // Calling this after close() or while already listening throws IllegalStateException.
    fun startListening(port: Int = MeshLinkProtocol.TCP_PORT) {
        require(port in 0..65_535) {
            "TCP listen port is out of range"
        }
        check(running.get()) {
            "TCP hub is stopped"
        }
        check(listeningStarted.compareAndSet(false, true)) {
            "TCP listener already started"
        }

        scope.launch {
            acceptLoop(port)
        }
    }

    // Identical to startListening. The group owner is simply the side that accepts.
    fun startAsGroupOwner(
        port: Int = MeshLinkProtocol.TCP_PORT
    ) {
        startListening(port)
    }

    // Returns immediately and does the connecting in a hub coroutine. Failures go to
    // onDialFailure, or to listener.onFailure when none is given.
    fun dial(
        remoteAddress: InetAddress,
        expectedRemotePeerId: String?,
        port: Int = MeshLinkProtocol.TCP_PORT,
        timeoutMillis: Long,
        socketFactory: () -> Socket = { Socket() },
        onDialFailure: ((String) -> Unit)? = null
    ) {
        // A remote port of 0 is not dialable, so the range starts at 1, unlike startListening.
        require(port in 1..65_535) {
            "TCP remote port is out of range"
        }
        require(timeoutMillis > 0L) {
            "timeoutMillis must be positive"
        }
        val rawFailureCallback: (String) -> Unit =
            onDialFailure ?: listener::onFailure
        // Both the retry loop's final failure and a pre-ready close can report a failure for the
        // same dial. This flag lets only the first one through.
        val failureDelivered = AtomicBoolean()
        val failureCallback: (String) -> Unit = { detail ->
            if (failureDelivered.compareAndSet(false, true)) {
                rawFailureCallback(detail)
            }
        }

        scope.launch {
            connectClientWithRetry(
                remoteAddress = remoteAddress,
                expectedRemotePeerId = expectedRemotePeerId,
                port = port,
                timeoutMillis = timeoutMillis,
                socketFactory = socketFactory,
                onDialFailure = failureCallback
            )
        }
    }

    // Uses the default socket factory, so failures go to listener.onFailure.
    fun startAsClient(
        groupOwnerAddress: InetAddress,
        expectedRemotePeerId: String?,
        port: Int = MeshLinkProtocol.TCP_PORT,
        timeoutMillis: Long
    ) {
        dial(groupOwnerAddress, expectedRemotePeerId, port, timeoutMillis)
    }

    // Unlike send(), this checks neither the link id nor isReady. It returns false when no link
    // exists or when the connection refuses the frame.
    fun sendTo(
        remotePeerId: String,
        requestId: Long,
        frame: ByteArray
    ): Boolean =
        connectionsByPeer[remotePeerId]?.send(
            requestId = requestId,
            frame = frame
        ) == true

    // Sends only on the link with this id; a replaced or closed link gives CLOSED.
    fun send(
        remotePeerId: String,
        linkId: Long,
        requestId: Long,
        frame: ByteArray
    ): TransportLinkSendResult {
        val connection = connectionsByPeer[remotePeerId]
        return when {
            // A missing peer, a different link id, or a not-ready connection all mean the caller's
            // link is gone.
            connection == null || linkIdsByConnection[connection] != linkId || !connection.isReady ->
                TransportLinkSendResult.CLOSED
            // A false return from connection.send is reported as SATURATED rather than CLOSED,
            // because the link itself is still current.
            connection.send(requestId = requestId, frame = frame) -> TransportLinkSendResult.ACCEPTED
            else -> TransportLinkSendResult.SATURATED
        }
    }

    // A sorted copy, so later changes to the link map do not affect the returned set.
    fun linkedPeers(): Set<String> =
        connectionsByPeer.keys.toSortedSet()

    internal fun registeredConnectionCount(): Int =
        connections.size

    internal fun pendingHandshakeCount(): Int =
        pendingHandshakeCount.get()

    // Does nothing when the peer has no current link.
    fun disconnect(
        remotePeerId: String,
        detail: String
    ) {
        connectionsByPeer[remotePeerId]?.closeWithDetail(detail)
    }

    override fun close() {
        // The compare-and-set makes repeated or concurrent calls return after the first one.
        if (!running.compareAndSet(true, false)) {
            return
        }

        runCatching {
            // Closing the server socket makes a blocked accept() throw, which ends acceptLoop.
            serverSocket?.close()
        }
        serverSocket = null
        dialingSockets.forEach { socket ->
            runCatching {
                socket.close()
            }
        }
        dialingSockets.clear()

        // running is already false, so onClosed callbacks caused by these closes do not notify the
        // listener.
        connections.forEach { connection ->
            connection.closeWithDetail("TCP hub stopped")
        }
        connections.clear()
        connectionsByPeer.clear()
        linkIdsByConnection.clear()
        preReadyFailureCallbacks.clear()

        // Cancelled last, after sockets and connections are closed, which also ends the lifecycle
        // coroutine in init.
        hubJob.cancel()
    }

    override fun onReady(
        connection: FramedDuplexConnection,
        remoteIdentity: LinkHandshakeIdentity
    ) {
        // The handshake is finished, so its slot is freed before any admission checks that might
        // reject the peer.
        releasePendingHandshake(connection)
        if (!running.get()) {
            connection.closeWithDetail("TCP hub stopped")
            return
        }

        // If isPeerAllowed throws, the result is null. That peer is closed without an
        // onPeerRejected event.
        val allowed = runCatching {
            isPeerAllowed(remoteIdentity.peerId)
        }.getOrNull()
        when (allowed) {
            true -> Unit
            false -> {
                // A listener exception here is swallowed so the rejected connection is still
                // closed.
                runCatching {
                    listener.onPeerRejected(
                        remoteIdentity.peerId,
                        detail = "Peer was not learned through authenticated discovery"
                    )
                }
                connection.closeWithDetail(
                    "Unrecognized authenticated peer identity"
                )
                return
            }
            null -> {
                connection.closeWithDetail("Peer authorization check failed")
                return
            }
        }

        val linkId = runCatching {
            linkIdSource()
        }.getOrNull()
        when {
            // No return is needed here, because this is the last statement in the method on this
            // path.
            linkId == null ->
                connection.closeWithDetail("TCP link id allocation failed")
            // Link ids must be positive. For example, a source returning 0 or -5 closes the
            // connection.
            linkId <= 0L -> {
                connection.closeWithDetail("TCP link id allocation failed")
                return
            }
            else -> {
                // The link id is stored before publishing the connection, so send() never sees a
                // current connection without its id.
                linkIdsByConnection[connection] = linkId
                val replaced = connectionsByPeer.put(
                    remoteIdentity.peerId,
                    connection
                )
                // The old connection's later onClosed fails remove(peerId, old), so no
                // onLinkClosed is sent for the replaced link.
                if (replaced != null && replaced !== connection) {
                    replaced.closeWithDetail("Replaced by a newer link")
                }
                // Rechecked because close() or a newer onReady for the same peer may have run
                // since the put.
                if (
                    running.get() &&
                        connectionsByPeer[remoteIdentity.peerId] === connection &&
                        connection.isReady
                ) {
                    // Removed before notifying, so a later close is no longer reported as a setup
                    // failure. It is kept locally in case onLinkReady throws.
                    val dialFailure = preReadyFailureCallbacks.remove(connection)
                    try {
                        listener.onLinkReady(
                            remotePeerId = remoteIdentity.peerId,
                            linkId = linkId
                        )
                    } catch (failure: Exception) {
                        // The dial's caller learns about the failure only through its own
                        // callback, and only while the hub runs.
                        if (running.get() && dialFailure != null) {
                            runCatching {
                                dialFailure("TCP link ready callback failed")
                            }
                        }
                        connection.closeWithDetail("TCP link ready callback failed")
                    }
                }
            }
        }
    }

    override fun onFrame(
        connection: FramedDuplexConnection,
        remotePeerId: String,
        requestId: Long,
        frame: ByteArray
    ) {
        // Frames from a replaced or unregistered connection are dropped.
        if (
            running.get() &&
                connectionsByPeer[remotePeerId] === connection
        ) {
            listener.onFrame(remotePeerId, frame)
        }
    }

    override fun onAcknowledged(
        connection: FramedDuplexConnection,
        remotePeerId: String,
        requestId: Long
    ) {
        if (
            running.get() &&
                connectionsByPeer[remotePeerId] === connection
        ) {
            listener.onSendResult(
                remotePeerId = remotePeerId,
                requestId = requestId,
                acknowledged = true,
                detail = "Transport ACK received"
            )
        }
    }

    override fun onSendFailed(
        connection: FramedDuplexConnection,
        remotePeerId: String?,
        requestId: Long,
        detail: String
    ) {
        // A failure with no peer id came from a connection that never identified its peer, so
        // nothing is reported.
        if (
            running.get() &&
                remotePeerId != null &&
                connectionsByPeer[remotePeerId] === connection
        ) {
            listener.onSendResult(
                remotePeerId = remotePeerId,
                requestId = requestId,
                acknowledged = false,
                detail = detail
            )
        }
    }

    override fun onClosed(
        connection: FramedDuplexConnection,
        remotePeerId: String?,
        detail: String
    ) {
        // Runs for connections closed at any stage, ready or still handshaking.
        connections.remove(connection)
        // Frees the slot if the connection closed before onReady. If onReady already ran, this
        // does nothing.
        releasePendingHandshake(connection)
        // A callback still present here means the dialed connection never reached a successful
        // onLinkReady.
        val preReadyFailure = preReadyFailureCallbacks.remove(connection)
        if (running.get() && preReadyFailure != null) {
            runCatching {
                preReadyFailure("TCP link setup failed: $detail")
            }
        }
        val linkId = linkIdsByConnection.remove(connection)
        // A null peer id means no current link can exist, so only the cleanup above applies.
        if (remotePeerId == null) {
            return
        }

        // The two-argument remove succeeds only if this connection is still the current one for
        // the peer.
        val wasCurrent = connectionsByPeer.remove(remotePeerId, connection)
        if (running.get() && wasCurrent && linkId != null) {
            listener.onLinkClosed(remotePeerId, linkId, detail)
        }
    }

    private fun acceptLoop(port: Int) {
        var server: ServerSocket? = null
        try {
            // reuseAddress is set before bind so that it takes effect.
            val openedServer = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(port))
            }
            server = openedServer
            // If close() ran before the socket was published, close() could not see it. The
            // finally block then closes it instead.
            if (!running.get()) {
                return
            }
            serverSocket = openedServer
            listener.onListening(openedServer.localPort)

            while (scope.isActive && running.get()) {
                // accept() blocks until a client connects. Sockets refused for capacity are closed
                // inside addSocket.
                addSocket(openedServer.accept())
            }
        } catch (failure: Throwable) {
            // A SocketException is normally how accept() ends after close(). It is reported only
            // if the hub is still running, with a different message.
            if (running.get() && failure !is SocketException) {
                listener.onFailure(
                    "TCP server failed: ${safeMessage(failure)}"
                )
            } else if (running.get()) {
                listener.onFailure(
                    "TCP server socket failed: ${safeMessage(failure)}"
                )
            }
        } finally {
            // The published field is cleared only if it still refers to this loop's socket.
            if (serverSocket === server) {
                serverSocket = null
            }
            runCatching {
                server?.close()
            }
            listeningStarted.set(false)
        }
    }

    // Tries repeatedly until timeoutMillis has elapsed. The wait between attempts grows 150, 300,
    // 600, then stays at 1000 ms, clamped to the time left.
    private suspend fun connectClientWithRetry(
        remoteAddress: InetAddress,
        expectedRemotePeerId: String?,
        port: Int,
        timeoutMillis: Long,
        socketFactory: () -> Socket,
        onDialFailure: (String) -> Unit
    ) {
        val deadline =
            System.currentTimeMillis() + timeoutMillis.coerceAtLeast(1L)
        var retryDelay = 150L
        var lastFailure: Throwable? = null

        while (
            scope.isActive &&
                running.get() &&
                System.currentTimeMillis() < deadline
        ) {
            var socket: Socket? = null
            try {
                socket = socketFactory()
                dialingSockets.add(socket)
                val remaining =
                    (deadline - System.currentTimeMillis()).coerceAtLeast(1L)
                // Each attempt waits at most 2,500 ms or the time remaining. With a 5,000 ms
                // budget, the first attempt may take 2,500 ms.
                socket.connect(
                    InetSocketAddress(remoteAddress, port),
                    remaining.coerceAtMost(2_500L).toInt()
                )
                // Once connected, the socket is no longer closed by close() through this set.
                // addSocket or the connection takes ownership.
                dialingSockets.remove(socket)
                // true means the connection has started. Any later setup failure arrives through
                // the pre-ready callback, not this loop.
                if (
                    addSocket(
                        socket = socket,
                        expectedRemotePeerId = expectedRemotePeerId,
                        onPreReadyFailure = onDialFailure
                    )
                ) {
                    return
                }
                // A full handshake capacity counts as a failure, and the socket was already closed
                // by addSocket, so the loop retries.
                lastFailure = IOException("Pending handshake capacity is full")
            } catch (failure: Throwable) {
                lastFailure = failure
                socket?.let { openedSocket ->
                    dialingSockets.remove(openedSocket)
                    runCatching {
                        openedSocket.close()
                    }
                }
            }

            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0L || !running.get()) {
                break
            }
            // Clamped so the last wait never runs past the deadline.
            delay(retryDelay.coerceAtMost(remaining))
            retryDelay =
                (retryDelay * 2L).coerceAtMost(1_000L)
        }

        if (running.get()) {
            // The message is "timeout" only when no attempt recorded a failure.
            onDialFailure(
                "TCP connect failed: ${lastFailure?.let { safeMessage(it) } ?: "timeout"}"
            )
        }
    }

    // Returns true only when a connection was built, registered and started while the hub was
    // running. The socket is closed on every false path.
    private fun addSocket(
        socket: Socket,
        expectedRemotePeerId: String? = null,
        onPreReadyFailure: ((String) -> Unit)? = null
    ): Boolean {
        if (!running.get()) {
            runCatching {
                socket.close()
            }
            return false
        }
        // The slot is reserved before construction, so the number of handshakes in flight never
        // exceeds the limit.
        if (!reservePendingHandshake()) {
            runCatching {
                socket.close()
            }
            return false
        }

        val connection = try {
            FramedDuplexConnection(
                socket = socket,
                localIdentity = localIdentity,
                expectedRemotePeerId = expectedRemotePeerId,
                securityMaterial = securityMaterial,
                maximumFrameBytes = maximumFrameBytes,
                outgoingQueueCapacity = outgoingQueueCapacity,
                handshakeTimeoutMillis = handshakeTimeoutMillis,
                acknowledgementTimeoutMillis = acknowledgementTimeoutMillis,
                heartbeatIntervalMillis = heartbeatIntervalMillis,
                heartbeatTimeoutMillis = heartbeatTimeoutMillis,
                parentScope = scope,
                listener = this
            )
        } catch (failure: Exception) {
            // The connection was never added to pendingHandshakes, so the count is released
            // directly.
            releaseReservedHandshake()
            runCatching {
                socket.close()
            }
            return false
        }

        // pendingHandshakes now owns the reserved slot, and releasePendingHandshake frees it once.
        check(pendingHandshakes.add(connection)) {
            "Connection already pending"
        }

        try {
            // Runs before the connection enters connections. If it throws, the catch below undoes
            // the setup.
            beforeConnectionRegistration()
            connections.add(connection)
            // close() may already have iterated over connections, so each step rechecks running
            // and undoes its own registration.
            if (!running.get()) {
                connections.remove(connection)
                connection.closeWithDetail(
                    "TCP hub stopped during connection registration"
                )
                return false
            }
            onPreReadyFailure?.let { callback ->
                preReadyFailureCallbacks[connection] = callback
            }
            if (!running.get()) {
                preReadyFailureCallbacks.remove(connection)
                connections.remove(connection)
                connection.closeWithDetail(
                    "TCP hub stopped before connection start"
                )
                return false
            }
            connection.start()
            if (!running.get()) {
                preReadyFailureCallbacks.remove(connection)
                connections.remove(connection)
                connection.closeWithDetail(
                    "TCP hub stopped after connection start"
                )
                return false
            }
            return true
        } catch (failure: Exception) {
            connections.remove(connection)
            releasePendingHandshake(connection)
            connection.closeWithDetail(
                "TCP connection setup failed: ${safeMessage(failure)}"
            )
            return false
        }
    }

    // A compare-and-set loop, so concurrent callers never push the count past the limit. For
    // example, with a maximum of 2 and a count of 2, this returns false.
    private fun reservePendingHandshake(): Boolean {
        while (running.get()) {
            val current = pendingHandshakeCount.get()
            if (current >= maximumPendingHandshakes) {
                return false
            }
            if (pendingHandshakeCount.compareAndSet(current, current + 1)) {
                return true
            }
        }
        // Reached only when the hub stopped while retrying.
        return false
    }

    private fun releasePendingHandshake(
        connection: FramedDuplexConnection
    ) {
        // Decrements only if the connection held a slot, so calls from both onReady and onClosed
        // free it once.
        if (pendingHandshakes.remove(connection)) {
            releaseReservedHandshake()
        }
    }

    private fun releaseReservedHandshake() {
        val remaining = pendingHandshakeCount.decrementAndGet()
        // A negative count means more releases than reservations, and it throws
        // IllegalStateException.
        check(remaining >= 0) {
            "Pending handshake accounting underflow"
        }
    }

    // Falls back to the class's simple name when the exception has no message.
    private fun safeMessage(failure: Throwable): String =
        failure.message ?: failure.javaClass.simpleName

    private companion object {
        /**
         * Shared by every hub in the process, so link ids are unique across hubs until the counter
         * wraps.
         */
        private val PROCESS_LINK_IDS = AtomicLong(1L)

        /**
         * After Long.MAX_VALUE the counter wraps to Long.MIN_VALUE. Non-positive candidates are
         * skipped, and the counter is reset to 1 unless another thread has already moved it.
         */
        fun nextProcessLinkId(): Long {
            while (true) {
                val candidate = PROCESS_LINK_IDS.getAndIncrement()
                if (candidate > 0L) {
                    return candidate
                }
                PROCESS_LINK_IDS.compareAndSet(candidate + 1L, 1L)
            }
        }
    }
}
