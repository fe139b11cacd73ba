/*
 * An addressable list of followed feeds, each named by its author key in a `p` tag, under a title.
 */
package com.bririria.quartz.drss.feedList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.drss.provenance.title
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils

/** A kind `30100` DRSS **feed list**: a `title` and one `p` tag per followed feed (its author key). */
@Immutable
class DrssFeedListEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title() = tags.title()

    /**
     * Parsed keys in first-seen order, with repeats dropped. This holds even though build does not
     * dedupe feeds.
     */
    fun feedKeys(): List<String> = tags.mapNotNull { PTag.parseKey(it) }.distinct()

    companion object {
        const val KIND = 30100

        // Writes the d tag, one title, then one `p` tag per feed in the given order.
        fun build(
            dTag: String,
            title: String,
            feeds: List<PTag>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssFeedListEvent> =
            eventTemplate(KIND, "", createdAt) {
                dTag(dTag)
                addUnique(TitleTag.assemble(title))
                addAll(feeds.map { it.toTagArray() })
            }
    }
}
