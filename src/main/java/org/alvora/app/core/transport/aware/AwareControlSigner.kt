/*
 * Produces a signature over a control record's canonical byte form.
 */
package org.alvora.app.core.transport.aware

interface AwareControlSigner {
  fun sign(canonicalRecord: ByteArray): ByteArray
}
