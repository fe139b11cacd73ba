/*
 * Reads the group a kind-9 chat message belongs to from its `h` tag, and builds unsigned templates
 * that carry one.
 */
package com.bririria.quartz.nipC7Chats

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/** A chat message (NIP-C7, kind 9); in a relay group (NIP-29) its `h` tag names the group. */
@Immutable
class ChatEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Takes the first `h` tag that has a value, so tags holding only the name are skipped; null
     * outside a group.
     */
    fun groupId(): String? = tags.firstOrNull { it.size > 1 && it[0] == "h" }?.get(1)

    companion object {
        const val KIND = 9

        // Adds exactly one `h` tag, without checking the group id.
        fun build(
            message: String,
            groupId: String,
        ): EventTemplate<ChatEvent> = eventTemplate(KIND, message) { add(arrayOf("h", groupId)) }
    }
}
