/*
 * Header, route and composer data for one chat mode, with a canSend flag.
 */
package org.alvora.app.ui.model

data class ChatContextUi(
    val mode: ChatMode,
    val title: String,
    val subtitle: String,
    val routeLabel: String,
    val composerHint: String,
    val canSend: Boolean,
)
