package com.bririria.kiko.lua

/** Memory read by the `@`, `%` and `$` operators: one, two and four bytes, little-endian. */
interface LuaMemory {
    fun peek(addr: Int): Int

    fun peek2(addr: Int): Int

    fun peek4(addr: Int): Int
}
