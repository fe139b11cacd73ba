/*
 * Reads a kind-31337 track's metadata from its tags. Scalar values come from the first tag of each
 * name with a non-blank value. The artist and genres come from c tags filtered by their category
 * entry.
 */
package com.bririria.quartz.experimental.music.track

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey

/**
 * A music track (draft, kind 31337): `title`, the audio (`media`), the cover (`image`), the artist
 * (a `c` tag of category `artist`), genres (`c` tags of category `genre` and `t` tags), `duration`
 * in seconds and `published_at`. An `explicit` tag set to `true` marks explicit lyrics.
 */
@Immutable
class MusicTrackEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name && it[1].isNotBlank() }?.get(1)

    /**
     * Only c tags with a third entry count. For example, ["c","Jazz","genre"] gives "Jazz" for
     * genre.
     */
    private fun categories(category: String): List<String> = tags.filter { it.size >= 3 && it[0] == "c" && it[2] == category }.map { it[1] }

    fun title(): String? = tagValue("title")

    fun media(): String? = tagValue("media")

    fun image(): String? = tagValue("image")

    /**
     * When several artist tags are present, only the first is returned.
     */
    fun artist(): String? = categories("artist").firstOrNull()

    /**
     * Genre categories come first, then t tags. Duplicates are removed, keeping the first
     * occurrence, so "Jazz" from both sources appears once. Letter case is not ignored.
     */
    fun topics(): List<String> = (categories("genre") + tags.filter { it.size >= 2 && it[0] == "t" }.map { it[1] }).distinct()

    /**
     * A duration that is not a whole number, or is zero or negative, gives null.
     */
    fun duration(): Int? = tagValue("duration")?.toIntOrNull()?.takeIf { it > 0 }

    fun isExplicit(): Boolean = tagValue("explicit") == "true"

    companion object {
        const val KIND = 31337
    }
}
