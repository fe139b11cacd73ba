/*
 * Reads a kind-30040 publication index's descriptive tags. When the title is missing,
 * titleOrIdentifier falls back to a readable form of the d tag.
 */
package com.bririria.quartz.experimental.publications

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * The index of a curated publication (kind 30040): a book or other long work whose `title`,
 * `author`, `summary` and `image` tags describe it, addressed by its `d` tag.
 */
@Immutable
class PublicationIndexEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title(): String? = value("title")

    fun author(): String? = value("author")

    fun summary(): String? = value("summary")

    fun image(): String? = value("image")

    /** The title, else the `d` tag made readable. */
    fun titleOrIdentifier(): String = title() ?: humanizeIdentifier(dTag())

    /**
     * Values are trimmed, and blank ones are skipped in favour of a later tag of the same name.
     */
    private fun value(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.trim()?.takeIf { t[0] == name && it.isNotEmpty() } }

    companion object {
        const val KIND = 30040

        /** A slug as words: `the-art-of_war` → `The art of war`. */
        fun humanizeIdentifier(identifier: String): String {
            // Hyphens and underscores become spaces, runs of whitespace collapse, and only the
            // first letter is capitalized. For example, "the-art-of_war" becomes "The art of war".
            val words = identifier.replace('-', ' ').replace('_', ' ').trim().replace(Regex("\\s+"), " ")
            return words.replaceFirstChar { it.uppercase() }
        }
    }
}
