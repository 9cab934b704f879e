/*
 * Holds a namespace and a 24-byte secret that together form a 49-character join code, built either
 * from random bytes or by parsing typed text. parse checks shape and alphabet with isValid before
 * decoding the secret, and encode rebuilds the same text. The secret lives in one private array
 * that close overwrites; encode and useSecret work from that array and fail once it is erased.
 * Temporary arrays in generate, parse and encode are zero-filled in finally blocks.
 */
package org.alvora.app.core.security

import java.security.SecureRandom
import java.util.Base64

/**
 * Versioned, user-shareable incident lock.
 *
 * Typed form:
 * FM1.<12 Base64URL chars>.<32 Base64URL chars>
 *
 * - `FM1` is the lock family/version.
 * - The first 12 characters are the public namespace.
 * - The final 32 characters encode the 192-bit member secret.
 */
class IncidentCredential private constructor(
    val namespace: String,
    secret: ByteArray,
) : AutoCloseable {
    /**
     * Constructor callers zero their own arrays right after construction, so the instance keeps
     * its own copy.
     */
    private val secretBytes = secret.copyOf()
    private var erased = false

    init {
        require(isValidNamespace(namespace)) { "Invalid incident namespace" }
        require(secret.size == SECRET_BYTE_LENGTH) { "Incident secret must contain 192 bits" }
    }

    @Synchronized
    fun encode(): CharArray {
        check(!erased) { "Incident credential has been erased" }

        // 24 bytes is a multiple of 3, so it encodes to exactly 32 characters with no padding.
        val encodedSecret = Base64.getUrlEncoder().withoutPadding().encode(secretBytes)
        try {
            check(encodedSecret.size == SECRET_CHAR_LENGTH) {
                "Unexpected Base64URL length"
            }
            val result = CharArray(JOIN_CODE_CHAR_LENGTH)
            // The layout is the prefix at 0..3, the namespace at 4..15, a dot at 16 and the secret
            // at 17..48.
            PREFIX.forEachIndexed { index, char -> result[index] = char }
            namespace.forEachIndexed { index, char -> result[index + NAMESPACE_START] = char }
            result[NAMESPACE_END] = '.'
            encodedSecret.forEachIndexed { index, byte ->
                result[index + SECRET_START] = (byte.toInt() and 0xFF).toChar()
            }
            // The returned array holds the secret in text form, and this class never erases it.
            return result
        } finally {
            encodedSecret.fill(0)
        }
    }

    /**
     * Exposes secret material only inside [block]. The temporary array is
     * overwritten immediately after use.
     */
    @Synchronized
    internal fun <T> useSecret(block: (ByteArray) -> T): T {
        check(!erased) { "Incident credential has been erased" }
        // The block sees a copy, so changes it makes never reach the stored secret. Any reference
        // it keeps reads zeros after return, even if it throws.
        val copy = secretBytes.copyOf()
        return try {
            block(copy)
        } finally {
            copy.fill(0)
        }
    }

    val isErased: Boolean
        @Synchronized get() = erased

    @Synchronized
    override fun close() {
        // close is idempotent; a second call does nothing.
        if (!erased) {
            secretBytes.fill(0)
            erased = true
        }
    }

    companion object {
        private const val NAMESPACE_BYTE_LENGTH = 9
        private const val SECRET_BYTE_LENGTH = 24

        const val NAMESPACE_CHAR_LENGTH = 12
        const val SECRET_CHAR_LENGTH = 32
        /**
         * 4 prefix characters + 12 + 1 separator + 32 gives 49.
         */
        const val JOIN_CODE_CHAR_LENGTH = 49

        private val PREFIX = charArrayOf('F', 'M', '1', '.')
        private const val NAMESPACE_START = 4
        /**
         * NAMESPACE_END is 16 and SECRET_START is 17.
         */
        private const val NAMESPACE_END = NAMESPACE_START + NAMESPACE_CHAR_LENGTH
        private const val SECRET_START = NAMESPACE_END + 1

        fun generate(random: SecureRandom = SecureRandom()): IncidentCredential {
            // 9 bytes encode to exactly 12 Base64URL characters.
            val namespaceBytes = ByteArray(NAMESPACE_BYTE_LENGTH)
            val secretBytes = ByteArray(SECRET_BYTE_LENGTH)
            random.nextBytes(namespaceBytes)
            random.nextBytes(secretBytes)
            return try {
                val namespace =
                    Base64.getUrlEncoder()
                        .withoutPadding()
                        .encodeToString(namespaceBytes)
                check(namespace.length == NAMESPACE_CHAR_LENGTH) {
                    "Unexpected Base64URL namespace length"
                }
                // The constructor copies secretBytes, so the finally block's zeroing leaves the
                // new instance intact.
                IncidentCredential(namespace = namespace, secret = secretBytes)
            } finally {
                namespaceBytes.fill(0)
                secretBytes.fill(0)
            }
        }

        fun parse(joinCode: CharArray): IncidentCredential {
            require(isValid(joinCode)) { "Invalid AlvoRa incident join code" }
            val namespace = String(joinCode, NAMESPACE_START, NAMESPACE_CHAR_LENGTH)

            var encodedSecret = ByteArray(SECRET_CHAR_LENGTH)
            for (index in 0 until SECRET_CHAR_LENGTH) {
                // After isValid every character is ASCII Base64URL, so toByte keeps its code
                // unchanged.
                encodedSecret[index] = joinCode[SECRET_START + index].code.toByte()
            }

            val decodedSecret =
                try {
                    // 32 characters with no padding decode to 24 bytes.
                    Base64.getUrlDecoder().decode(encodedSecret)
                } catch (failure: IllegalArgumentException) {
                    throw IllegalArgumentException("Invalid AlvoRa incident secret", failure)
                } finally {
                    encodedSecret.fill(0)
                }
            return try {
                require(decodedSecret.size == SECRET_BYTE_LENGTH) {
                    "Invalid AlvoRa incident secret length"
                }
                IncidentCredential(namespace = namespace, secret = decodedSecret)
            } finally {
                decodedSecret.fill(0)
            }
        }

        /**
         * Returns false for null. It checks only length, prefix, separator and alphabet, and
         * leaves decoding to parse.
         */
        fun isValid(joinCode: CharArray?): Boolean {
            if (joinCode == null || joinCode.size != JOIN_CODE_CHAR_LENGTH) return false
            if (joinCode[0] != PREFIX[0] || joinCode[1] != PREFIX[1] ||
                joinCode[2] != PREFIX[2] || joinCode[3] != PREFIX[3] ||
                joinCode[NAMESPACE_END] != '.'
            ) {
                return false
            }

            for (index in NAMESPACE_START until NAMESPACE_END) {
                if (!isBase64Url(joinCode[index])) return false
            }
            for (index in SECRET_START until joinCode.size) {
                if (!isBase64Url(joinCode[index])) return false
            }
            return true
        }

        /**
         * Shared by the constructor's check, so generated and parsed namespaces follow the same
         * rule.
         */
        fun isValidNamespace(namespace: String?): Boolean =
            namespace != null &&
                namespace.length == NAMESPACE_CHAR_LENGTH &&
                namespace.all(::isBase64Url)

        /**
         * Only the URL-safe Base64 alphabet is accepted, so padding '=' fails.
         */
        private fun isBase64Url(value: Char): Boolean =
            value in 'A'..'Z' ||
                value in 'a'..'z' ||
                value in '0'..'9' ||
                value == '-' ||
                value == '_'
    }
}
