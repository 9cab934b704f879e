/*
 * Chains onto an earlier comparator and breaks its ties by ascending hop count.
 */
package org.alvora.app.ui.chat

import org.alvora.app.ui.model.NodeUi

class HopCountComparator(private val previous: Comparator<NodeUi>) : Comparator<NodeUi> {
    override fun compare(a: NodeUi, b: NodeUi): Int {
        val previousCompare = previous.compare(a, b)
        // Only pairs the earlier comparator calls equal reach the hop-count comparison.
        if (previousCompare != 0) return previousCompare
        // Nodes with an unknown hop count sort last.
        return compareValues(a.hopCount ?: Int.MAX_VALUE, b.hopCount ?: Int.MAX_VALUE)
    }
}
