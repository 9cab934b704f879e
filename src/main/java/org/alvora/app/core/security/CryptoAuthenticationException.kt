/*
 * Signals that authenticated decryption rejected its input.
 */
package org.alvora.app.core.security

import java.security.GeneralSecurityException

class CryptoAuthenticationException(
    message: String,
    cause: Throwable? = null,
) : GeneralSecurityException(message, cause)
