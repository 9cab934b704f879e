/*
 * Signs canonical payload bytes; encode throws unless the result is 1 to 96 bytes.
 */
package org.alvora.app.core.transport.lan

fun interface LanServiceRecordSigner {
    fun sign(canonicalRecord: ByteArray): ByteArray
}
