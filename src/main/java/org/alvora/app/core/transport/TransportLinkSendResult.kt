package org.alvora.app.core.transport

/**
 * Outcome of handing a frame to one specific link: ACCEPTED queued it, SATURATED means the link is
 * open but its queue refused the frame, CLOSED means that link is no longer the peer's current one.
 */
enum class TransportLinkSendResult {
    ACCEPTED,
    SATURATED,
    CLOSED,
}
