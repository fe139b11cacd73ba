/*
 * Reads kind-30405 collections, parsing listing addresses and shipping options out of the tags on
 * each call and sharing ShippingOptionRef with the listing class; every `a` tag whose value parses
 * counts as a listing, whatever kind its address has.
 */
package com.bririria.quartz.nip99Classifieds.collection

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip99Classifieds.ShippingOptionRef

/**
 * A merchant's product collection (market spec, kind 30405): `title`, the listings it holds (`a`
 * tags to kind 30402) and the shipping options that apply to them (`shipping_option` tags).
 */
@Immutable
class ProductCollectionEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The first `title` tag with a non-blank value; blank ones are skipped.
     */
    fun title(): String? = tags.firstOrNull { it.size >= 2 && it[0] == "title" && it[1].isNotBlank() }?.get(1)

    /** The listings the collection holds. */
    fun listings(): List<Address> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "a" }?.let(Address::parse) }

    /**
     * Malformed `shipping_option` tags are skipped; the rest keep tag order.
     */
    fun shippingOptions(): List<ShippingOptionRef> = tags.mapNotNull(ShippingOptionRef::parse)

    companion object {
        const val KIND = 30405
    }
}
