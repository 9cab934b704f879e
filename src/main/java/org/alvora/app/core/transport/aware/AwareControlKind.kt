/*
 * Lists control record kinds with their integer wire codes; fromWire returns null for an unknown
 * code.
 */
package org.alvora.app.core.transport.aware

enum class AwareControlKind(internal val wireValue: Int) {
  DISCOVERY(1),
  CONNECT_REQUEST(2),
  CONNECT_READY(3);

  companion object {
    fun fromWire(value: Int): AwareControlKind? =
      entries.firstOrNull { it.wireValue == value }
  }
}
