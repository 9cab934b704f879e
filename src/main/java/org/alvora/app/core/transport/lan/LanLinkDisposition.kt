/*
 * Lists the possible outcomes of registering a LAN link: accepted, replaced, rejected or a stale
 * callback.
 */
package org.alvora.app.core.transport.lan

internal enum class LanLinkDisposition {
    ACCEPTED,
    REPLACED_EXISTING,
    REJECTED_DUPLICATE,
    REJECTED_MAX_LINKS,
    REJECTED_UNKNOWN_PEER,
    STALE_CALLBACK,
}
