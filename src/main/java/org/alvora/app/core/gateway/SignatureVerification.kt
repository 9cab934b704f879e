/*
 * The two possible outcomes of checking a signature: verified or not.
 */
package org.alvora.app.core.gateway

enum class SignatureVerification {
    VERIFIED,
    UNVERIFIED,
}
