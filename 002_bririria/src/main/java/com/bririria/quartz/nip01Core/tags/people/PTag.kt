/*
 * Reads and writes `p` tags. parseKey rejects a tag whose key fails isValid, so parse,
 * taggedUserIds and everything built on them skip it. A relay hint that does not normalize only
 * clears the hint.
 */
package com.bririria.quartz.nip01Core.tags.people

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/**
 * A `p` tag: `["p", pubkey, relay?]`, a user the event names.
 */
@Immutable
data class PTag(
    val pubKey: HexKey,
    val relayHint: NormalizedRelayUrl?,
) {
    fun toTagArray(): Array<String> = assemble(pubKey, relayHint)

    companion object {
        const val TAG_NAME = "p"

        /** The tag's pubkey, if it is a `p` tag with a well-formed key. */
        fun parseKey(tag: Array<String>): HexKey? = if (tag.size >= 2 && tag[0] == TAG_NAME && isValid(tag[1])) tag[1] else null

        // Each call parses one tag; duplicates across tags are merged neither here nor in
        // taggedUserIds, which keeps tag order.
        fun parse(tag: Array<String>): PTag? {
            val key = parseKey(tag) ?: return null
            return PTag(key, tag.getOrNull(2)?.let { RelayUrlNormalizer.normalizeOrNull(it) })
        }

        // Without a relay the tag has two elements, never an empty third.
        fun assemble(
            pubKey: HexKey,
            relay: NormalizedRelayUrl?,
        ): Array<String> = if (relay == null) arrayOf(TAG_NAME, pubKey) else arrayOf(TAG_NAME, pubKey, relay.url)
    }
}

/** The pubkeys of the event's well-formed `p` tags. */
fun Array<Array<String>>.taggedUserIds(): List<HexKey> = mapNotNull(PTag::parseKey)
