/*
 * Supplies wall-clock milliseconds through a file-private function value.
 */
package org.alvora.app.core.mesh

private val meshClock: () -> Long = System::currentTimeMillis
