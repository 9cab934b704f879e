/*
 * Holds a LAN peer's advertised identity, namespace, protocol version and listening port.
 */
package org.alvora.app.core.transport.lan

data class LanServiceRecord(
    val peerId: String,
    val incidentNamespace: String,
    val protocolVersion: Int,
    val listenPort: Int,
    val instanceId: String,
)
