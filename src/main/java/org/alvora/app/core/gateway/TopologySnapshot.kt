package org.alvora.app.core.gateway

/**
 * Bounded topology projection: node health plus at most [MAX_LINKS] links with distinct neighbors
 * and at most [MAX_ROUTES] routes with distinct path ids.
 */
data class TopologySnapshot(
  val nodeHealth: TopologyNodeHealth,
  val links: List<TopologyLink> = emptyList(),
  val routes: List<TopologyRoute> = emptyList(),
) {
  companion object {
    const val MAX_LINKS = 12
    const val MAX_ROUTES = 6
  }

  /**
   * Construction throws IllegalArgumentException, so callers must cap and deduplicate links and
   * routes first.
   */
  init {
    require(links.size <= MAX_LINKS) { "Too many topology links" }
    require(routes.size <= MAX_ROUTES) { "Too many topology routes" }
    require(links.map(TopologyLink::neighborWireNodeId).distinct().size == links.size)
    require(routes.map(TopologyRoute::pathId).distinct().size == routes.size)
  }
}
