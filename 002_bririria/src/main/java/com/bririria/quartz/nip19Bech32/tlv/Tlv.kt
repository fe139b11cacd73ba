/*
 * Parses and writes the TLV byte layout used inside NIP-19 bech32 entities. parse walks the bytes
 * into a type-to-values map, which first and all then read. Builder appends records to a byte
 * stream in the order they are added. intToBytes and bytesToInt convert a 4-byte big-endian number
 * such as a kind.
 */
package com.bririria.quartz.nip19Bech32.tlv

import java.io.ByteArrayOutputStream

/**
 * The type-length-value records of NIP-19 `nprofile`, `nevent` and `naddr`: one type byte, one
 * length byte, then the value. A type may repeat (relays).
 */
class Tlv(
    private val records: Map<Byte, List<ByteArray>>,
) {
    /**
     * Null when the type never occurred; among repeated records the first one in the data wins.
     */
    fun first(type: Byte): ByteArray? = records[type]?.firstOrNull()

    fun all(type: Byte): List<ByteArray> = records[type] ?: emptyList()

    companion object {
        const val SPECIAL: Byte = 0
        const val RELAY: Byte = 1
        const val AUTHOR: Byte = 2
        const val KIND: Byte = 3

        /** Reads records until the data ends; a record running past the end throws. */
        fun parse(data: ByteArray): Tlv {
            // LinkedHashMap keeps types in first-seen order, and each list keeps its values in
            // data order.
            val records = LinkedHashMap<Byte, MutableList<ByteArray>>()
            var i = 0
            // Stops once fewer than two bytes remain, so a lone trailing byte is dropped without
            // error.
            while (i + 2 <= data.size) {
                val type = data[i]
                // Masking reads the length as unsigned, 0 to 255, so the byte 0xC8 means 200, not
                // -56.
                val length = data[i + 1].toInt() and 0xff
                require(i + 2 + length <= data.size) { "TLV record runs past the end" }
                records.getOrPut(type) { ArrayList() }.add(data.copyOfRange(i + 2, i + 2 + length))
                i += 2 + length
            }
            return Tlv(records)
        }

        // Big-endian, most significant byte first: 30023 becomes 00 00 75 47.
        fun intToBytes(value: Int): ByteArray = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

        // Any size other than exactly 4 gives null.
        fun bytesToInt(bytes: ByteArray): Int? = if (bytes.size == 4) bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) } else null
    }

    /** Writes records in the order they are added. */
    class Builder {
        private val out = ByteArrayOutputStream()

        fun add(
            type: Byte,
            value: ByteArray,
        ): Builder {
            require(value.size <= 255) { "TLV value longer than 255 bytes" }
            // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so a negative type byte
            // round-trips through parse.
            out.write(type.toInt())
            out.write(value.size)
            out.write(value)
            return this
        }

        fun build(): ByteArray = out.toByteArray()
    }
}
