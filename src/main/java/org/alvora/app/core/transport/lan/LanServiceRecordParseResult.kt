/*
 * Outcome of LanServiceRecordCodec.parse: either the verified, canonical record or the single
 * reason it was refused.
 */
package org.alvora.app.core.transport.lan

internal sealed interface LanServiceRecordParseResult {
    data class Accepted(
        val record: LanServiceRecord,
    ) : LanServiceRecordParseResult

    data class Rejected(
        val reason: LanServiceRecordRejection,
    ) : LanServiceRecordParseResult
}
