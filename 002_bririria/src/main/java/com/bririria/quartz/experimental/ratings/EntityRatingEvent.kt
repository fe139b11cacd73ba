/*
 * Reads a kind-31999 rating of one entity. stars scales the rating value from 0 to 1 up to five
 * stars, mark gives the rated category, and the target is given by an a tag, an e tag or the d
 * tag.
 */
package com.bririria.quartz.experimental.ratings

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A rating of one entity (kind 31999, chosen here: no document gives this event), addressed by its
 * `d` tag, the rated target's identifier. The target is an address (`a`), an event (`e`), or only
 * that identifier; `rating` [value from 0 to 1, mark] scores it, the mark naming what is rated
 * (`book`, `movies`, `relay`, `place`…); the review is the content.
 */
@Immutable
class EntityRatingEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Only the first rating tag counts. For example, ["rating","0.8","book"] gives 4.0 stars and
     * the mark book. A value of 1.2 gives null stars.
     */
    private fun ratingTag(): Array<String>? = tags.firstOrNull { it.size > 1 && it[0] == "rating" }

    /** The score on five stars; null without a readable value from 0 to 1. */
    fun stars(): Double? = ratingTag()?.get(1)?.toDoubleOrNull()?.takeIf { it in 0.0..1.0 }?.let { it * 5 }

    /** What is rated; empty when the rating names nothing. */
    fun mark(): String = ratingTag()?.getOrNull(2)?.trim() ?: ""

    /**
     * Null when there is no non-blank a tag, and also when the address does not parse.
     */
    fun targetAddress(): Address? = value("a")?.let { Address.parse(it) }

    fun targetEventId(): HexKey? = value("e")

    /** The rated target's identifier: the `d` tag. */
    fun targetIdentifier(): String = dTag()

    /**
     * Blank values are skipped, so a later tag of the same name can supply one.
     */
    private fun value(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == name && it.isNotBlank() } }

    companion object {
        const val KIND = 31999
    }
}
