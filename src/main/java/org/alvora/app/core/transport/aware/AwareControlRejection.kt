/*
 * Lists the reasons carried by a rejected control parse result.
 */
package org.alvora.app.core.transport.aware

enum class AwareControlRejection {
  MALFORMED,
  OVERSIZED,
  INVALID_AUTHENTICATION_TAG,
  NAMESPACE_MISMATCH,
  PROTOCOL_MISMATCH,
  SELF_RECORD,
}
