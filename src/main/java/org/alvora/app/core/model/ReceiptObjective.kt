/*
 * Defines how far a receipt must progress. Each objective has a wire code and a terminal stage,
 * and the companion picks an objective from a code, a mode or a stage.
 */
package org.alvora.app.core.model

enum class ReceiptObjective(val wireCode: Int, val terminalStage: AckStage) {
    DESTINATION_READ(1, AckStage.READ),
    SERVER_COMMITTED(2, AckStage.SERVER_COMMITTED),
    OPERATOR_OPENED(3, AckStage.OPERATOR_OPENED),
    OPERATOR_ACKNOWLEDGED(4, AckStage.OPERATOR_ACKNOWLEDGED),
    ACTION_ASSIGNED(5, AckStage.ACTION_ASSIGNED),
    RESOLVED(6, AckStage.RESOLVED);

    /**
     * Destination-side stages qualify in any mode the stage allows, but every other objective
     * needs SERVER mode.
     */
    fun permits(stage: AckStage, mode: ChatMode): Boolean = stage.isAllowedFor(mode) && when (this) {
        DESTINATION_READ -> stage in setOf(AckStage.RELAY_STORED, AckStage.DESTINATION_STORED, AckStage.DELIVERED, AckStage.READ)
        SERVER_COMMITTED, OPERATOR_OPENED, OPERATOR_ACKNOWLEDGED, ACTION_ASSIGNED, RESOLVED -> mode == ChatMode.SERVER && stage in setOf(
            AckStage.RELAY_STORED,
            AckStage.GATEWAY_ACCEPTED,
            AckStage.GATEWAY_DELIVERED,
            AckStage.SERVER_READ,
            AckStage.GATEWAY_STORED,
            AckStage.SERVER_COMMITTED,
            AckStage.OPERATOR_OPENED,
            AckStage.OPERATOR_ACKNOWLEDGED,
            AckStage.ACTION_ASSIGNED,
            AckStage.RESOLVED,
        )
    }

    /**
     * A permitted stage still fails unless its rank in this mode reaches the terminal stage's
     * rank.
     */
    fun isSatisfiedBy(stage: AckStage, mode: ChatMode): Boolean =
        permits(stage, mode) && stage.progressRank(mode) >= terminalStage.progressRank(mode)

    companion object {
        // An unknown code throws IllegalArgumentException instead of falling back to a default.
        fun fromWireCode(code: Int): ReceiptObjective =
            entries.firstOrNull { it.wireCode == code } ?: throw IllegalArgumentException("Unknown receipt objective code: $code")

        fun defaultFor(mode: ChatMode): ReceiptObjective = when (mode) {
            ChatMode.DIRECT, ChatMode.PASSIVE -> DESTINATION_READ
            ChatMode.SERVER -> OPERATOR_ACKNOWLEDGED
        }

        // Destination-side stages force DESTINATION_READ even in SERVER mode, and other stages
        // take the mode default.
        fun defaultFor(mode: ChatMode, stage: AckStage): ReceiptObjective =
            if (stage in setOf(AckStage.RELAY_STORED, AckStage.DESTINATION_STORED, AckStage.DELIVERED, AckStage.READ)) {
                DESTINATION_READ
            } else {
                defaultFor(mode)
            }

        // Infers an objective from the stage alone. In SERVER mode, gateway stages map to
        // SERVER_COMMITTED and SERVER_READ maps to OPERATOR_OPENED.
        fun legacyFor(stage: AckStage, mode: ChatMode): ReceiptObjective = when {
            mode != ChatMode.SERVER -> DESTINATION_READ
            stage == AckStage.GATEWAY_ACCEPTED || stage == AckStage.GATEWAY_DELIVERED -> SERVER_COMMITTED
            stage == AckStage.SERVER_READ -> OPERATOR_OPENED
            else -> defaultFor(mode, stage)
        }
    }
}
