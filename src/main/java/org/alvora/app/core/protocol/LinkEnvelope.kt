/*
 * Defines three link-layer message kinds: inventory, store acknowledgement and bundle. Each
 * validates its bundle IDs and checks the limits from LinkEnvelopeCodec when it is constructed.
 * Bundle keeps a private copy of its frame and returns a copy on every read.
 */
package org.alvora.app.core.protocol

sealed interface LinkEnvelope {
    val version: Int

    class Inventory(
        bundleIds: Collection<String>,
    ) : LinkEnvelope {
        override val version: Int = LinkEnvelopeCodec.VERSION

        // Duplicates are dropped, keeping first-seen order.
        val bundleIds: List<String> = bundleIds
            .map(String::validateBundleId)
            .toCollection(LinkedHashSet())
            .toList()

        init {
            // Here bundleIds is the constructor parameter, so the limit counts the input including
            // duplicates. The check runs after the property initializer above has validated each
            // ID.
            require(bundleIds.size <= LinkEnvelopeCodec.MAX_INVENTORY_IDS) { "Inventory exceeds the configured limit" }
        }
    }

    class StoreAck(val bundleId: String) : LinkEnvelope {
        override val version: Int = LinkEnvelopeCodec.VERSION

        init {
            bundleId.validateBundleId()
        }
    }

    class Bundle(
        val bundleId: String,
        val hopCount: Int,
        rawFrame: ByteArray,
    ) : LinkEnvelope {
        override val version: Int = LinkEnvelopeCodec.VERSION

        /**
         * The frame is copied on input and again on each read of rawFrame, so outside changes to
         * either array never reach the stored bytes.
         */
        private val frame = rawFrame.copyOf()

        init {
            bundleId.validateBundleId()
            require(hopCount in 0..LinkEnvelopeCodec.MAX_HOPS) { "Hop count is outside the configured limit" }
            require(rawFrame.size in 1..LinkEnvelopeCodec.MAX_RAW_FRAME_BYTES) { "Raw frame is outside the configured limit" }
        }

        val rawFrame: ByteArray
            get() = frame.copyOf()
    }
}
