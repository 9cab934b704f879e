package org.alvora.app.runtime

/**
 * Pairs a location sample with the time it was sent, in milliseconds.
 */
data class SentLocation(
    val sample: LocationSample,
    val sentAtMillis: Long,
)
