/*
 * Immutable snapshot that LastKnownLocationSource publishes; the defaults mean nothing has been
 * checked yet.
 */
package org.alvora.app.runtime

data class LastKnownLocationState(
    val permissionGranted: Boolean = false,
    val locationEnabled: Boolean = false,
    val sample: LocationSample? = null,
    val detail: String = "ยังไม่ได้ตรวจสอบสิทธิ์ตำแหน่ง",
)
