/*
 * Reads and writes `a` tags, holding the address and an optional normalized relay. parse keeps a
 * tag whose relay does not normalize and gives it a null relay. parseAsHint drops such a tag, so a
 * hint always carries a relay.
 */
package com.bririria.quartz.nip01Core.tags.aTag

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.hints.types.AddressHint
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/**
 * An `a` tag: `["a", "kind:pubkey:d", relay?]`, a link to an addressable event.
 */
@Immutable
data class ATag(
    val address: Address,
    val relay: NormalizedRelayUrl?,
) {
    constructor(kind: Int, pubKeyHex: HexKey, dTag: String, relay: NormalizedRelayUrl?) : this(Address(kind, pubKeyHex, dTag), relay)

    val kind: Int get() = address.kind
    val pubKeyHex: HexKey get() = address.pubKeyHex
    val dTag: String get() = address.dTag

    fun toAddress(): Address = address

    /**
     * Only the address value, without the tag name or the relay, unlike toATagArray.
     */
    fun toTag(): String = address.toValue()

    fun toATagArray(): Array<String> = assemble(address, relay)

    companion object {
        const val TAG_NAME = "a"

        // A blank value fails here, before Address.parse is ever tried.
        fun isTagged(tag: Array<String>): Boolean = tag.size >= 2 && tag[0] == TAG_NAME && tag[1].isNotEmpty()

        fun parse(tag: Array<String>): ATag? {
            if (!isTagged(tag)) return null
            val address = Address.parse(tag[1]) ?: return null
            return ATag(address, tag.getOrNull(2)?.let { RelayUrlNormalizer.normalizeOrNull(it) })
        }

        /** The tag's `kind:pubkey:d` value, only if it parses as an address. */
        fun parseValidAddress(tag: Array<String>): String? = if (isTagged(tag)) Address.parse(tag[1])?.toValue() else null

        /** The address and relay of a tag that carries both. */
        fun parseAsHint(tag: Array<String>): AddressHint? {
            // Three elements are needed here because a hint needs a relay; isTagged alone requires
            // only two.
            if (tag.size < 3 || !isTagged(tag)) return null
            val address = Address.parse(tag[1]) ?: return null
            val relay = RelayUrlNormalizer.normalizeOrNull(tag[2]) ?: return null
            // The hint stores the address as its `kind:pubkey:d` string, not as an Address.
            return AddressHint(address.toValue(), relay)
        }

        // A null relay yields a two-element tag rather than an empty third slot, so parse reads it
        // back with relay null.
        fun assemble(
            address: Address,
            relay: NormalizedRelayUrl?,
        ): Array<String> = if (relay == null) arrayOf(TAG_NAME, address.toValue()) else arrayOf(TAG_NAME, address.toValue(), relay.url)
    }
}
