/*
 * Finds which local UUIDs are missing from a remote set, with both sets given as flat arrays of
 * high/low long pairs. The first call to decision runs a seeded benchmark, checks native output
 * against the Kotlin result, compares median timings and caches the chosen path. After that,
 * missingIndices sends every call to that path. kotlinMissingIndices relies on the private
 * LongPairSet.
 */
package org.alvora.app.core.performance

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast

/**
 * Benchmarks the Kotlin exact implementation against the C++ implementation
 * on the current device and commits to one production path. C++ is chosen
 * only when it is at least 25% faster than Kotlin.
 */
class InventoryDiffEngine {

    data class Decision(
        val implementation: Implementation,
        val kotlinMedianNanos: Long,
        val nativeMedianNanos: Long?,
        val reason: String,
    )

    enum class Implementation { KOTLIN, NATIVE_CPP }

    private val decisionRef = AtomicReference<Decision?>()

    /**
     * Computed on first use and kept in decisionRef, so later calls skip the benchmark.
     * benchmarkAndSelect never calls back into here.
     */
    fun decision(): Decision = decisionRef.get() ?: benchmarkAndSelect().also(decisionRef::set)

    /** Indices from [localPairs] that are absent from [remotePairs]. */
    fun missingIndices(localPairs: LongArray, remotePairs: LongArray): IntArray {
        // Odd sizes are rejected because each UUID takes two consecutive longs.
        require(localPairs.size % 2 == 0) { "localPairs must contain high/low UUID pairs" }
        require(remotePairs.size % 2 == 0) { "remotePairs must contain high/low UUID pairs" }
        // Results are pair indices: local [a, b, c] against remote [b] gives [0, 2].
        return when (decision().implementation) {
            Implementation.KOTLIN -> kotlinMissingIndices(localPairs, remotePairs)
            Implementation.NATIVE_CPP -> NativeInventoryBridge.missingIndices(localPairs, remotePairs)
        }
    }

    /**
     * Stores high bits, then low bits, in iteration order, so pair n is the nth UUID.
     */
    fun pack(ids: Collection<UUID>): LongArray = LongArray(ids.size * 2).also { out ->
        ids.forEachIndexed { index, id ->
            out[index * 2] = id.mostSignificantBits
            out[index * 2 + 1] = id.leastSignificantBits
        }
    }

    private fun benchmarkAndSelect(): Decision {
        val random = Random(987_149)
        val local = LongArray(BENCHMARK_LOCAL_IDS * 2).also { arr ->
            for (i in arr.indices) arr[i] = random.nextLong()
        }
        // Only the first 6,144 of 8,192 IDs are copied, so the last 2,048 are missing by
        // construction. Stepping by 10 hits only even indices, so only high halves flip: 1,229
        // copied IDs stop matching.
        val remote = local.copyOf(BENCHMARK_REMOTE_IDS * 2)
        // Flip the sign bit of every tenth remote long so some shared IDs
        // no longer match and must be detected as missing.
        for (i in remote.indices step 10) remote[i] = remote[i] xor Long.MIN_VALUE

        // Warm-up results are discarded. The next untimed result is the reference that native
        // output must equal exactly.
        repeat(WARMUP_ITERATIONS) { kotlinMissingIndices(local, remote) }
        val expected = kotlinMissingIndices(local, remote)
        val kotlinNanos = measureMedian { kotlinMissingIndices(local, remote) }

        if (!NativeInventoryBridge.available) {
            return Decision(
                Implementation.KOTLIN,
                kotlinNanos,
                null,
                "Native library unavailable; Kotlin exact diff retained",
            )
        }

        // The returns inside onFailure and onSuccess exit benchmarkAndSelect, because these
        // lambdas are inline; a native exception falls back to Kotlin.
        runCatching {
            repeat(WARMUP_ITERATIONS) { NativeInventoryBridge.missingIndices(local, remote) }
            NativeInventoryBridge.missingIndices(local, remote)
        }.onFailure {
            return Decision(Implementation.KOTLIN, kotlinNanos, null, "Native warm-up failed; Kotlin exact diff retained")
        }.onSuccess { nativeWarmup ->
            if (!expected.contentEquals(nativeWarmup)) {
                return Decision(Implementation.KOTLIN, kotlinNanos, null, "Native result failed exactness check")
            }
        }

        val nativeNanos = measureMedian { NativeInventoryBridge.missingIndices(local, remote) }
        // With a Kotlin median of 1,000,000 ns, native must take at most 750,000 ns; landing
        // exactly on the threshold still selects native.
        val chooseNative = nativeNanos <= (kotlinNanos * NATIVE_ACCEPTANCE_RATIO).roundToLong()
        val implementation = if (chooseNative) Implementation.NATIVE_CPP else Implementation.KOTLIN
        return Decision(
            implementation = implementation,
            kotlinMedianNanos = kotlinNanos,
            nativeMedianNanos = nativeNanos,
            reason = if (chooseNative)
                "C++ batch reconciliation is at least 25% faster on this device"
            else
                "C++ did not clear the 25% device benchmark gate",
        )
    }

