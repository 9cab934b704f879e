/*
 * Orders transport peers by their peerId's natural ordering.
 */
package org.alvora.app.core.transport.wifidirect

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.alvora.app.core.transport.TransportPeer

class PeerIdComparator<T> : Comparator<TransportPeer> {
    /**
     * compareValues sorts a null peerId before any non-null one.
     */
    override fun compare(a: TransportPeer, b: TransportPeer): Int = compareValues(a.peerId, b.peerId)
}
