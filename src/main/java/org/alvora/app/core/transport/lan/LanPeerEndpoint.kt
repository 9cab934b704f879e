package org.alvora.app.core.transport.lan

/**
 * One authenticated LAN advertisement of a peer, seen in one discovery epoch. hostAddress is the
 * preferred address; additionalAddresses are the other usable ones.
 */
data class LanPeerEndpoint(
    val peerId: String,
    val incidentNamespace: String,
    val protocolVersion: Int,
    val instanceId: String,
    val hostAddress: String,
    val additionalAddresses: List<String> = emptyList(),
    val port: Int,
    val observedAtMillis: Long,
    val discoveryEpoch: Long,
) {
    /** hostAddress first, then the other addresses, each once. */
    val addressCandidates: List<String>
        get() = (listOf(hostAddress) + additionalAddresses).distinct()

    /** True when only the addresses or the observation time differ. */
    fun samePublishedIdentity(other: LanPeerEndpoint): Boolean =
        peerId == other.peerId &&
            incidentNamespace == other.incidentNamespace &&
            protocolVersion == other.protocolVersion &&
            instanceId == other.instanceId &&
            port == other.port &&
            discoveryEpoch == other.discoveryEpoch

    /** The newer observation, with its addresses first and then those only this one had. */
    fun mergeAddressCandidates(newer: LanPeerEndpoint): LanPeerEndpoint {
        val merged = (newer.addressCandidates + addressCandidates).distinct()
        return newer.copy(hostAddress = merged.first(), additionalAddresses = merged.drop(1))
    }
}
