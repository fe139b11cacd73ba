package com.bririria.kiko.player

/**
 * Platform services a player needs from its host. Each hook has a default.
 */
interface KikoPlayerHost {
    /** The UTC offset, in seconds. */
    fun utcOffsetSeconds(): Int = 0

    /** The bytes of the cart [name], or null if it is unavailable. */
    fun loadCart(name: String): ByteArray? = null

    /**
     * By default the message is discarded.
     */
    fun log(message: String) {}
}
