/*
 * Reads a kind-30037 playlist through its tags: the title, image, ordered tracks and two boolean
 * flags. Each scalar value comes from the first tag of its name with a non-blank value.
 */
package com.bririria.quartz.experimental.music.playlist

import androidx.compose.runtime.Immutable
import com.bririria.quartz.experimental.music.track.MusicTrackEvent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey

/**
 * A music playlist (draft, kind 30037): `title`, cover `image`, the description in content and its
 * tracks as `a` tags addressing kind-31337 tracks, in order. `collaborative` and `private` tags set
 * to `true` mark a playlist others may add to and one not shown to the public.
 */
@Immutable
class MusicPlaylistEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The first tag of this name with a non-blank value. A blank value is skipped in favour of a
     * later tag.
     */
    private fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name && it[1].isNotBlank() }?.get(1)

    fun title(): String? = tagValue("title")

    fun image(): String? = tagValue("image")

    fun tracks(): List<Address> =
        tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "a" }?.let(Address::parse)?.takeIf { it.kind == MusicTrackEvent.KIND } }

    /**
     * Only the exact text true sets a flag, so "True" or "yes" reads as false.
     */
    fun isCollaborative(): Boolean = tagValue("collaborative") == "true"

    fun isPrivate(): Boolean = tagValue("private") == "true"

    companion object {
        const val KIND = 30037
    }
}
