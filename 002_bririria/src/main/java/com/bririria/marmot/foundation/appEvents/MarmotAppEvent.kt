/*
 * Copies an inner event's fields so app code can read its tags without the Event type.
 */
package com.bririria.marmot.foundation.appEvents

import com.bririria.quartz.nip01Core.core.Event

/** An application event carried inside a group message (an unsigned inner event): its sender, kind, tags and content. */
class MarmotAppEvent(
    val id: String,
    val pubKey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: Array<Array<String>>,
    val content: String,
) {
    /**
     * Skips tags that have only a name. Returns null when no tag matches.
     */
    fun tagValue(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

    companion object {
        fun fromEvent(event: Event): MarmotAppEvent = MarmotAppEvent(event.id, event.pubKey, event.createdAt, event.kind, event.tags, event.content)
    }
}
