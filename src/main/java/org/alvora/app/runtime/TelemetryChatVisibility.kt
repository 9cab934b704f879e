/*
 * Hides message text that carries the telemetry envelope marker from chat.
 */
package org.alvora.app.runtime

import org.alvora.app.core.gateway.TelemetryEnvelopeCodec

object TelemetryChatVisibility {
    fun shouldRender(text: String): Boolean = !TelemetryEnvelopeCodec.hasMarker(text)
}
