package org.alvora.app.core.security

/**
 * Provisional mesh admission context compiled into the app.
 */
object DefaultMeshContext {
    const val NAMESPACE: String = "ho0I0hOcS4HZ"

    /**
     * Each call returns a new credential for the caller to close; the temporary char copy is
     * zeroed even if parsing throws.
     */
    fun openCredential(): IncidentCredential {
        val encoded = JOIN_CODE.toCharArray()
        return try {
            IncidentCredential.parse(encoded)
        } finally {
            encoded.fill('\u0000')
        }
    }

    /**
     * Built-in join code parsed by [openCredential].
     */
    private const val JOIN_CODE: String =
        "FM1.ho0I0hOcS4HZ.T5FUSbwmrA1FwNDTiVeVfiCZAdY9AmMk"
}
