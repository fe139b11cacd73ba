/*
 * Reads and builds a kind-31924 calendar. The title and member event addresses come from the tags,
 * and build makes an unsigned template whose content is the description.
 */
package com.bririria.quartz.nip52Calendar.calendar

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.utils.TimeUtils

/**
 * A kind `31924` calendar (NIP-52): a `title`d collection of calendar events, one `a` tag each;
 * the content is its description.
 */
@Immutable
class CalendarCollectionEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * This is the first title tag's value, empty values included.
     */
    fun title(): String? = tags.firstOrNull { it.size >= 2 && it[0] == "title" }?.get(1)

    /**
     * Tags that ATag can't parse are dropped, and relay hints are not returned.
     */
    fun calendarEventAddresses(): List<Address> = tags.mapNotNull(ATag::parse).map { it.address }

    companion object {
        const val KIND = 31924

        fun build(
            dTag: String,
            title: String,
            description: String,
            events: List<Address>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<CalendarCollectionEvent> =
            eventTemplate(KIND, description, createdAt) {
                dTag(dTag)
                add(arrayOf("title", title))
                // Each address is written with no relay hint.
                events.forEach { addUniqueValueIfNew(ATag.assemble(it, null)) }
            }
    }
}
