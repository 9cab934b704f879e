package org.alvora.app.runtime

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationEmissionPolicyTest {
    private val now = 1_800_000_000_000L
    private val minute = 60_000L

    private fun fix(latitude: Double, observedAtMillis: Long = now, accuracy: Float? = 10f) =
        LocationSample(latitude, 100.5, accuracy, null, null, "gps", observedAtMillis)

    @Test
    fun aFixIsSentWhenValidUnthrottledAndEitherMovedOrDueForItsHeartbeat() {
        val here = fix(13.75)
        assertTrue(LocationEmissionPolicy.shouldSend(here, null, 0L, now))
        // Older than two hours, or too inaccurate, is never sent.
        assertFalse(LocationEmissionPolicy.shouldSend(fix(13.75, now - 121 * minute), null, 0L, now))
        assertFalse(LocationEmissionPolicy.shouldSend(fix(13.75, accuracy = 2_500f), null, 0L, now))
        // An attempt less than five minutes ago throttles.
        assertFalse(LocationEmissionPolicy.shouldSend(here, null, now - 4 * minute, now))

        val sentTenMinutesAgo = SentLocation(here, now - 10 * minute)
        // About 111 m north is below the 250 m threshold; about 556 m is above it.
        assertFalse(LocationEmissionPolicy.shouldSend(fix(13.751), sentTenMinutesAgo, 0L, now))
        assertTrue(LocationEmissionPolicy.shouldSend(fix(13.755), sentTenMinutesAgo, 0L, now))
        // A poor fix must move past its own accuracy.
        assertFalse(LocationEmissionPolicy.shouldSend(fix(13.755, accuracy = 800f), sentTenMinutesAgo, 0L, now))
        // Standing still, the fix goes out again after 30 minutes.
        assertTrue(LocationEmissionPolicy.shouldSend(here, SentLocation(here, now - 30 * minute), 0L, now))
    }
}
