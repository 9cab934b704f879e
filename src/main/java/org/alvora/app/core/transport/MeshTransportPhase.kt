/*
 * Names the transport states, from STOPPED through LINKED, plus BACKOFF and ERROR.
 */
package org.alvora.app.core.transport

enum class MeshTransportPhase {
    STOPPED,
    STARTING,
    DISCOVERING,
    CONNECTING,
    NETWORK_READY,
    GROUP_FORMED,
    LINKED,
    BACKOFF,
    ERROR,
}
