package org.alvora.app.runtime

/**
 * One location fix as read from Android's last-known locations; values the fix does not carry are
 * null.
 */
data class LocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Float?,
    val provider: String,
    val observedAtMillis: Long,
)
