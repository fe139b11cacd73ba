package com.bririria.kiko.cart

/** A loaded cartridge: the [rom] copied into RAM at boot (0x4300 bytes) and its Lua [code]. */
class Cart(val rom: ByteArray, val code: String)

/** The bytes are no cartridge this player reads. */
class CartFormatException(message: String) : Exception(message)
