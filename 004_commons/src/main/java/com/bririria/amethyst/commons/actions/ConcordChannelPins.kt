/*
 * Keeps a channel's pins plus a set of their rumor ids for quick membership tests. A pin with
 * until 0 never counts toward nextExpiry when now is non-negative.
 */
package com.bririria.amethyst.commons.actions

/** The messages pinned in one channel, by the community's state. */
class ConcordChannelPins(
    val pins: List<ConcordPinnedMessage>,
) {
    val rumorIds: Set<String> = pins.mapTo(HashSet()) { it.rumorId }

    /** The next second, after [now], at which a pin ends; null when none ends. */
    fun nextExpiry(now: Long): Long? = pins.map { it.until }.filter { it > now }.minOrNull()
}