    /**
     * XOR-ing each result size into the volatile blackHole keeps the result used. After the 15
     * samples are sorted, index 7 is the median.
     */
    private fun measureMedian(block: () -> IntArray): Long {
        val samples = LongArray(MEASURE_ITERATIONS)
        for (i in samples.indices) {
            val start = System.nanoTime()
            blackHole = blackHole xor block().size
            samples[i] = System.nanoTime() - start
        }
        samples.sort()
        return samples[samples.size / 2]
    }

    internal fun kotlinMissingIndices(localPairs: LongArray, remotePairs: LongArray): IntArray {
        val remote = LongPairSet(remotePairs.size / 2)
        for (i in remotePairs.indices step 2) remote.add(remotePairs[i], remotePairs[i + 1])
        // Sized for the case where nothing matches, then trimmed to count; indices come out
        // ascending.
        val missing = IntArray(localPairs.size / 2)
        var count = 0
        for (i in localPairs.indices step 2) {
            if (!remote.contains(localPairs[i], localPairs[i + 1])) missing[count++] = i / 2
        }
        return missing.copyOf(count)
    }

    /**
     * An open-addressing set with linear probing over parallel arrays. occupied marks used slots
     * because any long, zero included, is a valid half.
     */
    private class LongPairSet(expectedSize: Int) {
        private val mask: Int
        private val high: LongArray
        private val low: LongArray
        private val occupied: BooleanArray

        init {
            var capacity = 1
            // Rounds up to a power of two near 1.67 times the size, which leaves empty slots so
            // probes stop. For example, 6,144 gives a target of 10,240 and a capacity of 16,384,
            // while 0 gives 4.
            val target = (expectedSize.coerceAtLeast(1) * 10 / 6).coerceAtLeast(4)
            while (capacity < target) capacity = capacity shl 1
            mask = capacity - 1
            high = LongArray(capacity)
            low = LongArray(capacity)
            occupied = BooleanArray(capacity)
        }

        /**
         * A duplicate pair returns early, so repeated IDs take only one slot.
         */
        fun add(highValue: Long, lowValue: Long) {
            var slot = hash(highValue, lowValue) and mask
            while (occupied[slot]) {
                if (high[slot] == highValue && low[slot] == lowValue) return
                slot = (slot + 1) and mask
            }
            occupied[slot] = true
            high[slot] = highValue
            low[slot] = lowValue
        }

        fun contains(highValue: Long, lowValue: Long): Boolean {
            var slot = hash(highValue, lowValue) and mask
            while (occupied[slot]) {
                if (high[slot] == highValue && low[slot] == lowValue) return true
                slot = (slot + 1) and mask
            }
            return false
        }

        /**
         * Mixes both halves into an Int, and the mask keeps only its low bits.
         */
        private fun hash(highValue: Long, lowValue: Long): Int {
            var x = highValue xor lowValue.rotateLeft(27)
            x = x xor (x ushr 33)
            x *= -0xae502812aa7333L
            x = x xor (x ushr 33)
            x *= -0x3b314601e57a13adL
            x = x xor (x ushr 32)
            return x.toInt()
        }
    }

    private companion object {
        const val BENCHMARK_LOCAL_IDS = 8_192
        const val BENCHMARK_REMOTE_IDS = 6_144
        const val WARMUP_ITERATIONS = 5
        const val MEASURE_ITERATIONS = 15
        const val NATIVE_ACCEPTANCE_RATIO = 0.75
        @Volatile var blackHole = 0
    }
}
