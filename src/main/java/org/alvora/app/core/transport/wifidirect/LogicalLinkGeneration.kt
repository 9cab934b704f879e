package org.alvora.app.core.transport.wifidirect

/** Hub generation and link id identifying a logical link. */
internal data class LogicalLinkGeneration(
    val hubGeneration: Long,
    val linkId: Long,
)
