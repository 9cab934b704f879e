/*
 * Accepts reported data-path frequencies only if each positive value equals the configured
 * channel, so empty or non-positive-only input passes.
 */
package org.alvora.app.core.transport.aware

object AwareChannelPolicy {
  fun acceptsReportedDataPathFrequencies(frequenciesMhz: Collection<Int>): Boolean =
    frequenciesMhz.asSequence().filter { it > 0 }.all { it == AwareTransportConfig.CHANNEL_FREQUENCY_MHZ }
}
