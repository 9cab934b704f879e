/*
 * Pairs a cursor and received frames with an optional command cursor and commands.
 */
package org.alvora.app.core.mesh

data class GatewayPollResult(
    val cursor: String,
    val frames: List<GatewayInboundFrame>,
    val commandCursor: String = "",
    val commands: List<GatewayCommand> = emptyList(),
)
