/*
 * Holds one control message; the target fields and nonce default to empty strings, and namespace
 * and version are not part of the replay key.
 */
package org.alvora.app.core.transport.aware

data class AwareControlRecord(
  val kind: AwareControlKind,
  val peerId: String,
  val incidentNamespace: String,
  val protocolVersion: Int,
  val instanceId: String,
  val targetPeerId: String = "",
  val targetInstanceId: String = "",
  val transactionNonce: String = "",
)
