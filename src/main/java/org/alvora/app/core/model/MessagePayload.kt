/*
 * Closed set of message bodies, each reporting its payload type and whether a delivery receipt may
 * be generated for it; only Text allows this. Text and NodeAnnouncement check their fields in
 * init, while Receipt wraps a DeliveryReceipt with no checks here.
 */
package org.alvora.app.core.model

sealed interface MessagePayload {
    val type: PayloadType

    val allowsReceiptGeneration: Boolean

    data class Text(val value: String) : MessagePayload {
        init {
            // Only emptiness is checked, and no length bound is applied here.
            require(value.isNotEmpty()) { "Text payload must not be empty" }
        }

        override val type: PayloadType = PayloadType.TEXT
        override val allowsReceiptGeneration: Boolean = true
    }

    data class NodeAnnouncement(
        val nodeId: NodeId,
        val displayName: String,
        val capabilitiesJson: String,
        val observedAtMillis: Long,
        val reportExpiresAtMillis: Long,
        val hopCount: Int
    ) : MessagePayload {
        init {
            val nameSize = displayName.toByteArray(Charsets.UTF_8).size
            require(nameSize in 1..MAX_DISPLAY_NAME_BYTES) {
                "Announcement display name is outside the encoded limit"
            }
            val capabilitiesSize = capabilitiesJson.toByteArray(Charsets.UTF_8).size
            // The lower bound of two bytes admits the shortest JSON object, {}, and the upper
            // bound is 4096 bytes.
            require(capabilitiesSize in 2..MAX_CAPABILITIES_BYTES) {
                "Announcement capabilities are outside the encoded limit"
            }
            require(observedAtMillis > 0) { "Announcement observation time must be positive" }
            // The report lifetime must be positive and at most 86_400_000 ms (24 hours), so
            // observed 1_000 allows an expiry up to 86_401_000.
            require(
                reportExpiresAtMillis > observedAtMillis &&
                    reportExpiresAtMillis - observedAtMillis <= MAX_REPORT_LIFETIME_MILLIS
            ) {
                "Announcement expiry is outside the supported lifetime"
            }
            require(hopCount in 0..RoutePolicy.MAX_SUPPORTED_HOPS) {
                "Announcement hop count is outside the supported limit"
            }
        }

        override val type: PayloadType = PayloadType.NODE_ANNOUNCEMENT
        /**
         * The flag is false here, as it is for Receipt, and MeshMessage.allowsReceiptGeneration
         * forwards it.
         */
        override val allowsReceiptGeneration: Boolean = false

        companion object {
            private const val MAX_DISPLAY_NAME_BYTES = 256
            const val MAX_CAPABILITIES_BYTES = 4 * 1024
            const val MAX_REPORT_LIFETIME_MILLIS = 24L * 60L * 60L * 1000L
        }
    }

    data class Receipt(
        val value: DeliveryReceipt
    ) : MessagePayload {
        override val type: PayloadType = PayloadType.RECEIPT
        override val allowsReceiptGeneration: Boolean = false
    }
}
