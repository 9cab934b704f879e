/*
 * Wraps a peer-id set as a membership test on peer ids.
 */
package org.alvora.app.core.transport.wifidirect

internal fun containsPredicate(peers: Set<String>): (String) -> Boolean = peers::contains
