/*
 * Handles the Wi-Fi Aware attach result for one run and stack generation, posting each callback
 * through postForRun. An attached session is kept only while the stack is current and an attach is
 * still marked in flight. The session is then stored and prepared, and discovery sessions start
 * only if preparation succeeds. Attach failure moves the transport to BACKOFF, reports a retrying
 * error and schedules a stack retry. A session ended by the system restarts the stack.
 */
package org.alvora.app.core.transport.aware

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareSession

import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase

internal class BeginAttachCallback(
    private val transport: AwareMeshTransport,
    private val runId: Long,
    private val generation: Long,
) : AttachCallback() {
    override fun onAttached(session: WifiAwareSession) {
        with(transport) {
            postForRun(runId) {
                // A session that arrives for a stale stack is released right away.
                if (!isActiveStack(runId, generation) || !attachInFlight) {
                    runCatching { session.close() }
                    return@postForRun
                }
                // Clearing attachInFlight first means a second onAttached for the same generation
                // fails the check above, and its session is closed.
                attachInFlight = false
                awareSession = session
                if (prepareAttachedSession(runId, generation)) {
                    startDiscoverySessions(runId, generation, session)
                }
            }
        }
    }

    override fun onAttachFailed() {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                attachInFlight = false
                // The phase and detail are set before the error is emitted and the snapshot is
                // published, so both carry the backoff state.
                phase = MeshTransportPhase.BACKOFF
                detail = "Wi-Fi Aware attach failed; retrying"
                emitNonCritical(MeshTransportEvent.Error("AWARE_ATTACH_FAILED", detail, retrying = true))
                publishSnapshot()
                scheduleStackRetry(runId)
            }
        }
    }

    override fun onAwareSessionTerminated() {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                restartAwareStack(runId, "Android terminated the Wi-Fi Aware session")
            }
        }
    }
}
