/*
 * Orders transport peers by peerId, ascending, using the ids' natural ordering.
 */
package org.alvora.app.core.transport.aware

import org.alvora.app.core.transport.TransportPeer

internal object PeerIdComparator : Comparator<TransportPeer> {
    override fun compare(a: TransportPeer, b: TransportPeer): Int =
        compareValues(a.peerId, b.peerId)
}
