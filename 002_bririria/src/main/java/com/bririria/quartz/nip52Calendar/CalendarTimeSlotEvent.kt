/*
 * Reads a time-based calendar event's tags through the shared tagValue lookup and parses start and
 * end as whole seconds.
 */
package com.bririria.quartz.nip52Calendar

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A kind `31923` time-based calendar event (NIP-52): from `start` to `end` (Unix seconds), with
 * `title` and `location` tags.
 */
@Immutable
class CalendarTimeSlotEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title(): String? = tags.tagValue("title")

    fun location(): String? = tags.tagValue("location")

    /**
     * Null when the tag is missing or isn't a whole number. Only the first start tag is read, so
     * an unparsable first one hides any later ones.
     */
    fun start(): Long? = tags.tagValue("start")?.toLongOrNull()

    fun end(): Long? = tags.tagValue("end")?.toLongOrNull()

    companion object {
        const val KIND = 31923
    }
}
