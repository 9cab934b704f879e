/*
 * Stores each emitted map of chat contexts by mode on the fragment, then redraws the fragment.
 */
package org.alvora.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode

internal class ChatContextsCollector(
    private val fragment: ChatsFragment,
) : FlowCollector<Map<ChatMode, ChatContextUi>> {
    override suspend fun emit(value: Map<ChatMode, ChatContextUi>) {
        // Assigned first so the redraw reads this emission.
        fragment.contexts = value
        fragment.render()
    }
}
