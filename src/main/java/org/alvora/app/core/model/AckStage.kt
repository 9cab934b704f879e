package org.alvora.app.core.model

/**
 * A single monotonic progress transition in the AlvoRa acknowledgement hierarchy.
 *
 * Each stage carries a fixed wire code and is evaluated only for the chat modes it is allowed for.
 */
enum class AckStage(val wireCode: Int) {
    /**
     * fromWireCode matches codes by value, so declaration order may change. Codes must stay
     * unique, because a duplicate would always resolve to the first entry.
     */
    RELAY_STORED(1),
    DESTINATION_STORED(2),
    DELIVERED(3),
    READ(4),
    GATEWAY_ACCEPTED(5),
    GATEWAY_DELIVERED(6),
    SERVER_READ(7),

    // Stages from code 8 on require payload-bound evidence.
    GATEWAY_STORED(8),
    SERVER_COMMITTED(9),
    OPERATOR_OPENED(10),
    OPERATOR_ACKNOWLEDGED(11),
    ACTION_ASSIGNED(12),
    RESOLVED(13);

    fun isAllowedFor(mode: ChatMode): Boolean = when (mode) {
        ChatMode.DIRECT -> this == DESTINATION_STORED || this == DELIVERED || this == READ
        ChatMode.PASSIVE -> this == RELAY_STORED || this == DESTINATION_STORED || this == DELIVERED || this == READ
        ChatMode.SERVER -> true
    }

    /**
     * Stages of equal progress across modes share one rank.
     */
    fun progressRank(mode: ChatMode): Int {
        // Throws IllegalArgumentException for a stage the mode does not allow, such as
        // RELAY_STORED in DIRECT chat.
        require(isAllowedFor(mode)) { "$this acknowledgement is not valid for $mode chat" }
        return when (this) {
            RELAY_STORED -> 5
            // A gateway stage and a destination stage at the same rank count as equal progress.
            DESTINATION_STORED, GATEWAY_ACCEPTED, GATEWAY_STORED -> 10
            DELIVERED, GATEWAY_DELIVERED, SERVER_COMMITTED -> 20
            READ, SERVER_READ, OPERATOR_OPENED -> 30
            OPERATOR_ACKNOWLEDGED -> 40
            ACTION_ASSIGNED -> 50
            RESOLVED -> 60
        }
    }

    /**
     * This depends on every stage from GATEWAY_STORED onward having a code of 8 or more. A new
     * stage with a lower code would escape the check.
     */
    val requiresBoundEvidence: Boolean get() = wireCode >= GATEWAY_STORED.wireCode

    val isServerAuthorityStage: Boolean
        get() = this == SERVER_COMMITTED || this == OPERATOR_OPENED ||
            this == OPERATOR_ACKNOWLEDGED || this == ACTION_ASSIGNED || this == RESOLVED

    companion object {
        fun fromWireCode(code: Int): AckStage = entries.firstOrNull { it.wireCode == code }
            ?: throw IllegalArgumentException("Unknown ACK stage code: $code")
    }
}
