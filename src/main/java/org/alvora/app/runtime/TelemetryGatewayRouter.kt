/*
 * Turns outbound gateway frames that carry a telemetry envelope into TelemetryEvent records. For
 * topology payloads that the uploader reports about itself, it also puts a route for the
 * uploader's current server lease first. eventOrNull is the entry point from a frame.
 * withCurrentUploaderLeaseRoute is then applied to its result, along with the reachability state
 * and a clock value.
 */
package org.alvora.app.runtime

import org.alvora.app.core.gateway.CommandServerClient
import org.alvora.app.core.gateway.GatewayReachability
import org.alvora.app.core.gateway.ServerReachability
import org.alvora.app.core.gateway.TelemetryEnvelopeCodec
import org.alvora.app.core.gateway.TelemetryEvent
import org.alvora.app.core.gateway.TelemetryPayload
import org.alvora.app.core.gateway.TopologyRoute
import org.alvora.app.core.gateway.TopologySnapshot
import org.alvora.app.core.mesh.GatewayOutboundFrame

object TelemetryGatewayRouter {
    fun eventOrNull(
        frame: GatewayOutboundFrame,
        uploaderPublicNodeId: String,
        uploaderWireNodeId: String,
    ): TelemetryEvent? {
        val text = frame.originalText ?: return null
        if (!TelemetryEnvelopeCodec.hasMarker(text)) return null
        // Once the marker is present the text must decode: marked text that fails to decode throws
        // IllegalArgumentException instead of returning null.
        val payload = requireNotNull(TelemetryEnvelopeCodec.decodeOrNull(text)) {
            "Required value was null."
        }
        return TelemetryEvent(
            eventId = frame.messageId.toString(),
            uploaderPublicNodeId = uploaderPublicNodeId,
            uploaderWireNodeId = uploaderWireNodeId,
            sourcePublicNodeId = CommandServerClient.publicNodeIdForWireUuid(frame.senderNodeId.value),
            sourceWireNodeId = frame.senderNodeId.value,
            sourceName = frame.senderName,
            recordedAtMillis = frame.createdAtMillis,
            payload = payload,
        )
    }

    fun withCurrentUploaderLeaseRoute(
        event: TelemetryEvent,
        state: GatewayReachabilityState,
        nowMillis: Long,
    ): TelemetryEvent {
        val topology = event.payload as? TelemetryPayload.Topology
            ?: return event
        // The lease route is added only when the event came from the uploader itself and that
        // uploader has a LIVE gateway and a LEASED server. Every other case returns the event
        // unchanged.
        if (event.sourcePublicNodeId != event.uploaderPublicNodeId
            || event.sourceWireNodeId != event.uploaderWireNodeId
            || state.gatewayReachability != GatewayReachability.LIVE
            || state.serverReachability != ServerReachability.LEASED
        ) {
            return event
        }
        val leaseId = state.leaseId ?: return event
        // Zero hops and zero freshness describe the uploader's own position. observedAtMillis is
        // clamped to at least 1, so a zero or negative clock is stored as 1.
        val localRoute = TopologyRoute(
            gatewayNodeId = event.uploaderPublicNodeId,
            gatewayWireNodeId = event.uploaderWireNodeId,
            pathId = "local:$leaseId",
            hopCount = 0,
            freshnessSeconds = 0L,
            gatewayReachability = GatewayReachability.LIVE,
            serverReachability = ServerReachability.LEASED,
            gatewayLeaseId = leaseId,
            observedAtMillis = nowMillis.coerceAtLeast(1),
        )
        // The uploader's own lease route goes first, replacing any stale route through it.
        val routes = (listOf(localRoute) + topology.snapshot.routes
            .filterNot { it.gatewayWireNodeId == event.uploaderWireNodeId })
            .take(TopologySnapshot.MAX_ROUTES)
        // For example, if the snapshot already holds MAX_ROUTES routes and none go through the
        // uploader, the local route is kept and the last incoming route is dropped.
        return event.copy(
            payload = TelemetryPayload.Topology(topology.snapshot.copy(routes = routes)),
        )
    }
}
