/*
 * Converts between an `a` tag and a bookmarked address with an optional relay hint.
 */
package com.bririria.quartz.nip51Lists.bookmarkList.tags

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A bookmarked addressable event (an article): `["a", "kind:pubkey:d", relay?]`. */
data class AddressBookmark(
    val address: Address,
    val relayHint: NormalizedRelayUrl? = null,
) {
    /**
     * With no relay hint the tag has two elements, not an empty third one.
     */
    fun toTagArray(): Array<String> = listOfNotNull(TAG_NAME, address.toValue(), relayHint?.url).toTypedArray()

    companion object {
        const val TAG_NAME = "a"

        fun parse(tag: Array<String>): AddressBookmark? {
            if (tag.size < 2 || tag[0] != TAG_NAME) return null
            // An address that can't be parsed gives null, and a blank third value means there is
            // no hint.
            return Address.parse(tag[1])?.let { AddressBookmark(it, tag.getOrNull(2)?.takeIf { it.isNotBlank() }?.let(::NormalizedRelayUrl)) }
        }
    }
}
