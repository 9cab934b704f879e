/*
 * Checks a signature against a record's canonical bytes and returns true on a match.
 */
package org.alvora.app.core.transport.aware

interface AwareControlVerifier {
  fun verify(canonicalRecord: ByteArray, signature: ByteArray): Boolean
}
