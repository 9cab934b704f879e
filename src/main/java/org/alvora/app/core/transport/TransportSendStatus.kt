/*
 * The three states reported for a transport send.
 */
package org.alvora.app.core.transport

enum class TransportSendStatus {
    QUEUED,
    ACKNOWLEDGED,
    FAILED,
}
