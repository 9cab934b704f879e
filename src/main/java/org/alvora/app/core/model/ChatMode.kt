package org.alvora.app.core.model

/** The delivery authority and ACK hierarchy requested for a message. */
enum class ChatMode(val wireCode: Int) {
    DIRECT(1),
    PASSIVE(2),
    SERVER(3);

    companion object {
        /** Resolves an immutable wire code without depending on enum declaration order. */
        fun fromWireCode(code: Int): ChatMode =
            entries.firstOrNull { it.wireCode == code }
                ?: throw IllegalArgumentException("Unknown chat mode code: $code")

        /** Parses only canonical enum names. */
        fun fromWireName(name: String): ChatMode =
            try {
                // valueOf is case-sensitive, so "direct" fails. The rethrow names the rejected
                // input and keeps the original failure as its cause.
                valueOf(name)
            } catch (failure: IllegalArgumentException) {
                throw IllegalArgumentException("Unknown chat mode: $name", failure)
            }
    }
}
