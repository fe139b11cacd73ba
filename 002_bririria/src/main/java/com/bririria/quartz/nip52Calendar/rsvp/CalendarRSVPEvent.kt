/*
 * Reads an RSVP's tags each time a method is called, and nothing is cached. The calendar address
 * comes from the first `a` tag that ATag.parse accepts, the status from the first `status` tag,
 * and isAccepted compares that status with ACCEPTED.
 */
package com.bririria.quartz.nip52Calendar.rsvp

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.tags.aTag.ATag

/**
 * A kind `31925` RSVP (NIP-52): its author's `status` (`accepted`, `declined`, `tentative`) for
 * the calendar event its `a` tag names.
 */
@Immutable
class CalendarRSVPEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Tags for which ATag.parse gives null are skipped. The result is null when none parses.
     */
    fun calendarEventAddress(): Address? = tags.firstNotNullOfOrNull(ATag::parse)?.address

    fun status(): String? = tags.firstOrNull { it.size >= 2 && it[0] == "status" }?.get(1)

    /**
     * The match is exact and case-sensitive, so `Accepted` or a missing status counts as not
     * accepted.
     */
    fun isAccepted(): Boolean = status() == ACCEPTED

    companion object {
        const val KIND = 31925
        const val ACCEPTED = "accepted"
    }
}
