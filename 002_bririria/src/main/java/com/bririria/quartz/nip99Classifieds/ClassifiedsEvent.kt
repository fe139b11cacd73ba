/*
 * Reads kind-30402 listings straight from their tags: single values come from the first matching
 * tag with a non-blank value, lists keep every match in tag order, and prices, shipping options
 * and collection addresses are parsed by PriceTag, ShippingOptionRef and Address.
 */
package com.bririria.quartz.nip99Classifieds

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip99Classifieds.tags.PriceTag

/**
 * A classified listing (NIP-99, kind 30402): Markdown content with `title`, `summary`, `price`,
 * `status`, `image`, `t` tags; the market spec's `type`, `visibility`, `stock`, `spec` rows,
 * `shipping_option`s and the collections it is in (`a` tags to kind 30405).
 */
@Immutable
class ClassifiedsEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Only a non-blank second element counts, so a blank tag is skipped in favour of a later one.
     */
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name && it[1].isNotBlank() }?.get(1)

    fun title(): String? = tagValue("title")

    fun summary(): String? = tagValue("summary")

    /**
     * The first tag PriceTag.parse accepts; its amount stays text.
     */
    fun price(): PriceTag? = tags.firstNotNullOfOrNull(PriceTag::parse)

    /** `active` or `sold`. */
    fun status(): String? = tagValue("status")

    /** `hidden`, `on-sale` or `pre-order`. */
    fun visibility(): String? = tagValue("visibility")

    /**
     * Trimmed before parsing, so ` 3 ` gives 3; a non-number gives null, not zero.
     */
    fun stock(): Int? = tagValue("stock")?.trim()?.toIntOrNull()

    /**
     * True when any `type` tag has exactly `digital` as its third element; its second element is
     * not read.
     */
    fun isDigital(): Boolean = tags.any { it.size >= 3 && it[0] == "type" && it[2] == "digital" }

    fun images(): List<String> = tags.filter { it.size >= 2 && it[0] == "image" && it[1].isNotBlank() }.map { it[1] }

    fun topics(): List<String> = tags.filter { it.size >= 2 && it[0] == "t" && it[1].isNotBlank() }.map { it[1] }

    /** The `spec` rows: a key and a value each. */
    fun specs(): List<List<String>> = tags.filter { it.size >= 3 && it[0] == "spec" }.map { it.drop(1) }

    /**
     * Malformed `shipping_option` tags are skipped; the rest keep tag order.
     */
    fun shippingOptions(): List<ShippingOptionRef> = tags.mapNotNull(ShippingOptionRef::parse)

    /** The collections (kind 30405) the listing says it is in. */
    fun collections(): List<Address> =
        tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "a" }?.let(Address::parse)?.takeIf { it.kind == 30405 } }

    /** When the listing ends (`expiration`, Unix seconds). */
    fun expiration(): Long? = tagValue("expiration")?.toLongOrNull()

    companion object {
        const val KIND = 30402
        // Draft listings use this kind; the class itself always passes KIND to its superclass.
        const val DRAFT_KIND = 30403
    }
}
