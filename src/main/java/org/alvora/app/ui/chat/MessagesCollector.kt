/*
 * Stores each emitted per-mode message map on the fragment and refreshes only the message display.
 */
package org.alvora.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.MessageUi

internal class MessagesCollector(
    private val fragment: ChatsFragment,
) : FlowCollector<Map<ChatMode, List<MessageUi>>> {
    override suspend fun emit(value: Map<ChatMode, List<MessageUi>>) {
        // Assigned first so renderMessages reads this emission.
        fragment.messages = value
        fragment.renderMessages()
    }
}
