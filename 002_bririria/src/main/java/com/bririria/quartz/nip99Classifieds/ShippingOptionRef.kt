/*
 * Parses the `shipping_option` tags that both listings and collections carry.
 */
package com.bririria.quartz.nip99Classifieds

import com.bririria.quartz.nip01Core.core.Address

/** A `shipping_option` tag: the option (30406) or collection (30405) it points at, and the [extra] cost it adds. */
class ShippingOptionRef(
    val address: Address,
    val extra: String?,
) {
    companion object {
        const val TAG_NAME = "shipping_option"

        fun parse(tag: Array<String>): ShippingOptionRef? {
            if (tag.size < 2 || tag[0] != TAG_NAME) return null
            // A value Address.parse rejects drops the whole tag.
            val address = Address.parse(tag[1]) ?: return null
            // A missing or blank third element gives a null extra.
            return ShippingOptionRef(address, tag.getOrNull(2)?.ifBlank { null })
        }
    }
}
