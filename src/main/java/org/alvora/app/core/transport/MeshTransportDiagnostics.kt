/*
 * Immutable snapshot of discovery and connection progress: readiness flags, callback and attempt
 * counters starting at zero, and a last-event label defaulting to not_started.
 */
package org.alvora.app.core.transport

data class MeshTransportDiagnostics(
    val advertisementReady: Boolean = false,
    val serviceRequestReady: Boolean = false,
    val discoveryRunning: Boolean = false,
    val dnsServiceCallbacks: Int = 0,
    val dnsTxtCallbacks: Int = 0,
    val connectAttempts: Int = 0,
    val groupCallbacks: Int = 0,
    val connectionInfoCallbacks: Int = 0,
    val waitingForSystemConsent: Boolean = false,
    val lastEvent: String = "not_started"
)
