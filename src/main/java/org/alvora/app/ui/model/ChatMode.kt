/*
 * Three chat modes; UiRepository uses them as keys for messages and chat contexts.
 */
package org.alvora.app.ui.model

enum class ChatMode {
    DIRECT,
    PASSIVE,
    SERVER,
}
