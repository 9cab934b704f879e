package org.alvora.app.runtime

import android.content.Context
import java.util.Date
import java.util.LinkedHashMap
import org.alvora.app.R
import org.alvora.app.core.mesh.MeshEngineState
import org.alvora.app.core.model.ChatMode as CoreChatMode
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.DeliveryStage
import org.alvora.app.ui.model.MessageUi

class RuntimeUiRepository(
    private val settings: AppSettings,
    private val runtime: RuntimeGraph,
    private val appContext: Context,
) : UiRepository, AutoCloseable {

    private val decodedMessageCache = object : LinkedHashMap<String, CachedDecode>() {}

    private suspend fun mapMessages(
        bundles: Map<CoreChatMode, List<StoredBundle>>,
    ): Map<ChatMode, List<MessageUi>> {
        val orderedBundles = bundles.values.flatten()
        val decodedByBundleId = HashMap<String, CachedDecode>(orderedBundles.size)
        orderedBundles.forEach { bundle ->
            decodedMessageCache[bundle.cacheKey()]?.let { decodedByBundleId[bundle.cacheKey()] = it }
        }
        val uncachedBundles = orderedBundles.filterNot { decodedByBundleId.containsKey(it.cacheKey()) }
        // Results are read back by position, so decodeFrames must return one result per frame in
        // input order; a shorter list would throw at decodedResults[index].
        val decodedResults = runtime.decodeFrames(uncachedBundles.map(StoredBundle::encryptedFrame))
        uncachedBundles.forEachIndexed { index, bundle ->
            val result = decodedResults[index]
            // Failed decodes are cached too, so a frame that cannot be decoded is not retried on
            // later refreshes.
            val cached = CachedDecode(result.getOrNull(), result.isFailure)
            decodedByBundleId[bundle.cacheKey()] = cached
            decodedMessageCache[bundle.cacheKey()] = cached
        }

        return ChatMode.entries.associateWith { mode ->
            bundles[mode.toCore()].orEmpty().mapNotNull { bundle ->
                val decoded = decodedByBundleId.getValue(bundle.cacheKey())
                val message = decoded.message
                val text = (message?.payload as? MessagePayload.Text)?.value
                when {
                    // Decoded non-text payloads are dropped. An undecodable bundle (message null)
                    // is still shown, with a fallback body and the failed stage.
                    message != null && message.payload !is MessagePayload.Text -> null
                    text != null && !TelemetryChatVisibility.shouldRender(text) -> null
                    else -> toUi(bundle, message, decoded.failed)
                }
            }
        }
    }

    /**
     * The namespace is part of the key so that equal bundle ids from different incident namespaces
     * do not share a cached decode.
     */
    private fun StoredBundle.cacheKey(): String = "$incidentNamespace:$id"

    private suspend fun acknowledgeSurfacedMessages(bundles: List<StoredBundle>) {
        bundles.asSequence()
            .filter { !it.localOrigin && it.state == BundleState.DESTINATION_STORED }
            .forEach { runtime.markDelivered(it.id) }
    }

    private fun selectedConversationTarget(
        mode: ChatMode,
        observations: List<NodeObservation>,
    ): String? {
        val resolution = RuntimeDestinationResolver.resolve(
            mode = mode,
            observations = observations,
            settings = settings,
            connectedDirectPeerIds = liveDirectPeerIds(runtime.engineState.value),
        )
        return resolution.node?.nodeId
    }

    /**
     * Connecting and merely discovered peers count as direct too, not only linked ones; the set
     * removes duplicate ids.
     */
    private fun liveDirectPeerIds(engine: MeshEngineState): Set<String> = buildSet {
        addAll(engine.linkedPeerIds)
        addAll(engine.recoveringPeerIds)
        engine.transport.connectingPeerId?.let(::add)
        engine.transport.discoveredPeers.forEach { add(it.peerId) }
    }

    private fun toUi(
        bundle: StoredBundle,
        message: MeshMessage?,
        decodeFailed: Boolean,
    ): MessageUi {
        val localOrigin = bundle.localOrigin
        val textPayload = message?.payload as? MessagePayload.Text
        val body = textPayload?.value
            ?: "ไม่สามารถตรวจสอบหรือถอดรหัสข้อความนี้ได้"

        // A decode failure overrides the stored delivery state.
        val delivery = if (decodeFailed) {
            DeliveryPresentation(
                label = appContext.getString(R.string.delivery_failed),
                stage = DeliveryStage.FAILED,
            )
        } else {
            deliveryPresentation(bundle)
        }

        return MessageUi(
            id = bundle.id.toString(),
            mode = bundle.mode.toUi(),
            senderName = if (localOrigin) "คุณ" else bundle.senderName,
            body = body,
            timeText = android.text.format.DateFormat.getTimeFormat(appContext).format(Date(bundle.createdAtMillis)),
            routeText = when (bundle.mode) {
                // Direct messages always show one hop, whatever hopCount holds.
                CoreChatMode.DIRECT -> if (localOrigin) {
                    "ตรงถึง ${bundle.targetValue} · 1 hop"
                } else {
                    "รับโดยตรง · 1 hop"
                }
                CoreChatMode.PASSIVE -> if (localOrigin) {
                    "ถึง ${bundle.targetValue} · ${bundle.hopCount}/${bundle.maxHops} hops"
                } else {
                    "รับผ่าน mesh · ${bundle.hopCount} hops"
                }
                CoreChatMode.SERVER -> "ผ่าน Gateway · ${bundle.hopCount}/${bundle.maxHops} hops"
            },
            deliveryText = delivery.label,
            deliveryStage = delivery.stage,
            isLocalOrigin = localOrigin,
        )
    }

    /**
     * DELIVERED and DESTINATION_STORED share a stage but keep separate labels. With no else
     * branch, a new BundleState will not compile until it is mapped here.
     */
    private fun deliveryPresentation(bundle: StoredBundle): DeliveryPresentation = when (bundle.state) {
        BundleState.READ -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_read),
            stage = DeliveryStage.READ,
        )
        BundleState.DELIVERED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_delivered),
            stage = DeliveryStage.DESTINATION_RECEIVED,
        )
        BundleState.DESTINATION_STORED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_destination_stored),
            stage = DeliveryStage.DESTINATION_RECEIVED,
        )
        BundleState.RELAY_STORED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_stored_by_relay),
            stage = DeliveryStage.NEXT_HOP_RECEIVED,
        )
        BundleState.GATEWAY_ACCEPTED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_gateway_accepted),
            stage = DeliveryStage.GATEWAY_ACCEPTED,
        )
        BundleState.GATEWAY_DELIVERED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_gateway_delivered),
            stage = DeliveryStage.SERVER_RECEIVED,
        )
        BundleState.QUEUED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_queued),
            stage = DeliveryStage.QUEUED_LOCAL,
        )
        BundleState.EXPIRED,
        BundleState.FAILED,
        -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_failed),
            stage = DeliveryStage.FAILED,
        )
    }
}
