/*
 * Holds the shared input checks that gateway code runs before it accepts identifiers, ratios and
 * text. Each check throws IllegalArgumentException through require on the first rule that fails.
 */
package org.alvora.app.core.gateway

/** Identificador de concessão: 16 bytes serializados como 32 algarismos hexadecimais minúsculos. */
val LEASE_ID = Regex("[0-9a-f]{32}")

private val PUBLIC_NODE_ID = Regex("[0-9]{1,39}")
private val CANONICAL_UUID = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
)

/**
 * Accepts the pair only when the UUID form maps back through CommandServerClient to exactly the
 * given decimal id, so the two values cannot disagree.
 */
internal fun requireNodePair(publicNodeId: String, wireNodeId: String) {
    requirePublicNodeId(publicNodeId)
    require(CANONICAL_UUID.matches(wireNodeId))
    require(
        CommandServerClient.publicNodeIdForWireUuid(wireNodeId) == publicNodeId,
    )
}

internal fun requirePublicNodeId(value: String) {
    require(PUBLIC_NODE_ID.matches(value))
}

internal fun requireUnitInterval(value: Double?, label: String) {
    require(value == null || (value.isFinite() && value in 0.0..1.0)) {
        "$label is outside the supported range"
    }
}

internal fun requireBoundedText(
    value: String,
    minimumBytes: Int,
    maximumBytes: Int,
    label: String,
) {
    require(value == value.trim()) { "$label must not contain surrounding whitespace" }
    // Counts UTF-8 bytes, not chars, so "é" is one char but adds two bytes toward the limits.
    val encodedBytes = value.toByteArray(Charsets.UTF_8).size
    require(encodedBytes in minimumBytes..maximumBytes)
    require(value.none(Char::isISOControl))
}
