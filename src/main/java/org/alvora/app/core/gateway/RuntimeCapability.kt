/*
 * Maps runtime capability wire strings to entries by exact match, and fromWire throws
 * IllegalArgumentException for any unlisted string, including empty input.
 */
package org.alvora.app.core.gateway

enum class RuntimeCapability(val wireValue: String) {
    RELAY_READY("relay_ready"),
    BACKGROUND_LIMITED("background_limited"),
    FOREGROUND_ONLY("foreground_only"),
    UNAVAILABLE("unavailable"),
    ;

    companion object {
        fun fromWire(value: String): RuntimeCapability {
            return entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unsupported runtime capability")
        }
    }
}
