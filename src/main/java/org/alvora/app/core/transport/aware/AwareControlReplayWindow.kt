/*
 * Refuses repeated non-discovery control records within a retention period and caps how many it
 * keeps. Each accept call purges expired entries, checks the key, records it, and then evicts the
 * oldest insertions.
 */
package org.alvora.app.core.transport.aware

class AwareControlReplayWindow(
  private val maximumEntries: Int,
  private val retentionMillis: Long,
) {
  private val seenAtMillis = LinkedHashMap<String, Long>()

  init {
    require(maximumEntries > 0)
    require(retentionMillis > 0L)
  }

  fun accept(record: AwareControlRecord, nowMillis: Long): Boolean {
    // Discovery records throw IllegalArgumentException, so callers must filter them out first.
    require(record.kind != AwareControlKind.DISCOVERY)
    val oldestAllowed = nowMillis - retentionMillis
    // Forget records seen before the retention window.
    seenAtMillis.filterValues { it < oldestAllowed }.keys.forEach(seenAtMillis::remove)
    val key = replayKey(record)
    val previous = seenAtMillis[key]
    // With retention 1000, a key seen at 500 is refused at 1400 because the cutoff is 400; at 1600
    // it is purged and accepted.
    if (previous != null && previous >= oldestAllowed) return false
    seenAtMillis[key] = nowMillis
    while (seenAtMillis.size > maximumEntries) {
      // LinkedHashMap keeps insertion order, so the earliest stored key is evicted first.
      seenAtMillis.remove(seenAtMillis.keys.first())
    }
    return true
  }

  fun clear() {
    seenAtMillis.clear()
  }

  internal fun sizeForTest(): Int = seenAtMillis.size

  private fun replayKey(record: AwareControlRecord): String = buildString {
    append(record.kind.wireValue).append('|')
    append(record.peerId).append('|')
    append(record.instanceId).append('|')
    append(record.targetPeerId).append('|')
    append(record.targetInstanceId).append('|')
    append(record.transactionNonce)
  }
}
