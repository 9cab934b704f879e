package org.alvora.app.core.gateway

/**
 * A null or blank message falls back to the exception's simple class name.
 */
internal fun Throwable.safeMessage(): String = message?.takeIf(String::isNotBlank) ?: javaClass.simpleName
