package org.alvora.app.runtime

import org.alvora.app.core.store.NodeObservation
import org.alvora.app.ui.model.ChatMode

/**
 * Finds the node the user selected for a chat mode among the active namespace's observations.
 * Server mode has no node destination.
 */
object RuntimeDestinationResolver {
    fun resolve(
        mode: ChatMode,
        observations: List<NodeObservation>,
        settings: AppSettings,
        liveDirectPeerIds: Set<String> = emptySet(),
    ): DestinationResolution {
        val selectedId = when (mode) {
            ChatMode.DIRECT -> settings.selectedDirectNodeId
            ChatMode.PASSIVE -> settings.selectedPassiveNodeId
            ChatMode.SERVER -> null
        } ?: return DestinationResolution(node = null)
        val node = observations.firstOrNull { it.nodeId == selectedId }
            ?: return DestinationResolution(node = null, error = "The selected node is not known in this mesh")
        // Direct chat needs a node seen over direct radio before, or one in radio range now.
        if (mode == ChatMode.DIRECT && node.lastDirectSeenMillis == null && node.nodeId !in liveDirectPeerIds) {
            return DestinationResolution(node = null, error = "The selected node was never reached by direct radio")
        }
        return DestinationResolution(node = node)
    }
}
