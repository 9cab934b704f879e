/*
 * Opens the store owned by the running AlvoRaApplication, checks its schema version, and pushes
 * one broadcast bundle through putBundle, bundle and queueCount. Repeating the insert then shows
 * how putBundle tells an identical frame apart from a different frame that reuses the same id.
 */
package org.alvora.app.core.store

import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.TargetType
import org.alvora.app.runtime.AlvoRaApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlvoRaStoreTest {
    @Test
    fun schemaOpensAndABundleRoundTrips() = runBlocking {
        // The application's own store: a second helper on the same file would race its schema creation.
        val store = (RuntimeEnvironment.getApplication() as AlvoRaApplication).runtimeGraph.store
        run {
            // The test pins schema version 15, so it has to change whenever the store's database
            // version does.
            assertEquals(15, store.readableDatabase.version)
            val now = 1_700_000_000_000L
            val bundle = bundle(UUID.randomUUID(), byteArrayOf(1, 2, 3, 4), now)

            assertEquals(PutBundleResult.INSERTED, store.putBundle(bundle, now))
            val read = requireNotNull(store.bundle(bundle.id))
            assertArrayEquals(bundle.encryptedFrame, read.encryptedFrame)
            assertArrayEquals(bundle.frameHash, read.frameHash)
            // Data class equality compares ByteArray fields by reference. The read copy therefore
            // gets the original arrays put back, and this check covers the remaining fields.
            assertEquals(bundle, read.copy(encryptedFrame = bundle.encryptedFrame, frameHash = bundle.frameHash))
            // One queued bundle is expected in the helper's namespace at now.
            assertEquals(1, store.queueCount("ho0I0hOcS4HZ", now))

            // The same frame again is a duplicate; another frame under the same id is a conflict.
            assertEquals(PutBundleResult.DUPLICATE, store.putBundle(bundle, now))
            // The conflicting bundle keeps the id but has the frame 9 and, through the helper, a
            // different SHA-256 frameHash.
            assertEquals(PutBundleResult.CONFLICT, store.putBundle(bundle(bundle.id, byteArrayOf(9), now), now))
        }
    }

    /**
     * expiresAtMillis is 60_000 ms after now, so the bundle is still live when queueCount runs at
     * now.
     */
    private fun bundle(id: UUID, frame: ByteArray, now: Long) = StoredBundle(
        id = id,
        incidentNamespace = "ho0I0hOcS4HZ",
        senderId = "sender-node",
        senderName = "Sender",
        targetType = TargetType.BROADCAST,
        targetValue = "*",
        mode = ChatMode.PASSIVE,
        maxHops = 6,
        createdAtMillis = now,
        expiresAtMillis = now + 60_000L,
        priority = MessagePriority.NORMAL,
        payloadType = PayloadType.TEXT,
        encryptedFrame = frame,
        frameHash = MessageDigest.getInstance("SHA-256").digest(frame),
        hopCount = 0,
        localOrigin = true,
        state = BundleState.QUEUED,
        updatedAtMillis = now,
    )
}
