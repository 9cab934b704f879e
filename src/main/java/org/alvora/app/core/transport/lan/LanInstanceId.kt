/*
 * Builds a LAN instance id string from random bytes supplied by the caller, rejecting empty input.
 */
package org.alvora.app.core.transport.lan

import java.util.Base64

internal fun encodeLanInstanceId(random: ByteArray): String {
    require(random.isNotEmpty()) { "LAN instance id entropy is required" }
    // For example, 3 bytes encode to "i" followed by 4 URL-safe Base64 characters, with no '='
    // padding.
    return "i" + Base64.getUrlEncoder().withoutPadding().encodeToString(random)
}
