/*
 * The `e` tag of one listed event, with an optional relay hint and time added.
 */
package com.bririria.quartz.drss.eventList.tags

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/** One item of a DRSS event list: `["e", event id, relay hint or "", added at (unix s)]`. */
data class ListItemTag(
    val eventId: String,
    val relay: NormalizedRelayUrl?,
    val addedAt: Long?,
) {
    /**
     * When there is no relay, an empty string holds position 2 so that addedAt stays at position
     * 3. addedAt is left out when null.
     */
    fun toTagArray(): Array<String> = arrayOf(TAG_NAME, eventId, relay?.url ?: "") + listOfNotNull(addedAt?.toString())

    companion object {
        const val TAG_NAME = "e"

        fun parse(tag: Array<String>): ListItemTag? {
            // Only the length of the id is checked, not that it is hex.
            if (tag.size < 2 || tag[0] != TAG_NAME || tag[1].length != 64) return null
            // A hint the normalizer can't read becomes a null relay, and an addedAt that is not a
            // number becomes null. Neither rejects the tag.
            return ListItemTag(tag[1], tag.getOrNull(2)?.let { RelayUrlNormalizer.normalizeOrNull(it) }, tag.getOrNull(3)?.toLongOrNull())
        }
    }
}
