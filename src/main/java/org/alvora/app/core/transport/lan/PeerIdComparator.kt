/*
 * Orders TransportPeer values by peerId in natural ascending order, using compareValues.
 */
package org.alvora.app.core.transport.lan

import org.alvora.app.core.transport.TransportPeer

private class PeerIdComparator : Comparator<TransportPeer> {
    override fun compare(left: TransportPeer, right: TransportPeer): Int = compareValues(left.peerId, right.peerId)
}
