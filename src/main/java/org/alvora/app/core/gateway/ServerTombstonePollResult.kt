/*
 * Pairs one page of tombstones with the cursor to use for the next poll.
 */
package org.alvora.app.core.gateway

data class ServerTombstonePollResult(
    val nextCursor: String,
    val tombstones: List<ServerTombstone>,
)
