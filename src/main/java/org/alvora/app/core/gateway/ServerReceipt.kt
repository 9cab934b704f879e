/*
 * Holds one server-issued receipt and checks every field at construction, so the constructor
 * throws rather than create an instance with a bad field. safeToApply reports the verification
 * result, and binds tests whether the receipt matches a given message ID, incident ID and payload
 * hash.
 */
package org.alvora.app.core.gateway

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

/** A server-signed evidence report. */
data class ServerReceipt(
    val receiptId: String,
    val subjectId: String,
    val incidentId: String,
    val payloadHash: String,
    val stage: ServerEvidenceStage,
    val deliveryObjective: DeliveryObjective,
    val terminal: Boolean,
    val issuerId: String,
    val issuedAtSeconds: Long,
    val sequence: Long,
    val eventId: String,
    val signatureKeyId: String,
    val signatureValue: String,
    val verification: SignatureVerification
) {
    init {
        requireCanonicalUuid(receiptId, "receiptId")
        requireMessageId(subjectId)
        requireCanonicalUuid(incidentId, "incidentId")
        require(PAYLOAD_HASH.matches(payloadHash))
        require(issuerId == "alvora-control")
        require(issuedAtSeconds > 0)
        require(sequence >= 1)
        requireBoundedToken(eventId, 1, 128, "eventId")
        requireBoundedToken(signatureKeyId, 1, 128, "signature key ID")
        require(signatureValue.length in 64..2048)
        // Length alone is not enough: the value must also decode to at least one byte.
        require(decodeSignature(signatureValue).isNotEmpty())
        // The terminal flag must equal whether the stage rank has reached the objective's rank.
        // For example, stage rank 3 against objective rank 2 requires true, and rank 1 against
        // rank 2 requires false.
        require(terminal == (stage.rank >= deliveryObjective.rank)) {
            "Receipt terminal flag does not match its delivery objective"
        }
    }

    /**
     * Only VERIFIED makes this true; any other verification value leaves it false.
     */
    val safeToApply: Boolean get() = verification == SignatureVerification.VERIFIED

    /** Fixed node ID for the command server, independent of any received string. */
    val mappedIssuerNodeId: String get() = "command-server"

    /** True only if the subject, incident and payload hash all match the expected values. */
    fun binds(
        messageId: String,
        expectedIncidentId: String,
        expectedPayloadHash: String
    ): Boolean =
        subjectId == messageId &&
            incidentId == expectedIncidentId &&
            MessageDigest.isEqual(
                payloadHash.toByteArray(StandardCharsets.US_ASCII),
                expectedPayloadHash.lowercase(Locale.ROOT).toByteArray(StandardCharsets.US_ASCII)
            )
}
