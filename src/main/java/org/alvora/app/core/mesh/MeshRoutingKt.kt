/*
 * Formats bytes as two-digit lowercase hex with no separators, masking the sign.
 */
@file:JvmName("MeshRoutingKt")

package org.alvora.app.core.mesh

fun ByteArray.lowerHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
