package org.alvora.app.core.mesh

import java.util.UUID
import org.alvora.app.core.model.NodeId

/**
 * Name-based UUID: identical inputs always give the same id, and any change to capabilities or
 * revision gives a new one.
 */
fun announcementMessageId(
    incidentNamespace: String,
    nodeId: NodeId,
    bucket: Long,
    capabilitiesJson: String = "{}",
    gatewayRevision: Long = 0L
): UUID = UUID.nameUUIDFromBytes(
    ("AlvoRaAnnouncement/v2|$incidentNamespace|${nodeId.value}|" +
        "$bucket|$gatewayRevision|$capabilitiesJson").toByteArray(Charsets.UTF_8)
)

/**
 * Falls back to the class name when the message is null or blank.
 */
private fun Throwable.safeMessage(): String = message?.takeIf(String::isNotBlank) ?: javaClass.simpleName
