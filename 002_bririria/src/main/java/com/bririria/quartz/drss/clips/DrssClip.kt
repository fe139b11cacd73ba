/*
 * A clip event that points at an episode and a time window in it. build writes the episode, its
 * author, the start and end milliseconds and an optional quote as tags and content. The readers
 * parse those same tags back and give null when one is missing or malformed.
 */
package com.bririria.quartz.drss.clips

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.utils.TimeUtils

/**
 * A DRSS **clip** (kind `1101`, regular; no document gives it): a window of an episode, the
 * episode as an `a` tag, its author as a `p` tag, `["start", ms]` and `["end", ms]`, and the
 * user's quote as the content.
 */
@Immutable
class DrssClip(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The first tag that ATag.parse accepts.
     */
    fun episode(): ATag? = tags.firstNotNullOfOrNull(ATag::parse)

    fun startMillis(): Long? = millis(START)

    fun endMillis(): Long? = millis(END)

    /**
     * Blank content reads as no quote, which matches build writing "" for a null quote.
     */
    fun quote(): String? = content.ifBlank { null }

    /**
     * Looks only at the first tag with this name. If its value isn't a number, the result is null
     * rather than a later tag's value.
     */
    private fun millis(name: String) = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)?.toLongOrNull()

    companion object {
        const val KIND = 1101
        private const val START = "start"
        private const val END = "end"

        // Nothing here checks that startMillis is below endMillis.
        fun build(
            episode: ATag,
            author: HexKey,
            startMillis: Long,
            endMillis: Long,
            quote: String?,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssClip> =
            eventTemplate(KIND, quote ?: "", createdAt) {
                add(episode.toATagArray())
                // The episode's author, with no relay hint.
                add(PTag.assemble(author, null))
                add(arrayOf(START, startMillis.toString()))
                add(arrayOf(END, endMillis.toString()))
            }
    }
}
