/*
 * Appends big-endian fields to a growing buffer. Each put returns the writer, so calls chain in
 * wire order.
 */
package com.bririria.mls.codec

import java.io.ByteArrayOutputStream

/** Writes the TLS presentation language (RFC 8446 §3) that MLS structures use: big-endian integers and length-prefixed opaque vectors. */
class TlsWriter {
    private val out = ByteArrayOutputStream()

    /**
     * Not range-checked: 256 writes 0.
     */
    fun putUint8(value: Int): TlsWriter = apply { out.write(value and 0xff) }

    fun putUint16(value: Int): TlsWriter = apply {
        // putOpaque2 goes through this check, so a vector over 65535 bytes throws.
        require(value in 0..0xffff) { "uint16 out of range: $value" }
        out.write(value ushr 8)
        out.write(value and 0xff)
    }

    fun putUint64(value: Long): TlsWriter = apply {
        // Most significant byte first, all eight bytes always written.
        for (shift in 56 downTo 0 step 8) out.write(((value ushr shift) and 0xff).toInt())
    }

    /** `opaque<0..2^16-1>`: a two-byte length, then the bytes. */
    fun putOpaque2(bytes: ByteArray): TlsWriter = apply {
        putUint16(bytes.size)
        out.write(bytes)
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
