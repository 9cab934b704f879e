/*
 * Decides whether a location sample is worth sending, and measures great-circle distance between
 * samples. shouldSend first rejects invalid samples, then limits attempts to one per five minutes.
 * It then always sends when nothing was sent before, and sends once thirty minutes have passed
 * regardless of movement. Otherwise it requires a move of at least 250 m or the worse of the two
 * accuracies. The object keeps no state; callers pass the last sent location and attempt time.
 */
package org.alvora.app.runtime

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LocationEmissionPolicy {
    const val MAX_SAMPLE_AGE_MILLIS = 2 * 60 * 60_000L
    const val MAX_FUTURE_SKEW_MILLIS = 5 * 60_000L
    const val MAX_ACCEPTED_ACCURACY_METERS = 2_000f
    const val MIN_ATTEMPT_INTERVAL_MILLIS = 5 * 60_000L
    const val MIN_CHANGE_METERS = 250.0
    const val MAX_STATIONARY_INTERVAL_MILLIS = 30 * 60_000L

    /**
     * Example: last sent ten minutes ago at 400 m accuracy, candidate at 100 m. The required move
     * is 400 m, so 300 m is refused and 450 m is sent.
     */
    fun shouldSend(
        candidate: LocationSample,
        lastSent: SentLocation?,
        lastAttemptAtMillis: Long,
        nowMillis: Long,
    ): Boolean {
        if (!valid(candidate, nowMillis)) return false

        // An attempt time of 0 means no earlier attempt. A clock reading earlier than the last
        // attempt skips this throttle instead of blocking sends.
        if (
            lastAttemptAtMillis > 0 &&
            nowMillis >= lastAttemptAtMillis &&
            nowMillis - lastAttemptAtMillis < MIN_ATTEMPT_INTERVAL_MILLIS
        ) {
            return false
        }

        if (lastSent == null) return true
        val elapsedMillis = if (nowMillis >= lastSent.sentAtMillis) {
            nowMillis - lastSent.sentAtMillis
        } else {
            // A backward wall-clock jump cannot suppress the stationary safety heartbeat.
            MAX_STATIONARY_INTERVAL_MILLIS
        }
        if (elapsedMillis >= MAX_STATIONARY_INTERVAL_MILLIS) return true
        // Between five and thirty minutes, movement decides. Under five minutes since the last
        // send, even a large move is refused.
        if (elapsedMillis < MIN_ATTEMPT_INTERVAL_MILLIS) return false

        // The required movement grows with the worse accuracy of the two fixes.
        val requiredMovementMeters = maxOf(
            MIN_CHANGE_METERS,
            candidate.accuracyMeters?.toDouble() ?: 0.0,
            lastSent.sample.accuracyMeters?.toDouble() ?: 0.0,
        )
        return distanceMeters(lastSent.sample, candidate) >= requiredMovementMeters
    }

    /**
     * Haversine formula on a sphere of mean radius 6371 km. The result is in meters and ignores
     * altitude.
     */
    fun distanceMeters(first: LocationSample, second: LocationSample): Double {
        val latitudeDelta = Math.toRadians(second.latitude - first.latitude)
        val longitudeDelta = Math.toRadians(second.longitude - first.longitude)
        val firstLatitude = Math.toRadians(first.latitude)
        val secondLatitude = Math.toRadians(second.latitude)
        val a =
            sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
                cos(firstLatitude) * cos(secondLatitude) *
                sin(longitudeDelta / 2) * sin(longitudeDelta / 2)
        return 2 * EARTH_RADIUS_METERS * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun valid(sample: LocationSample, nowMillis: Long): Boolean {
        if (sample.latitude.isNaN() || sample.latitude.isInfinite() || sample.latitude !in -90.0..90.0) return false
        if (sample.longitude.isNaN() || sample.longitude.isInfinite() || sample.longitude !in -180.0..180.0) return false
        // A zero or negative timestamp counts as having no usable observation time.
        if (sample.observedAtMillis <= 0L) return false
        if (sample.observedAtMillis < nowMillis - MAX_SAMPLE_AGE_MILLIS) return false
        if (sample.observedAtMillis > nowMillis + MAX_FUTURE_SKEW_MILLIS) return false
        // A missing accuracy passes. NaN, infinite, negative or above 2000 m fails.
        sample.accuracyMeters?.let { accuracy ->
            if (accuracy.isNaN() || accuracy.isInfinite() || accuracy !in 0f..MAX_ACCEPTED_ACCURACY_METERS) return false
        }
        return true
    }

    private const val EARTH_RADIUS_METERS = 6_371_000.0
}
