/*
 * Holds the result of parsing a control record: the record, or a rejection reason.
 */
package org.alvora.app.core.transport.aware

sealed interface AwareControlParseResult {
  data class Accepted(val record: AwareControlRecord) : AwareControlParseResult
  data class Rejected(val reason: AwareControlRejection) : AwareControlParseResult
}
