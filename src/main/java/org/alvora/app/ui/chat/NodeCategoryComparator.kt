/*
 * Orders nodes by connection category alone, using a fixed rank per category, so direct online
 * nodes come first and mesh-only nodes come last.
 */
package org.alvora.app.ui.chat

import org.alvora.app.ui.model.NodeCategory
import org.alvora.app.ui.model.NodeUi

class NodeCategoryComparator : Comparator<NodeUi> {
    override fun compare(a: NodeUi, b: NodeUi): Int {
        // Lower value sorts first: direct online nodes lead, mesh-only nodes trail
        fun priority(category: NodeCategory): Int = when (category) {
            NodeCategory.DIRECT_ONLINE -> 0
            NodeCategory.DIRECT_RECOVERING -> 1
            NodeCategory.DIRECT_CONNECTING -> 2
            NodeCategory.DIRECT_DISCOVERED -> 3
            NodeCategory.PREVIOUSLY_DIRECT -> 4
            NodeCategory.PREVIOUSLY_DISCOVERED -> 5
            NodeCategory.KNOWN_VIA_MESH -> 6
        }
        // Nodes in the same category compare equal, so a stable sort keeps their incoming order;
        // for example, RECOVERING (1) against KNOWN_VIA_MESH (6) returns a negative value.
        return compareValues(priority(a.category), priority(b.category))
    }
}
