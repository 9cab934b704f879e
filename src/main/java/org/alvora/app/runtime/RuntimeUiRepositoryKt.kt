/*
 * Null or blank messages fall back to the exception's simple class name.
 */
package org.alvora.app.runtime

internal fun Throwable.safeMessage(): String = message?.takeIf { it.isNotBlank() } ?: this::class.java.simpleName
