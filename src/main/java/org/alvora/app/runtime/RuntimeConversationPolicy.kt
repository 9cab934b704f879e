package org.alvora.app.runtime

import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.ui.model.ChatMode

/**
 * Which stored bundles of a mode belong to the conversation shown for it: every server-mode
 * bundle, and for a node conversation the messages sent to that node or received from it.
 */
object RuntimeConversationPolicy {
    fun belongs(bundle: StoredBundle, mode: ChatMode, target: String?): Boolean = when {
        mode == ChatMode.SERVER -> true
        target == null -> false
        bundle.localOrigin -> bundle.targetValue == target
        // A bundle only relayed on behalf of others is not part of this node's conversation.
        else -> bundle.senderId == target && bundle.state != BundleState.RELAY_STORED
    }
}
