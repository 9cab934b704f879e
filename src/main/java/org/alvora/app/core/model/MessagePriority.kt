/*
 * Priority levels with integer wire codes, with BULK lowest at 0.
 */
package org.alvora.app.core.model

enum class MessagePriority(val wireCode: Int) {
    BULK(0),
    NORMAL(1),
    HIGH(2),
    EMERGENCY(3);

    companion object {
        /**
         * Unknown codes throw IllegalArgumentException rather than falling back to a default.
         */
        fun fromWireCode(code: Int): MessagePriority {
            return entries.firstOrNull { it.wireCode == code }
                ?: throw IllegalArgumentException("Unknown priority code: $code")
        }
    }
}
