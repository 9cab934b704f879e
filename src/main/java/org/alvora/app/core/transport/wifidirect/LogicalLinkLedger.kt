/*
 * Keeps one current (hub generation, link id) pair per peer id: open replaces the entry,
 * closeIfCurrent removes it only on an exact match so stale closes are ignored, and closeHub or
 * closeAll remove entries in bulk and return them sorted by peer id.
 */
package org.alvora.app.core.transport.wifidirect

/**
 * Owns only the one-current-link-per-peer rule for Wi-Fi Direct logical links.
 */
internal class LogicalLinkLedger {

    private val currentByPeer = mutableMapOf<String, LogicalLinkGeneration>()

    fun open(
        peerId: String,
        hubGeneration: Long,
        linkId: Long,
    ): Boolean {
        require(hubGeneration > 0L && linkId > 0L)
        val current = LogicalLinkGeneration(hubGeneration, linkId)
        // put returns the replaced pair, so the result is false only when this exact pair was
        // already current.
        return currentByPeer.put(peerId, current) != current
    }

    fun closeIfCurrent(
        peerId: String,
        hubGeneration: Long,
        linkId: Long,
    ): Boolean {
        val expected = LogicalLinkGeneration(hubGeneration, linkId)
        if (currentByPeer[peerId] != expected) return false
        currentByPeer.remove(peerId)
        return true
    }

    fun closeHub(hubGeneration: Long): Map<String, LogicalLinkGeneration> {
        val closed = currentByPeer
            .filterValues { it.hubGeneration == hubGeneration }
            .toSortedMap()
        closed.keys.forEach(currentByPeer::remove)
        return closed
    }

    fun closeAll(): Map<String, LogicalLinkGeneration> {
        val snapshot = currentByPeer.toSortedMap()
        currentByPeer.clear()
        return snapshot
    }

    fun current(peerId: String): LogicalLinkGeneration? = currentByPeer[peerId]
}
