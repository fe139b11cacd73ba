/*
 * Reads kind-30406 shipping options; single values come from the first matching tag with a
 * non-blank value, and the price and duration from the first tag their parsers accept.
 */
package com.bririria.quartz.nip99Classifieds.shipping

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip99Classifieds.shipping.tags.DurationTag
import com.bririria.quartz.nip99Classifieds.tags.PriceTag

/**
 * A merchant's shipping option (market spec, kind 30406): `title`, base `price`, the `country`
 * and `region` codes it ships to, the `service`, the `duration`, and limits and rates in
 * `weight-min`/`-max`, `dim-min`/`-max`, `price-weight`/`-volume`/`-distance` tags.
 */
@Immutable
class ShippingOptionEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name && it[1].isNotBlank() }?.get(1)

    /**
     * Flattens every value of every tag with this name, blanks included: `country US CA` and
     * `country MX` give [US, CA, MX].
     */
    private fun values(name: String): List<String> = tags.filter { it.size >= 2 && it[0] == name }.flatMap { it.drop(1) }

    fun title(): String? = tagValue("title")

    fun price(): PriceTag? = tags.firstNotNullOfOrNull(PriceTag::parse)

    fun countries(): List<String> = values("country")

    fun regions(): List<String> = values("region")

    fun service(): String? = tagValue("service")

    /**
     * A `duration` tag with fewer than four elements is skipped and the next one tried.
     */
    fun duration(): DurationTag? = tags.firstNotNullOfOrNull(DurationTag::parse)

    companion object {
        const val KIND = 30406
    }
}
