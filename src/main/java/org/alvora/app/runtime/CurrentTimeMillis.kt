/*
 * Holds a file-private lambda that reads the system wall clock.
 */
package org.alvora.app.runtime

private val CurrentTimeMillis = { System.currentTimeMillis() }
