package org.alvora.app.core.mesh

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportSnapshot

class MeshEngine : MeshEngineControl {
    /**
     * Starts at 0. A Runtime copies this value, so events stamped with a different generation can
     * be told apart from those of the current run.
     */
    private var generation: Long = 0L
    private var runtime: Runtime? = null

    // Events carrying a generation belong to one transport run.
    private sealed interface EngineEvent {
        /**
         * Request events carry a CompletableDeferred. A caller awaiting it stays suspended until
         * it is completed.
         */
        data class Start(
            val reply: CompletableDeferred<MeshEngineStartResult>
        ) : EngineEvent

        data class Stop(
            val reply: CompletableDeferred<Unit>
        ) : EngineEvent

        data class Shutdown(
            val reply: CompletableDeferred<Unit>
        ) : EngineEvent

        data class Submit(
            val message: MeshMessage,
            val reply: CompletableDeferred<MeshSubmitResult>
        ) : EngineEvent

        data class Sync(
            val reply: CompletableDeferred<Unit>
        ) : EngineEvent

        data class Transport(
            val generation: Long,
            val event: MeshTransportEvent
        ) : EngineEvent

        data class TransportSnapshotChanged(
            val generation: Long,
            val snapshot: MeshTransportSnapshot
        ) : EngineEvent

        data class Tick(
            val generation: Long,
            val nowMillis: Long
        ) : EngineEvent

        data class PeerRecoveryElapsed(
            val generation: Long,
            val peerId: String,
            val token: Long
        ) : EngineEvent
    }

    private data class GatewayCommandAckBatch(
        val cursor: String,
        val pendingCommandIds: MutableSet<String>,
        var failed: Boolean
    )

    private enum class InboundOutcome {
        COMMITTED,
        DUPLICATE,
        PERMANENT_REJECT,
        RETRYABLE_REJECT
    }

    /**
     * tickerJob is the only job that is nullable and reassignable. The other three job references
     * stay fixed for the life of the Runtime.
     */
    private data class Runtime(
        val generation: Long,
        val transport: MeshTransport,
        val eventJob: Job,
        val snapshotJob: Job,
        val gatewayJob: Job,
        var tickerJob: Job?
    )
}
