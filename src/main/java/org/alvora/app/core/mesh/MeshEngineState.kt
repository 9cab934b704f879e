/*
 * Immutable snapshot of mesh engine phase, peer sets, transport, queue size and traffic counters.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.transport.MeshTransportSnapshot

/**
 * updatedAtMillis defaults to construction time, but copy() keeps the old timestamp unless a new
 * one is passed.
 */
data class MeshEngineState(
    val phase: MeshEnginePhase = MeshEnginePhase.STOPPED,
    val running: Boolean = false,
    val linkedPeerIds: Set<String> = emptySet(),
    val recoveringPeerIds: Set<String> = emptySet(),
    val transport: MeshTransportSnapshot = MeshTransportSnapshot(),
    val durableQueueCount: Int = 0,
    val receivedBundles: Long = 0,
    val sentBundles: Long = 0,
    val rejectedFrames: Long = 0,
    val lastError: String? = null,
    val updatedAtMillis: Long = System.currentTimeMillis(),
)
