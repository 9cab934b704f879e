/*
 * Picks the initiator of a peer pair as the lexicographically lower id; equal ids throw
 * IllegalArgumentException.
 */
package org.alvora.app.core.transport.aware

object AwarePeerElection {
    fun shouldInitiate(localPeerId: String, remotePeerId: String): Boolean {
        require(localPeerId != remotePeerId) { "Peer identities must be distinct" }
        return localPeerId < remotePeerId
    }
}
