/*
 * Checks a bundle ID and returns it unchanged, throwing IllegalArgumentException for surrounding
 * whitespace, empty or over-512-byte UTF-8, or NUL.
 */
@file:JvmName("LinkEnvelopeKt")

package org.alvora.app.core.protocol

import java.nio.charset.StandardCharsets

internal fun String.validateBundleId(): String {
    require(this == trim()) { "Bundle ID must not contain surrounding whitespace" }
    require(toByteArray(StandardCharsets.UTF_8).size in 1..LinkEnvelopeCodec.MAX_ID_BYTES) {
        "Bundle ID is outside the encoded limit"
    }
    require('\u0000' !in this) { "Bundle ID must not contain NUL" }
    return this
}
