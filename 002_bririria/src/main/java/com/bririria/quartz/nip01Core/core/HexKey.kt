/*
 * Converts between byte arrays and hex strings, and checks the 64-character lowercase form; both
 * conversions delegate to Hex.
 */
package com.bririria.quartz.nip01Core.core

import com.bririria.quartz.utils.Hex

/** A 32-byte id or key written as 64 lowercase hex characters. */
typealias HexKey = String

fun ByteArray.toHexKey(): HexKey = Hex.encode(this)

fun HexKey.hexToByteArray(): ByteArray = Hex.decode(this)

/** True if [key] is a well-formed hex key or id: exactly 64 lowercase hex characters. */
fun isValid(key: String): Boolean = key.length == 64 && key.all { it in '0'..'9' || it in 'a'..'f' }
