/*
 * Decides whether incoming control records fit the local instance's connect handshake by combining
 * address and identity checks with AwarePeerElection.
 */
package org.alvora.app.core.transport.aware

object AwareControlExchangePolicy {
  /**
   * A request passes only when it targets this peer and instance, does not come from this peer,
   * and AwarePeerElection.shouldInitiate(sender, local) holds.
   */
  fun isRequestForLocalInstance(
    request: AwareControlRecord,
    localPeerId: String,
    localInstanceId: String,
  ): Boolean =
    request.kind == AwareControlKind.CONNECT_REQUEST &&
      request.targetPeerId == localPeerId &&
      request.targetInstanceId == localInstanceId &&
      request.peerId != localPeerId &&
      AwarePeerElection.shouldInitiate(request.peerId, localPeerId)

  /**
   * A ready reply must come from the expected remote instance, echo the pending nonce, and satisfy
   * shouldInitiate(local, sender); a null nonce always fails.
   */
  fun isReadyForPendingRequest(
    ready: AwareControlRecord,
    localPeerId: String,
    localInstanceId: String,
    expectedRemotePeerId: String,
    expectedRemoteInstanceId: String,
    pendingNonce: String?,
  ): Boolean =
    ready.kind == AwareControlKind.CONNECT_READY &&
      ready.targetPeerId == localPeerId &&
      ready.targetInstanceId == localInstanceId &&
      ready.peerId == expectedRemotePeerId &&
      ready.instanceId == expectedRemoteInstanceId &&
      pendingNonce != null &&
      ready.transactionNonce == pendingNonce &&
      AwarePeerElection.shouldInitiate(localPeerId, ready.peerId)
}
