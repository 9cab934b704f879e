/*
 * Converts delivery receipts to and from a JSON object whose "v" field selects the layout.
 * Encoding writes version 3 for evidence-bound receipts and version 2 for all others. Decoding
 * accepts versions 1 to 3 and fills in any fields an older version lacks, using the stage, the
 * mode and the reporter. JSON lookup failures and argument failures are rethrown as
 * ProtocolFormatException, so callers catch a single type.
 */
package org.alvora.app.core.protocol

import java.util.UUID
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.ReceiptObjective
import org.json.JSONException
import org.json.JSONObject

object DeliveryReceiptJsonCodec {
    const val CURRENT_VERSION = 3

    fun encode(receipt: DeliveryReceipt): String =
        encodeObject(receipt).toString()

    /**
     * The string is parsed outside decodeObject, so errors from the JSONObject constructor are
     * wrapped here. A ProtocolFormatException raised inside decodeObject is rethrown unchanged,
     * not wrapped a second time.
     */
    fun decode(encoded: String): DeliveryReceipt =
        try {
            decodeObject(JSONObject(encoded))
        } catch (failure: ProtocolFormatException) {
            throw failure
        } catch (failure: JSONException) {
            throw ProtocolFormatException("Malformed acknowledgement JSON", failure)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolFormatException("Invalid acknowledgement metadata", failure)
        }

    internal fun encodeObject(receipt: DeliveryReceipt): JSONObject =
        JSONObject()
            .put("v", if (receipt.isEvidenceBound) CURRENT_VERSION else 2)
            .put("messageId", receipt.originalMessageId.toString())
            .put("originalMode", receipt.originalMode.name)
            .put("stage", receipt.stage.name)
            .put("reporterId", receipt.reporterId.value)
            .put("reporterName", receipt.reporterName)
            .put("at", receipt.timestampMillis)
            .also { json ->
                if (receipt.isEvidenceBound) {
                    json.put("payloadHash", receipt.payloadHash)
                    json.put("issuerId", receipt.issuerId.value)
                    json.put("issuerSequence", receipt.issuerSequence)
                    json.put("objective", receipt.objective.name)
                }
            }

    internal fun decodeObject(root: JSONObject): DeliveryReceipt {
        // A missing or unparseable "v" becomes -1, which the range check rejects like any version
        // outside 1..3.
        val version = root.optInt("v", -1)
        if (version !in 1..CURRENT_VERSION) {
            throw ProtocolFormatException("Unsupported acknowledgement version: $version")
        }
        return try {
            val stage = AckStage.valueOf(root.getString("stage"))
            // Version 1 receipts carry no mode, so it is inferred from the stage.
            val originalMode = if (version >= 2) {
                ChatMode.fromWireName(root.getString("originalMode"))
            } else {
                // For example, a version 1 receipt with stage SERVER_READ gets mode SERVER, while
                // any stage not listed here gets PASSIVE.
                when (stage) {
                    AckStage.GATEWAY_ACCEPTED, AckStage.GATEWAY_DELIVERED, AckStage.SERVER_READ -> ChatMode.SERVER
                    else -> ChatMode.PASSIVE
                }
            }
            // An absent reporterName falls back to the reporter ID. A receipt older than version 3
            // gets no payload hash, the reporter as issuer, sequence 0, and an objective chosen by
            // ReceiptObjective.legacyFor from its stage and mode.
            DeliveryReceipt(
                originalMessageId = UUID.fromString(root.getString("messageId")),
                originalMode = originalMode,
                stage = stage,
                reporterId = NodeId(root.getString("reporterId")),
                reporterName = root.optString("reporterName", root.getString("reporterId")),
                timestampMillis = root.getLong("at"),
                payloadHash = if (version >= 3) root.getString("payloadHash") else null,
                issuerId = if (version >= 3) NodeId(root.getString("issuerId")) else NodeId(root.getString("reporterId")),
                issuerSequence = if (version >= 3) root.getLong("issuerSequence") else 0L,
                objective = if (version >= 3) {
                    ReceiptObjective.valueOf(root.getString("objective"))
                } else {
                    ReceiptObjective.legacyFor(stage, originalMode)
                },
            )
        } catch (failure: JSONException) {
            throw ProtocolFormatException("Malformed acknowledgement JSON", failure)
        } catch (failure: IllegalArgumentException) {
            // Enum valueOf and UUID.fromString throw IllegalArgumentException for an unknown name
            // or a malformed ID.
            throw ProtocolFormatException("Invalid acknowledgement metadata", failure)
        }
    }
}
