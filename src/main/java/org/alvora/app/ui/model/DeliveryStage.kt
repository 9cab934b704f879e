/*
 * Stages a message delivery can report, from local queueing to FAILED.
 */
package org.alvora.app.ui.model

enum class DeliveryStage {
    QUEUED_LOCAL,
    NEXT_HOP_RECEIVED,
    DESTINATION_RECEIVED,
    READ,
    GATEWAY_ACCEPTED,
    SERVER_RECEIVED,
    FAILED,
}
