package com.bririria.quartz.nipCCGeocaching.listing

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * A geocache listing (NIP-CC, kind 37516): `name`, `g` geohashes, `D` difficulty and `T` terrain
 * (1–5), `S` size, `t` type (`traditional` when absent), `n` modifiers, `hint`, `image`s, `F` the
 * first finder; the content describes the cache. Finds are kind-7516 logs addressing it.
 */
@Immutable
class GeocacheListingEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    private fun values(name: String): List<String> = tags.filter { it.size >= 2 && it[0] == name && it[1].isNotBlank() }.map { it[1] }

    fun cacheName(): String? = values("name").firstOrNull()

    fun cacheType(): String = values("t").firstOrNull() ?: TYPE_TRADITIONAL

    fun cacheSize(): String? = values("S").firstOrNull()

    fun difficulty(): Double? = values("D").firstOrNull()?.toDoubleOrNull()

    fun terrain(): Double? = values("T").firstOrNull()?.toDoubleOrNull()

    /** The most precise of its geohashes. */
    fun geohash(): String? = values("g").maxByOrNull { it.length }

    fun hint(): String? = values("hint").firstOrNull()

    fun images(): List<String> = values("image")

    fun modifiers(): List<String> = values("n")

    /** A first-to-find listing, whose first finder wins its prize. */
    fun isFirstToFind(): Boolean = MODIFIER_FIRST_TO_FIND in modifiers()

    fun isArchived(): Boolean = MODIFIER_ARCHIVED in modifiers()

    /** The first finder, once the owner has named one. */
    fun firstToFindWinner(): HexKey? = values("F").firstOrNull()

    companion object {
        const val KIND = 37516
        const val FOUND_LOG_KIND = 7516
        const val TYPE_TRADITIONAL = "traditional"

        /** `n` modifiers chosen here, as NIP-CC names none: a first-to-find prize, and an archived cache. */
        const val MODIFIER_FIRST_TO_FIND = "ftf"
        const val MODIFIER_ARCHIVED = "archived"

        /** A listing [identifier] at [geohash] (with its shorter prefixes, so coarser `#g` filters find it). */
        fun build(
            identifier: String,
            name: String,
            description: String,
            geohash: String,
            difficulty: Int,
            terrain: Int,
            size: String,
            type: String,
            hint: String,
            images: List<String>,
        ): EventTemplate<GeocacheListingEvent> =
            eventTemplate(KIND, description.trim()) {
                add(arrayOf("d", identifier))
                add(arrayOf("name", name.trim()))
                (geohash.length downTo minOf(4, geohash.length)).forEach { add(arrayOf("g", geohash.take(it))) }
                add(arrayOf("D", difficulty.toString()))
                add(arrayOf("T", terrain.toString()))
                add(arrayOf("S", size))
                add(arrayOf("t", type))
                if (hint.isNotBlank()) add(arrayOf("hint", hint.trim()))
                images.forEach { add(arrayOf("image", it)) }
            }

        /** A found log (kind 7516) of [listing], addressing it (`a`) and its owner (`p`), with [text]. */
        fun foundLog(
            listing: GeocacheListingEvent,
            text: String,
        ): EventTemplate<Event> =
            eventTemplate(FOUND_LOG_KIND, text.trim()) {
                add(arrayOf("a", listing.address().toValue()))
                add(arrayOf("p", listing.pubKey))
            }
    }
}
