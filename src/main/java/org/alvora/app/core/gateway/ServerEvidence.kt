/*
 * Pure helpers for server receipt evidence, with no shared state: they map gateway stage and
 * objective enums onto the model's ack and receipt enums, build the UTF-8 canonical bytes of a
 * receipt, derive a deterministic incident UUID from a namespace, hash payloads to lowercase
 * SHA-256 hex, check identifiers and tokens against fixed formats, and decode Base64 signatures.
 * Each failed check throws IllegalArgumentException.
 */
package org.alvora.app.core.gateway

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ReceiptObjective

const val COMMAND_SERVER_NODE_ID = "command-server"
const val CONTROL_CENTER_ISSUER_ID = "alvora-control"

/**
 * Whole-string match of 64 lowercase hex digits, the shape payloadSha256Hex emits for a 32-byte
 * digest.
 */
val PAYLOAD_HASH = Regex("[0-9a-f]{64}")
/**
 * Whole-string match of 8 to 80 letters, digits, dots, underscores, colons or hyphens;
 * requireMessageId enforces it.
 */
val MESSAGE_ID = Regex("[A-Za-z0-9._:-]{8,80}")

/**
 * Only SERVER_ACCEPTED changes name, becoming SERVER_COMMITTED; the exhaustive when stops
 * compiling if a constant is added without a mapping.
 */
internal fun ServerEvidenceStage.toAckStage(): AckStage = when (this) {
    ServerEvidenceStage.SERVER_ACCEPTED -> AckStage.SERVER_COMMITTED
    ServerEvidenceStage.OPERATOR_OPENED -> AckStage.OPERATOR_OPENED
    ServerEvidenceStage.OPERATOR_ACKNOWLEDGED -> AckStage.OPERATOR_ACKNOWLEDGED
    ServerEvidenceStage.ACTION_ASSIGNED -> AckStage.ACTION_ASSIGNED
    ServerEvidenceStage.RESOLVED -> AckStage.RESOLVED
}

internal fun DeliveryObjective.toReceiptObjective(): ReceiptObjective = when (this) {
    DeliveryObjective.SERVER_ACCEPTED -> ReceiptObjective.SERVER_COMMITTED
    DeliveryObjective.OPERATOR_OPENED -> ReceiptObjective.OPERATOR_OPENED
    DeliveryObjective.OPERATOR_ACKNOWLEDGED -> ReceiptObjective.OPERATOR_ACKNOWLEDGED
    DeliveryObjective.ACTION_ASSIGNED -> ReceiptObjective.ACTION_ASSIGNED
    DeliveryObjective.RESOLVED -> ReceiptObjective.RESOLVED
}

// Newline-separated canonical form of a receipt, encoded as UTF-8.
internal fun receiptCanonical(
    protocol: Int,
    receiptId: String,
    subjectId: String,
    incidentId: String,
    payloadHash: String,
    stage: String,
    deliveryObjective: String,
    terminal: Boolean,
    issuerId: String,
    issuedAt: Long,
    sequence: Long,
    eventId: String,
): ByteArray =
    (
        "FM2-RECEIPT\n$protocol\n$receiptId\nbundle\n$subjectId\n$incidentId\n" +
            "$payloadHash\n$stage\n$deliveryObjective\n${if (terminal) 1 else 0}\n" +
            "$issuerId\n$issuedAt\n$sequence\n$eventId"
        ).toByteArray(StandardCharsets.UTF_8)

/**
 * The namespace must be exactly 12 characters from [A-Za-z0-9_-]; the prefixed string is hashed
 * into a name-based UUID, so one namespace always yields the same lowercase incident id.
 */
internal fun incidentIdForNamespace(namespace: String): String {
    require(namespace.matches(Regex("[A-Za-z0-9_-]{12}")))
    return UUID.nameUUIDFromBytes(
        "AlvoRa-Incident-v2|$namespace".toByteArray(StandardCharsets.UTF_8),
    ).toString()
}

internal fun payloadSha256Hex(payload: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(payload).toLowerHex()

internal fun requireCanonicalUuid(value: String, label: String) {
    require(CANONICAL_UUID_PATTERN.matches(value)) {
        "$label must be a canonical lowercase UUID"
    }
}

internal fun requireMessageId(value: String) {
    require(MESSAGE_ID.matches(value)) { "messageId is outside the server contract" }
}

internal fun requireBoundedToken(
    value: String,
    minimum: Int,
    maximum: Int,
    label: String,
) {
    // Bounds count UTF-8 bytes, not characters, so "é" uses 2 of the limit.
    val encodedBytes = value.toByteArray(StandardCharsets.UTF_8).size
    require(encodedBytes in minimum..maximum) {
        "$label is outside the encoded limit"
    }
    require(value.none(Char::isISOControl)) { "Failed requirement." }
}

internal fun decodeSignature(value: String): ByteArray = try {
    Base64.getDecoder().decode(value)
} catch (failure: IllegalArgumentException) {
    throw IllegalArgumentException("Invalid receipt signature Base64", failure)
}

private fun ByteArray.toLowerHex(): String {
    val result = StringBuilder(size * 2)
    // Masking with 0xff turns a negative byte such as -1 into 255, printed "ff", so each byte
    // gives exactly two digits.
    forEach { byte ->
        result.append(String.format("%02x", byte.toInt() and 0xff))
    }
    return result.toString()
}

private val CANONICAL_UUID_PATTERN = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
)
