/*
 * Value pairing a peer ID with a device address; equality compares both.
 */
package org.alvora.app.core.transport.wifidirect

data class DnsSdServiceEvidence(
    val peerId: String,
    val deviceAddress: String,
)
