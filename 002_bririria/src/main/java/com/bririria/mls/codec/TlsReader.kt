/*
 * A cursor over a byte array; each read consumes its bytes and moves position forward.
 */
package com.bririria.mls.codec

/** Reads what [TlsWriter] writes; reading past the end throws [IllegalArgumentException]. */
class TlsReader(
    private val bytes: ByteArray,
) {
    private var position = 0

    val hasRemaining: Boolean
        get() = position < bytes.size

    private fun take(count: Int): ByteArray {
        // A negative count or a read past the end throws and leaves position unchanged.
        require(count >= 0 && position + count <= bytes.size) { "truncated: wanted $count bytes at $position of ${bytes.size}" }
        return bytes.copyOfRange(position, position + count).also { position += count }
    }

    fun readUint8(): Int = take(1)[0].toInt() and 0xff

    /**
     * Big-endian: bytes 01 02 give 258.
     */
    fun readUint16(): Int = take(2).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }

    /**
     * A first byte of 0x80 or more gives a negative Long.
     */
    fun readUint64(): Long = take(8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }

    /**
     * Reads the two-byte length, then that many bytes.
     */
    fun readOpaque2(): ByteArray = take(readUint16())
}
