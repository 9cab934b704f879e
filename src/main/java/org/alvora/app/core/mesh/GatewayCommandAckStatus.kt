/*
 * Each acknowledgement status maps to a fixed lowercase wire string.
 */
package org.alvora.app.core.mesh

enum class GatewayCommandAckStatus(val wireValue: String) {
    GATEWAY_RECEIVED("gateway_received"),
    TARGET_STORED("target_stored"),
    COMPLETED("completed"),
    FAILED("failed"),
}
