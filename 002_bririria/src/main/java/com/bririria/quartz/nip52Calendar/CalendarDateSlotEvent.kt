/*
 * Reads a date-based calendar event's tags as raw strings and defines tagValue, which the
 * time-based event shares. Dates come back unparsed, so callers handle the YYYY-MM-DD format and
 * the exclusive end themselves.
 */
package com.bririria.quartz.nip52Calendar

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A kind `31922` date-based calendar event (NIP-52): all-day on the days from `start` up to, not
 * including, `end` (both `YYYY-MM-DD`; no `end` is one day), with `title` and `location` tags.
 */
@Immutable
class CalendarDateSlotEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * An empty value is returned here, not skipped, because tagValue takes the first matching tag
     * as it is.
     */
    fun title(): String? = tags.tagValue("title")

    fun location(): String? = tags.tagValue("location")

    /** The first day, `YYYY-MM-DD`. */
    fun start(): String? = tags.tagValue("start")

    /** The day after the last one, `YYYY-MM-DD`. */
    fun end(): String? = tags.tagValue("end")

    companion object {
        const val KIND = 31922
    }
}

/** The first value of the first tag named [name]. */
internal fun TagArray.tagValue(name: String): String? = firstOrNull { it.size >= 2 && it[0] == name }?.get(1)
