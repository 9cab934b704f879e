/*
 * Outcomes of complete and fail. Stale means the callback's generation or token no longer matched,
 * and nothing changed.
 */
package org.alvora.app.core.transport.lan

internal sealed interface LegacyResolveResult<out K> {
    data class Completed<K>(val key: K) : LegacyResolveResult<K>

    data class RetryQueued<K>(val key: K, val nextAttempt: Int) : LegacyResolveResult<K>

    data class RestartRequired<K>(val key: K) : LegacyResolveResult<K>

    data object Stale : LegacyResolveResult<Nothing>
}
