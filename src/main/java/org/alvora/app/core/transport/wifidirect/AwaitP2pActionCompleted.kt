package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the listener reports: true on success, false on failure. The isActive checks skip
 * resuming after cancellation or a second callback.
 */
internal suspend fun WifiDirectMeshTransport.awaitP2pActionCompleted(
    action: (WifiP2pManager.ActionListener) -> Unit,
    step: String
): Boolean = suspendCancellableCoroutine { continuation ->
    action(object : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            if (continuation.isActive) {
                continuation.resume(true)
            }
        }

        override fun onFailure(reason: Int) {
            logTransport("dns_sd_rearm_step_failed", "step=$step reason=${reasonLabel(reason)}")
            if (continuation.isActive) continuation.resume(false)
        }
    })
}
