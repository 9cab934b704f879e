/*
 * Maps delivery objective wire strings to entries whose rank orders them from server acceptance
 * (0) to resolution (4).
 */
package org.alvora.app.core.gateway

enum class DeliveryObjective(val wireValue: String, val rank: Int) {
    SERVER_ACCEPTED("server_accepted", 0),
    OPERATOR_OPENED("operator_opened", 1),
    OPERATOR_ACKNOWLEDGED("operator_acknowledged", 2),
    ACTION_ASSIGNED("action_assigned", 3),
    RESOLVED("resolved", 4),
    ;

    companion object {
        fun fromWire(value: String): DeliveryObjective {
            // The string human_read is accepted as an alias for OPERATOR_OPENED, and any other
            // unlisted value throws.
            val normalized = if (value == "human_read") "operator_opened" else value
            return entries.firstOrNull { it.wireValue == normalized }
                ?: throw IllegalArgumentException("Unsupported delivery objective")
        }
    }
}
