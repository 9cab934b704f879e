/*
 * Defines the telemetry records as a sealed family whose subtypes each fix their own TelemetryType
 * constant and check their fields in an init block, so an out-of-range value stops construction
 * with IllegalArgumentException. The companion object holds the numeric limits and allowed-value
 * sets that those init blocks read. Free-text fields go to requireText or requireOptionalText
 * together with a limit. Topology is the one subtype without its own checks.
 */
package org.alvora.app.core.gateway

sealed interface TelemetryPayload {
    val type: TelemetryType

    data class Gps(
        val location: TelemetryLocation,
        val provider: String,
    ) : TelemetryPayload {
        override val type = TelemetryType.GPS

        init {
            requireText(provider, 1, 32, "provider")
        }
    }

    data class WaterLevel(
        val levelCentimeters: Double,
        val note: String? = null,
    ) : TelemetryPayload {
        override val type = TelemetryType.WATER_LEVEL

        init {
            // NaN and both infinities fail here, as do negatives and anything above 100_000.0; for
            // example -1.0 or 100_000.5 both throw.
            require(
                levelCentimeters.isFinite() &&
                    levelCentimeters in 0.0..MAX_WATER_LEVEL_CM,
            )

            // Water-level notes are capped by MAX_SERVER_NOTE_BYTES (300), not the larger
            // MAX_NOTE_BYTES.
            requireOptionalText(note, MAX_SERVER_NOTE_BYTES, "note")
        }
    }

    data class Resource(
        val category: String = "other",
        val name: String,
        val quantity: Double,
        val unit: String,
        val operation: String = "available",
        val note: String? = null,
    ) : TelemetryPayload {
        override val type = TelemetryType.RESOURCE

        init {
            requireText(name, 1, 120, "resource name")

            // Membership is an exact, case-sensitive set lookup, so "Water" is rejected while the
            // default "other" passes.
            require(category in RESOURCE_CATEGORIES) {
                "Unsupported resource category"
            }

            require(quantity.isFinite() && quantity in 0.0..MAX_RESOURCE_QUANTITY)

            requireText(unit, 1, 32, "resource unit")

            require(operation in RESOURCE_OPERATIONS) {
                "Unsupported resource operation"
            }

            requireOptionalText(note, MAX_SERVER_NOTE_BYTES, "note")
        }
    }

    data class Sos(
        val message: String,
        val category: String = "other",
        val severity: String = "urgent",
        val people: Int? = null,
        val location: TelemetryLocation? = null,
        val locationObservedAtMillis: Long? = null,
    ) : TelemetryPayload {
        override val type = TelemetryType.SOS

        init {
            requireText(message, 1, MAX_SOS_BYTES, "SOS message")

            require(category in SOS_CATEGORIES) {
                "Unsupported SOS category"
            }

            require(severity == "urgent" || severity == "critical") {
                "Unsupported SOS severity"
            }

            // A null head count skips the check; 0 or 100_001 throws.
            people?.also {
                require(it in 1..100_000)
            }

            // Location and observation time must both be null or both be set; a location with a
            // null time throws.
            require((location == null) == (locationObservedAtMillis == null)) {
                "SOS location and its observation time must be supplied together"
            }

            // Zero and negative timestamps are rejected.
            locationObservedAtMillis?.also {
                require(it > 0L)
            }
        }
    }

    data class Status(
        val state: String,
        val meshEnabled: Boolean,
        val gateway: Boolean,
        val internet: Boolean,
        val batteryPercent: Int? = null,
        val detail: String? = null,
    ) : TelemetryPayload {
        override val type = TelemetryType.STATUS

        init {
            requireText(state, 1, 64, "status")

            batteryPercent?.also {
                require(it in 0..100)
            }

            // Status detail takes MAX_NOTE_BYTES (1_000), the larger of the two note limits.
            requireOptionalText(detail, MAX_NOTE_BYTES, "status detail")
        }
    }

    data class Topology(
        val snapshot: TopologySnapshot,
    ) : TelemetryPayload {
        /**
         * No init block here, so any snapshot is accepted as given.
         */
        override val type = TelemetryType.TOPOLOGY
    }

    companion object {
        const val MAX_WATER_LEVEL_CM = 100_000.0
        const val MAX_RESOURCE_QUANTITY = 1_000_000_000.0
        const val MAX_NOTE_BYTES = 1_000
        const val MAX_SERVER_NOTE_BYTES = 300
        const val MAX_SOS_BYTES = 500

        /**
         * The category and operation checks in Resource and the category check in Sos compare
         * against these fixed sets.
         */
        val RESOURCE_CATEGORIES = setOf(
            "water",
            "food",
            "medicine",
            "shelter",
            "fuel",
            "rescue",
            "other",
        )

        val RESOURCE_OPERATIONS = setOf(
            "available",
            "needed",
            "consumed",
            "received",
        )

        val SOS_CATEGORIES = setOf(
            "medical",
            "trapped",
            "flood",
            "fire",
            "security",
            "other",
        )
    }
}
