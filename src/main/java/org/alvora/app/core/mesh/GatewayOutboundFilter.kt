/*
 * Exposes isGatewayOutbound as a function value for filtering stored bundles.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.store.StoredBundle

internal fun MeshEngine.gatewayOutboundFilter(): (StoredBundle) -> Boolean =
  ::isGatewayOutbound
