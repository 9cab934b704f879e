/*
 * Validates text fields and throws IllegalArgumentException naming the given label when a rule
 * fails; the optional variant lets null pass but holds non-null text to the same rules.
 */
package org.alvora.app.core.gateway

import java.nio.charset.StandardCharsets

internal fun requireText(
    value: String,
    minimumBytes: Int,
    maximumBytes: Int,
    label: String
) {
    require(value == value.trim()) {
        "$label must not contain surrounding whitespace"
    }
    // Limits count UTF-8 bytes, not characters: "é" counts as 2.
    val bytes = value.toByteArray(StandardCharsets.UTF_8).size
    require(bytes in minimumBytes..maximumBytes) {
        "$label is outside the encoded limit"
    }
    require(value.none(Char::isISOControl)) {
        "$label contains control characters"
    }
}

internal fun requireOptionalText(value: String?, maximumBytes: Int, label: String) {
    value ?: return
    requireText(value, minimumBytes = 1, maximumBytes = maximumBytes, label = label)
}
