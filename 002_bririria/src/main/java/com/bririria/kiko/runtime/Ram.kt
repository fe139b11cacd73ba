/*
 * Ram is a flat byte array in which every address is wrapped to 16 bits, so address 0x10000 reads
 * byte 0. The multi-byte reads and writes are built on get and set, low byte first.
 */
package com.bririria.kiko.runtime

import com.bririria.kiko.lua.LuaMemory

/** The console's 64 KiB of memory; multi-byte values are little-endian. */
class Ram : LuaMemory {
    val bytes = ByteArray(SIZE)

    /**
     * Bytes are signed in Kotlin; the mask gives 0..255.
     */
    fun get(addr: Int): Int = bytes[addr and MASK].toInt() and 0xFF

    fun set(addr: Int, value: Int) {
        bytes[addr and MASK] = value.toByte()
    }

    override fun peek(addr: Int): Int = get(addr)

    override fun peek2(addr: Int): Int = get(addr) or (get(addr + 1) shl 8)

    /**
     * At 0xFFFE the high half wraps to addresses 0 and 1.
     */
    override fun peek4(addr: Int): Int = peek2(addr) or (peek2(addr + 2) shl 16)

    fun poke2(addr: Int, value: Int) {
        set(addr, value)
        set(addr + 1, value shr 8)
    }

    fun poke4(addr: Int, value: Int) {
        poke2(addr, value)
        poke2(addr + 2, value shr 16)
    }

    /** The signed 16-bit value at [addr] (camera offsets). */
    fun signed2(addr: Int): Int = peek2(addr).toShort().toInt()

    private companion object {
        const val SIZE = 0x10000
        const val MASK = SIZE - 1
    }
}
