/*
 * Represents a kind 14 chat message: it reads the members and the reply target from its tags, and
 * it builds the message's unsigned template.
 */
package com.bririria.quartz.nip17Dm.messages

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/**
 * A private chat message (NIP-17, kind 14): never published itself, only as the rumor of a seal in a
 * gift wrap to each participant. `p` tags name the receivers; an `e` tag the message it replies to.
 */
@Immutable
class ChatMessageEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** Everyone in the conversation: the author and the receivers. */
    fun groupMembers(): Set<HexKey> = tags.filter { it.size > 1 && it[0] == "p" }.mapTo(LinkedHashSet()) { it[1] } + pubKey

    /**
     * The first `e` tag's value, whatever its marker.
     */
    fun replyTo(): HexKey? = tags.firstOrNull { it.size > 1 && it[0] == "e" }?.get(1)

    companion object {
        const val KIND = 14

        fun build(
            message: String,
            to: Collection<HexKey>,
            replyTo: HexKey? = null,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ChatMessageEvent> =
            eventTemplate(KIND, message, createdAt) {
                // Receivers are added with add, in to's order. groupMembers adds pubKey itself, so
                // the author need not be in to, and a repeated key collapses in that set.
                to.forEach { add(arrayOf("p", it)) }
                // The reply tag leaves the relay slot empty and marks the tag `reply`.
                replyTo?.let { add(arrayOf("e", it, "", "reply")) }
            }
    }
}
