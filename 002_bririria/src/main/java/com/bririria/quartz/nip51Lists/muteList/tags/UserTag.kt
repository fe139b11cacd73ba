/*
 * Converts between a `p` tag and a person with an optional relay hint and petname.
 */
package com.bririria.quartz.nip51Lists.muteList.tags

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A person in a NIP-51 list: `["p", pubkey, relay?, petname?]`. */
data class UserTag(
    val pubKey: HexKey,
    val relayHint: NormalizedRelayUrl? = null,
    val petName: String? = null,
) {
    /**
     * A petname needs the relay slot before it, so a missing hint becomes an empty third value and
     * the name stays fourth.
     */
    fun toTagArray(): Array<String> =
        if (petName != null) arrayOf(TAG_NAME, pubKey, relayHint?.url ?: "", petName) else listOfNotNull(TAG_NAME, pubKey, relayHint?.url).toTypedArray()

    companion object {
        const val TAG_NAME = "p"

        fun parse(tag: Array<String>): UserTag? {
            // Keys must be exactly 64 characters long, and any other length gives null.
            if (tag.size < 2 || tag[0] != TAG_NAME || tag[1].length != 64) return null
            return UserTag(tag[1], tag.getOrNull(2)?.takeIf { it.isNotBlank() }?.let(::NormalizedRelayUrl), tag.getOrNull(3))
        }
    }
}
