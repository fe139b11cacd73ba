/*
 * Reads and builds kind 7 reaction events. build produces an unsigned template whose e, p and k
 * tags point at the target, and reactedTo and reaction read such an event back.
 */
package com.bririria.quartz.nip25Reactions

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * A reaction (NIP-25, kind 7) to the event named by its last `e` tag. The content is the
 * reaction: `+` (or empty) likes, `-` dislikes, anything else is an emoji.
 */
@Immutable
class ReactionEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The id of the event reacted to: the last `e` tag. */
    fun reactedTo(): HexKey? = tags.lastOrNull { it.size >= 2 && it[0] == "e" }?.get(1)

    /** The reaction: the content, with an empty one read as a like (`+`). */
    fun reaction(): String = content.ifEmpty { "+" }

    companion object {
        const val KIND = 7

        /** A [reaction] to [target], naming its author and kind (NIP-25). */
        fun build(
            target: Event,
            reaction: String,
        ): EventTemplate<ReactionEvent> =
            eventTemplate(KIND, reaction) {
                // This is the only `e` tag, so reactedTo on the signed result returns target.id.
                // The reaction string becomes the content unchanged, so an empty one is read back
                // as "+".
                add(arrayOf("e", target.id))
                add(arrayOf("p", target.pubKey))
                // The target's kind is written as a decimal string, e.g. "1" for kind 1.
                add(arrayOf("k", target.kind.toString()))
            }
    }
}
