/*
 * Runs legacy resolve work for one key at a time. offer queues each key once. beginNext hands out
 * a single active work item with a fresh token. complete or fail then closes that item, and fail
 * puts the key back at the end of the queue until maximumAttempts is used up. Every call carries a
 * generation, and reset replaces it and drops all queued and active state. Because of that,
 * callbacks from an earlier generation, or with a token that has been replaced, are ignored or
 * answered with Stale.
 */
package org.alvora.app.core.transport.lan

import java.util.ArrayDeque

/** 旧式 resolve を一件ずつ直列化し、旧世代や古い token の callback を無視する state machine。 */
internal class LegacyResolveCoordinator<K>(
    private val maximumAttempts: Int,
) {
    init {
        require(maximumAttempts > 0) { "maximumAttempts must be positive" }
    }

    private var generation: Long = 0L
    private var tokenSequence: Long = 0L
    private val pending = ArrayDeque<Pending<K>>()
    /**
     * Holds every key that is pending or active, including during a retry. A key cannot be offered
     * again until it completes, runs out of attempts, or is removed.
     */
    private val queuedOrActive = linkedSetOf<K>()
    private var active: LegacyResolveWork<K>? = null

    fun reset(newGeneration: Long) {
        require(newGeneration > 0L) { "generation must be positive" }
        generation = newGeneration
        pending.clear()
        queuedOrActive.clear()
        active = null
    }

    fun offer(key: K, callbackGeneration: Long): Boolean {
        // The offer is refused when the generation does not match or the key is already tracked. A
        // refused offer leaves the queue unchanged.
        if (callbackGeneration != generation || !queuedOrActive.add(key)) return false
        pending.addLast(Pending(key, attempt = 1))
        return true
    }

    fun beginNext(callbackGeneration: Long): LegacyResolveWork<K>? {
        // At most one work item is active at a time. The result is null while work is active or
        // when nothing is queued.
        if (callbackGeneration != generation || active != null) return null
        val next = pending.pollFirst() ?: return null
        val work = LegacyResolveWork(
            key = next.key,
            generation = generation,
            attempt = next.attempt,
            token = nextToken(),
        )
        active = work
        return work
    }

    fun complete(callbackGeneration: Long, token: Long): LegacyResolveResult<K> {
        val current = active
        // A token mismatch means this callback belongs to an earlier beginNext whose work has
        // already finished. The state is left untouched.
        if (callbackGeneration != generation || current == null || current.token != token) {
            return LegacyResolveResult.Stale
        }
        active = null
        queuedOrActive.remove(current.key)
        return LegacyResolveResult.Completed(current.key)
    }

    fun fail(callbackGeneration: Long, token: Long): LegacyResolveResult<K> {
        val current = active
        if (callbackGeneration != generation || current == null || current.token != token) {
            return LegacyResolveResult.Stale
        }
        active = null
        // With maximumAttempts 3, failures of attempts 1 and 2 queue attempts 2 and 3. A failure
        // of attempt 3 gives RestartRequired. A retried key stays in queuedOrActive.
        if (current.attempt < maximumAttempts) {
            val nextAttempt = current.attempt + 1
            pending.addLast(Pending(current.key, nextAttempt))
            return LegacyResolveResult.RetryQueued(current.key, nextAttempt)
        }
        queuedOrActive.remove(current.key)
        return LegacyResolveResult.RestartRequired(current.key)
    }

    fun removePending(key: K) {
        // Rebuilds the queue in its original order without this key.
        val retained = ArrayDeque<Pending<K>>(pending.size)
        while (pending.isNotEmpty()) {
            val value = pending.removeFirst()
            if (value.key != key) retained.addLast(value)
        }
        pending.addAll(retained)
        // An active key stays tracked, so it cannot be re-offered until its complete or fail
        // arrives. The active work itself is not cancelled.
        if (active?.key != key) queuedOrActive.remove(key)
    }

    internal fun activeWork(): LegacyResolveWork<K>? = active

    internal fun queuedCount(): Int = pending.size

    private fun nextToken(): Long {
        // Wraps to 1 instead of overflowing, so a token is never 0 or negative.
        tokenSequence = if (tokenSequence == Long.MAX_VALUE) 1L else tokenSequence + 1L
        return tokenSequence
    }

    private data class Pending<K>(
        val key: K,
        val attempt: Int,
    )
}
