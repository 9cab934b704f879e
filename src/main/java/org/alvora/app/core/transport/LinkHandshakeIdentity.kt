/*
 * Bundles a peer id, incident namespace and protocol version, validated on construction so
 * malformed tokens never yield an instance.
 */
package org.alvora.app.core.transport

data class LinkHandshakeIdentity(
    val peerId: String,
    val incidentNamespace: String,
    val protocolVersion: Int = MeshLinkProtocol.VERSION
) {
    init {
        MeshLinkProtocol.requireValidToken(peerId, "peerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
        MeshLinkProtocol.requireValidToken(
            incidentNamespace,
            "incidentNamespace",
            MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES
        )
        // Only the current VERSION passes; any other explicit value throws.
        require(protocolVersion == MeshLinkProtocol.VERSION)
    }
}
