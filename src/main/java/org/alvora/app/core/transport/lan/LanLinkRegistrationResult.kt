/*
 * Pairs a link registration outcome with the id of the replaced link; that id is null unless
 * given.
 */
package org.alvora.app.core.transport.lan

internal data class LanLinkRegistrationResult(
    val disposition: LanLinkDisposition,
    val replacedLinkId: Long? = null,
)
