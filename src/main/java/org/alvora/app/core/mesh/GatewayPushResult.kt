/*
 * A push is either accepted, with a delivered flag, or fails as rejected or retryable.
 */
package org.alvora.app.core.mesh

sealed interface GatewayPushResult {
    data class Accepted(val delivered: Boolean) : GatewayPushResult
    data class Rejected(val detail: String) : GatewayPushResult
    data class Retryable(val detail: String) : GatewayPushResult
}
