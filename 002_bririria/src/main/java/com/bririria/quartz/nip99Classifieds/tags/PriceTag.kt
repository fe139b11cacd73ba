/*
 * Holds a price as parse reads it from a tag.
 */
package com.bririria.quartz.nip99Classifieds.tags

/** The `price` tag: the [amount] as its decimal text, the [currency] (ISO 4217 or e.g. `btc`), an optional [frequency]. */
class PriceTag(
    val amount: String,
    val currency: String?,
    val frequency: String? = null,
) {
    companion object {
        const val TAG_NAME = "price"

        /**
         * Needs only the amount; currency and frequency are null when absent but kept as given,
         * blank or not.
         */
        fun parse(tag: Array<String>): PriceTag? =
            if (tag.size > 1 && tag[0] == TAG_NAME) PriceTag(tag[1], tag.getOrNull(2), tag.getOrNull(3)) else null
    }
}
