/*
 * Immutable record of one discovered peer and when it was last seen.
 */
package org.alvora.app.core.transport

data class TransportPeer(
    val peerId: String,
    val deviceAddress: String,
    val protocolVersion: Int,
    val tcpPort: Int,
    val lastSeenMillis: Long,
)
