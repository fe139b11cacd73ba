package com.bririria.kiko.runtime

/**
 * Callbacks the runtime uses to reach host-owned resources (log sink, carts,
 * saved cart data, time offset, memory state). Every method defaults to a
 * no-op or an empty answer, so a host overrides only what it actually provides.
 */
interface ConsoleHost {
    /** Receives log messages. */
    fun log(message: String) {}

    /** Returns the cart stored under [name], or null if the host has none. */
    fun loadCart(name: String): ByteArray? {
        // Null tells the runtime there is no such cart.
        return null
    }

    /** Optional persistence for cart data. */
    fun loadCartData(id: String): IntArray? {
        // Null means nothing has been saved under id.
        return null
    }

    /**
     * Does nothing by default, so saved data only comes back when a host overrides both this and
     * loadCartData.
     */
    fun saveCartData(
        id: String,
        values: IntArray,
    ) {}

    /** Host wall-clock UTC offset. */
    fun utcOffsetSeconds(): Int = 0

    /** Whether the host is low on memory. */
    fun memoryLow(): Boolean = false
}
