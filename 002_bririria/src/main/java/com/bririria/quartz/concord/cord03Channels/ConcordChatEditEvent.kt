/*
 * A sealed channel event whose `e` tag names the message it rewrites and whose content is the new
 * text.
 */
package com.bririria.quartz.concord.cord03Channels

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey

/** A new text for an earlier channel message, named by its `e` tag; sent sealed like the messages. */
class ConcordChatEditEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The value of the first `e` tag that has one, or null when there is none. Later `e` tags are
     * ignored.
     */
    fun editedMessageId(): HexKey? = tags.firstOrNull { it.size >= 2 && it[0] == "e" }?.get(1)

    companion object {
        /** Chosen here: no document gives Concord's kinds. */
        const val KIND = 3416
    }
}
