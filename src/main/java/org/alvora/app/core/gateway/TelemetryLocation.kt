package org.alvora.app.core.gateway

/** Geographic sample included in an outbound telemetry observation. */
public data class TelemetryLocation(
    /** Decimal latitude in the range [-90, 90]. */
    public val latitude: Double,
    /** Decimal longitude in the range [-180, 180]. */
    public val longitude: Double,
    /** Optional horizontal estimate, in meters, within [0, 50000]. */
    public val accuracyMeters: Float? = null,
    /** Optional altitude, in meters within [-500, 20000]. */
    public val altitudeMeters: Double? = null,
    /** Optional ground speed, in meters per second within [0, 200]. */
    public val speedMetersPerSecond: Float? = null,
) {
    /**
     * Every construction, including copy(), runs these checks and throws IllegalArgumentException
     * at the first failing field, so no instance holds an out-of-range value.
     */
    init {
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
        // A null optional field always passes. Bounds are inclusive, so an accuracy of exactly 0
        // or 50000 is accepted.
        require(
            accuracyMeters == null ||
                (accuracyMeters.isFinite() && accuracyMeters in 0f..MAX_ACCURACY_METERS),
        )
        require(
            altitudeMeters == null ||
                (altitudeMeters.isFinite() &&
                    altitudeMeters in MIN_ALTITUDE_METERS..MAX_ALTITUDE_METERS),
        )
        require(
            speedMetersPerSecond == null ||
                (speedMetersPerSecond.isFinite() &&
                    speedMetersPerSecond in 0f..MAX_SPEED_METERS_PER_SECOND),
        )
    }

    private companion object {
        public const val MAX_ACCURACY_METERS: Float = 50_000f
        public const val MIN_ALTITUDE_METERS: Double = -500.0
        public const val MAX_ALTITUDE_METERS: Double = 20_000.0
        public const val MAX_SPEED_METERS_PER_SECOND: Float = 200f
    }
}
