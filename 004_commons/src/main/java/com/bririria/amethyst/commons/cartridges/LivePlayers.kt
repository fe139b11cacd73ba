package com.bririria.amethyst.commons.cartridges

import kotlin.collections.ArrayDeque

/**
 * Eviction policy for live players: at most [max] players live at once, the
 * **least-recently-used** released first through [release]. Callers must [remove] an item when its
 * player goes away for any other reason, so the recency list only holds live items.
 */
internal class LivePlayers<T>(
    private val max: Int,
    private val release: (T) -> Unit,
) {
    /** Ordered least-recently-used first → most-recently-used last. */
    private val order = ArrayDeque<T>()

    fun touch(item: T) {
        // Moves an existing item to the most-recent end, so it never appears twice.
        order.remove(item)
        order.addLast(item)
        // Releases from the least-recent end until at most max remain.
        while (order.size > max) release(order.removeFirst())
    }

    /** Forget an item released out-of-band. Does NOT call [release]. */
    fun remove(item: T) {
        // Does nothing if the item is absent.
        order.remove(item)
    }

    val size: Int get() = order.size
}
