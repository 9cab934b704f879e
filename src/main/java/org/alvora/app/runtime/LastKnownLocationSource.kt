/*
 * Reads the cached fixes that Android already holds from the GPS, network and passive providers.
 * It picks the most accurate of those taken within ten minutes of the newest one and checks it
 * against LocationEmissionPolicy as a first-ever send. No live location request is made. Each
 * refresh call publishes permission, service status, the accepted sample and a status message to
 * the StateFlow, and returns the same sample or null.
 */
package org.alvora.app.runtime

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LastKnownLocationSource(
    context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val appContext = context.applicationContext
    /**
     * getSystemService can return null here; refresh treats a missing manager the same as location
     * being switched off.
     */
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    /**
     * Holds the defaults, meaning not yet checked, until the first refresh call.
     */
    private val mutableState = MutableStateFlow(LastKnownLocationState())

    val state: StateFlow<LastKnownLocationState> = mutableState.asStateFlow()

    fun refresh(): LocationSample? {
        val permissionGranted = hasLocationPermission()
        // Any exception from the manager is read as the service being disabled.
        val locationEnabled = runCatching {
            locationManager?.isLocationEnabled == true
        }.getOrDefault(false)

        // Permission is checked before service status, so a missing grant decides the detail
        // message even when the service is also off.
        if (!permissionGranted) {
            mutableState.value = LastKnownLocationState(
                permissionGranted = false,
                locationEnabled = locationEnabled,
                detail = "ต้องอนุญาตสิทธิ์ตำแหน่งก่อนส่งพิกัด",
            )
            return null
        }

        if (!locationEnabled || locationManager == null) {
            mutableState.value = LastKnownLocationState(
                permissionGranted = true,
                locationEnabled = false,
                detail = "บริการตำแหน่งของเครื่องปิดอยู่",
            )
            return null
        }

        // A provider that is unknown on the device or refused by a security check adds nothing
        // instead of aborting the refresh.
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { provider ->
            try {
                locationManager.getLastKnownLocation(provider)
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        // With GPS at 12:00 (30 m) and network at 12:08 (500 m), the newest fix is 12:08 and the
        // window reaches back to 11:58. Both fixes qualify and GPS wins on accuracy despite being
        // older. A fix from 11:50 would be dropped.
        val newestFix = candidates.maxOfOrNull { it.time }
        val nearPeakTimeCandidates = if (newestFix == null) {
            emptyList()
        } else {
            candidates.filter { it.time >= newestFix - BEST_FIX_WINDOW_MILLIS }
        }
        // Fixes without an accuracy value sort last, and equal accuracy goes to the newer fix.
        val selected = nearPeakTimeCandidates.minWithOrNull(
            compareBy<Location> { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
                .thenByDescending { it.time },
        )

        // With no last sent location and an attempt time of 0, the throttle and movement checks
        // are skipped. Only the validity rules apply: age, future skew, coordinate ranges, and
        // accuracy of at most 2000 m.
        val acceptedSample = selected?.toSample()?.takeIf { accepted ->
            LocationEmissionPolicy.shouldSend(
                candidate = accepted,
                lastSent = null,
                lastAttemptAtMillis = 0L,
                nowMillis = clock(),
            )
        }

        mutableState.value = LastKnownLocationState(
            permissionGranted = true,
            locationEnabled = true,
            sample = acceptedSample,
            detail = when {
                // Separates having no cached fix at all from having one the policy rejected.
                selected == null -> "ยังไม่มีพิกัดล่าสุดที่ Android เก็บไว้"
                acceptedSample == null -> "พิกัดล่าสุดเก่าเกินไปหรือคลาดเคลื่อนมาก"
                else -> "พิกัดล่าสุดพร้อมส่ง"
            },
        )
        return acceptedSample
    }

    /**
     * A grant of either fine or coarse location is enough.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Optional values become null when the fix lacks them, and a missing or blank provider becomes
     * "unknown".
     */
    private fun Location.toSample(): LocationSample {
        return LocationSample(
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = if (hasAccuracy()) accuracy else null,
            altitudeMeters = if (hasAltitude()) altitude else null,
            speedMetersPerSecond = if (hasSpeed()) speed else null,
            provider = provider?.takeIf { it.isNotBlank() } ?: "unknown",
            observedAtMillis = time,
        )
    }

    private companion object {
        /**
         * Ten minutes, measured back from the newest candidate's own timestamp rather than from
         * the current time.
         */
        const val BEST_FIX_WINDOW_MILLIS = 10 * 60_000L
    }
}
