/*
 * Holds a nonnegative sequence and a private copy of a nonempty encrypted frame.
 */
package org.alvora.app.core.mesh

data class GatewayInboundFrame(
    val sequence: Long,
    val encryptedFrame: ByteArray,
) {
    private val frame = encryptedFrame.copyOf()

    init {
        require(sequence >= 0)
        require(frame.isNotEmpty())
    }

    fun frameCopy(): ByteArray = frame.copyOf()
}
