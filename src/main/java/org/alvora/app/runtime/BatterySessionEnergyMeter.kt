/*
 * Runs one measurement session at a time on BatteryEnergyPolicy and publishes the result as a
 * StateFlow. startSession takes an immediate sample and launches a loop in the given scope that
 * samples every pollIntervalMillis. stopSession applies a final sample and cancels the loop, while
 * close only cancels polling. All state changes happen under lock, and a generation counter makes
 * polls from a superseded loop no-ops.
 */
package org.alvora.app.runtime

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BatterySessionEnergyMeter(
    context: Context,
    private val scope: CoroutineScope,
    private val source: BatteryChargeSource = AndroidBatteryChargeSource(context),
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    private val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS,
) : AutoCloseable {
    private val lock = Any()
    private val mutableState = MutableStateFlow(BatterySessionEnergyState())
    val state: StateFlow<BatterySessionEnergyState> = mutableState.asStateFlow()

    private var pollJob: Job? = null

    // Bumped on every start/stop/close so that polls from an older session are ignored.
    private var generation = 0L

    fun startSession() {
        val expectedGeneration: Long
        synchronized(lock) {
            // Starting while a session is active is a no-op that keeps the running loop and
            // totals.
            if (mutableState.value.sessionActive) return
            generation += 1L
            expectedGeneration = generation
            mutableState.value = BatteryEnergyPolicy.begin(
                sample = source.readSafely(),
                elapsedRealtimeMillis = elapsedRealtime(),
                wallClockMillis = wallClock(),
            )
            // The generation was already bumped, so even a poll from this old job that is past its
            // delay is ignored.
            pollJob?.cancel()
            pollJob = scope.launch(CoroutineName("AlvoRaBatteryEnergyMeter")) {
                while (isActive) {
                    delay(pollIntervalMillis)
                    recordSample(expectedGeneration)
                }
            }
        }
    }

    fun stopSession() {
        val jobToCancel: Job?
        synchronized(lock) {
            if (!mutableState.value.sessionActive) return
            generation += 1L
            mutableState.value = BatteryEnergyPolicy.end(
                state = mutableState.value,
                finalSample = source.readSafely(),
                elapsedRealtimeMillis = elapsedRealtime(),
            )
            jobToCancel = pollJob
            pollJob = null
        }
        jobToCancel?.cancel()
    }

    // Stops polling without calling end, so state keeps its current sessionActive value.
    override fun close() {
        val jobToCancel: Job?
        synchronized(lock) {
            generation += 1L
            jobToCancel = pollJob
            pollJob = null
        }
        jobToCancel?.cancel()
    }

    private fun recordSample(expectedGeneration: Long) {
        // The read happens outside the lock so a slow source never blocks start or stop, and the
        // generation check then decides whether the result is used.
        val sample = source.readSafely()
        val now = elapsedRealtime()
        synchronized(lock) {
            if (generation != expectedGeneration || !mutableState.value.sessionActive) return
            mutableState.value = BatteryEnergyPolicy.record(
                state = mutableState.value,
                sample = sample,
                elapsedRealtimeMillis = now,
            )
        }
    }

    // SecurityException is caught first because it is itself a RuntimeException; it gives an
    // unsupported sample, and any other runtime failure gives an unavailable one.
    private fun BatteryChargeSource.readSafely(): BatteryChargeSample =
        try {
            read()
        } catch (_: SecurityException) {
            BatteryChargeSample.unsupported()
        } catch (_: RuntimeException) {
            BatteryChargeSample.unavailable()
        }

    private companion object {
        val DEFAULT_POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30L)
    }
}
