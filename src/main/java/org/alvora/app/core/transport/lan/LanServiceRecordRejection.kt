/*
 * Reasons LanServiceRecordCodec.parse reports when it refuses a discovery TXT record.
 */
package org.alvora.app.core.transport.lan

internal enum class LanServiceRecordRejection {
    MALFORMED,
    OVERSIZED,
    INVALID_SIGNATURE,
    NAMESPACE_MISMATCH,
    PROTOCOL_MISMATCH,
    PORT_MISMATCH,
    SELF_RECORD,
}
