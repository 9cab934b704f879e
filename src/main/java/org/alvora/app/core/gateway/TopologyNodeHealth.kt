/*
 * Holds optional device health readings and validates them on construction; a null field skips its
 * check, a present value outside its bounds throws IllegalArgumentException, and runtimeCapability
 * must always be supplied.
 */
package org.alvora.app.core.gateway

/**
 * Optional device health fields.
 */
data class TopologyNodeHealth(
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val estimatedRuntimeSeconds: Long? = null,
    val queueMessages: Int? = null,
    val queueBytes: Long? = null,
    val custodyFreeBytes: Long? = null,
    val dependentOriginCount: Int? = null,
    val forwardingCapacityBps: Long? = null,
    val runtimeCapability: RuntimeCapability,
) {
    /**
     * Each field is checked on its own, with no checks between fields, so charging set alongside a
     * null battery is accepted.
     */
    init {
        require(batteryPercent == null || batteryPercent in 0..100)
        require(
            estimatedRuntimeSeconds == null ||
                estimatedRuntimeSeconds in 0L..MAX_RUNTIME_SECONDS,
        )
        require(queueMessages == null || queueMessages in 0..MAX_QUEUE_MESSAGES)
        require(queueBytes == null || queueBytes in 0L..MAX_BYTE_COUNT)
        require(custodyFreeBytes == null || custodyFreeBytes in 0L..MAX_BYTE_COUNT)
        require(
            dependentOriginCount == null ||
                dependentOriginCount in 0..MAX_DEPENDENT_ORIGINS,
        )
        require(
            forwardingCapacityBps == null ||
                forwardingCapacityBps in 0L..MAX_FORWARDING_BPS,
        )
    }

    private companion object {
        /**
         * Thirty-one days in seconds: 31 × 24 × 60 × 60 = 2,678,400.
         */
        const val MAX_RUNTIME_SECONDS: Long = 31L * 24L * 60L * 60L
        const val MAX_QUEUE_MESSAGES: Int = 1_000_000
        /**
         * Byte counts are Long-typed but capped at Int.MAX_VALUE (2,147,483,647), so a value one
         * above that throws.
         */
        const val MAX_BYTE_COUNT: Long = Int.MAX_VALUE.toLong()
        const val MAX_DEPENDENT_ORIGINS: Int = 100_000
        const val MAX_FORWARDING_BPS: Long = Int.MAX_VALUE.toLong()
    }
}
