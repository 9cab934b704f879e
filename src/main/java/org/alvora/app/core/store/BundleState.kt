/*
 * Enumerates the delivery states a stored bundle can be recorded in.
 */
package org.alvora.app.core.store

enum class BundleState {
    QUEUED,
    RELAY_STORED,
    DESTINATION_STORED,
    DELIVERED,
    READ,
    GATEWAY_ACCEPTED,
    GATEWAY_DELIVERED,
    EXPIRED,
    FAILED
}
