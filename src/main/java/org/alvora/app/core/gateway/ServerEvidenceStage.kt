/*
 * Server evidence stages with wire names and ascending rank 0 to 4; fromWire needs an exact,
 * case-sensitive match and throws IllegalArgumentException otherwise.
 */
package org.alvora.app.core.gateway

enum class ServerEvidenceStage(val wireValue: String, val rank: Int) {
    SERVER_ACCEPTED("server_accepted", 0),
    OPERATOR_OPENED("operator_opened", 1),
    OPERATOR_ACKNOWLEDGED("operator_acknowledged", 2),
    ACTION_ASSIGNED("action_assigned", 3),
    RESOLVED("resolved", 4);

    companion object {
        fun fromWire(value: String): ServerEvidenceStage =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unsupported server evidence stage")
    }
}
