/*
 * Loads the native library once; available records whether loading succeeded.
 */
package org.alvora.app.core.performance

object NativeInventoryBridge {
    val available: Boolean = runCatching { System.loadLibrary("alvora_native") }.isSuccess

    external fun missingIndices(localPairs: LongArray, remotePairs: LongArray): IntArray
}
