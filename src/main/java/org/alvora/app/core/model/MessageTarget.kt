/*
 * Models where a message is addressed: each target gives a category and the string written on the
 * wire. A broadcast uses a fixed marker, a node uses its ID, and a server uses a checked server ID
 * that defaults to the gateway constant.
 */
package org.alvora.app.core.model

sealed interface MessageTarget {
    val type: TargetType
    val wireValue: String

    data object Broadcast : MessageTarget {
        override val type: TargetType = TargetType.BROADCAST
        override val wireValue: String = "*"
    }

    data class Node(val nodeId: NodeId) : MessageTarget {
        override val type: TargetType = TargetType.NODE
        override val wireValue: String = nodeId.value
    }

    data class Server(val serverId: String = DEFAULT_SERVER_ID) : MessageTarget {
        override val type: TargetType = TargetType.SERVER
        override val wireValue: String = serverId

        init {
            require(serverId == serverId.trim()) { "Server ID must not contain surrounding whitespace" }
            // The limit counts encoded UTF-8 bytes, not chars, so 64 two-byte characters already
            // reach 128.
            val byteLength = serverId.encodeToByteArray().size
            require(byteLength in 1..MAX_SERVER_ID_BYTES) { "Server ID is outside the encoded limit" }
            require(serverId.none(Char::isISOControl)) { "Server ID must not contain control characters" }
        }

        companion object {
            const val DEFAULT_SERVER_ID = "@gateway"
            private const val MAX_SERVER_ID_BYTES = 128
        }
    }
}
