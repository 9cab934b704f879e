/*
 * Result of enqueueing a send: either a request id or a rejection reason.
 */
package org.alvora.app.core.transport

sealed interface TransportEnqueueResult {
    data class Queued(val requestId: Long) : TransportEnqueueResult
    data class Rejected(val reason: String) : TransportEnqueueResult
}
