/*
 * Immutable display record for one chat message, combining preformatted text labels with its chat
 * mode, delivery stage and an outgoing flag that sets its direction.
 */
package org.alvora.app.ui.model

data class MessageUi(
    val id: String,
    val mode: ChatMode,
    val senderLabel: String,
    val body: String,
    val timeLabel: String,
    val routeLabel: String,
    val deliveryLabel: String,
    val deliveryStage: DeliveryStage,
    val outgoing: Boolean,
)
