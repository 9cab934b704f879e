/*
 * Reports the outcome of a transport start: started, already running, or rejected with a code and
 * detail.
 */
package org.alvora.app.core.transport

sealed interface TransportStartResult {
  data object Started : TransportStartResult
  data object AlreadyRunning : TransportStartResult
  data class Rejected(val code: String, val detail: String) : TransportStartResult
}
