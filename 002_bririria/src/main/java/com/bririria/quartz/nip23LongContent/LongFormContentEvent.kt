/*
 * Reads article fields from a kind 30023 addressable event's tags. Each getter scans the tag array
 * on every call, and nothing is cached.
 */
package com.bririria.quartz.nip23LongContent

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey

/**
 * A kind `30023` long-form article (NIP-23): Markdown [content] with `title`, `image`, `summary`,
 * `published_at` and `t` (topic) tags.
 */
@Immutable
class LongFormContentEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The first tag with this name and a value wins, and shorter tags are skipped; the result is
     * null if no tag matches.
     */
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

    fun title(): String? = tagValue("title")

    fun image(): String? = tagValue("image")

    fun summary(): String? = tagValue("summary")

    /** When the article was first published, in Unix seconds; edits keep it. */
    fun publishedAt(): Long? = tagValue("published_at")?.toLongOrNull()

    /**
     * Returns every `t` tag in tag order, with duplicates kept.
     */
    fun topics(): List<String> = tags.filter { it.size >= 2 && it[0] == "t" }.map { it[1] }

    companion object {
        const val KIND = 30023
    }
}
