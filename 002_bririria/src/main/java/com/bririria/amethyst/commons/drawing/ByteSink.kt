package com.bririria.amethyst.commons.drawing

/** A growable byte buffer that encoders append to one byte at a time. */
internal class ByteSink(
    initialCapacity: Int,
) {
    private var bytes = ByteArray(maxOf(initialCapacity, 16))
    private var size = 0

    /** Appends the low 8 bits of [value]. */
    fun u8(value: Int) {
        if (size == bytes.size) bytes = bytes.copyOf(bytes.size * 2)
        bytes[size++] = value.toByte()
    }

    fun toByteArray(): ByteArray = bytes.copyOf(size)
}
