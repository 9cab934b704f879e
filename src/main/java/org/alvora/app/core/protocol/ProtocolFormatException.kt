/*
 * Open exception for malformed or unsupported protocol input, with an optional cause.
 */
package org.alvora.app.core.protocol

open class ProtocolFormatException(message: String, cause: Throwable? = null) : Exception(message, cause)
