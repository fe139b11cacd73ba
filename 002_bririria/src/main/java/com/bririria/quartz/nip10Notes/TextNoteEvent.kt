/*
 * Represents a kind 1 note and builds its unsigned template.
 */
package com.bririria.quartz.nip10Notes

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** A short text note (kind 1). */
@Immutable
class TextNoteEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 1

        /**
         * The template carries the note as content and has no tags. createdAt defaults to
         * TimeUtils.now(). Signing the template with a NostrSigner gives a TextNoteEvent.
         */
        fun build(
            note: String,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<TextNoteEvent> = eventTemplate(KIND, note, createdAt)
    }
}
