/*
 * An addressable list of event references under a title. build writes the d tag, one title and the
 * items in the given order. addItem and removeItem derive the next version from an earlier event's
 * tags at a new createdAt. The readers parse the `e` tags back in tag order and skip those
 * ListItemTag rejects.
 */
package com.bririria.quartz.drss.eventList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.drss.eventList.tags.ListItemTag
import com.bririria.quartz.drss.provenance.title
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils

/** A kind `30102` DRSS **event list**: a `title` and one [ListItemTag] per listed event, oldest first. */
@Immutable
class DrssEventListEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title() = tags.title()

    /**
     * Keeps tag order and drops tags that ListItemTag.parse rejects, such as an id that is not 64
     * characters.
     */
    fun items(): List<ListItemTag> = tags.mapNotNull(ListItemTag::parse)

    /**
     * The ids in item order. Duplicates are kept if the tags repeat.
     */
    fun itemIds(): List<String> = items().map { it.eventId }

    companion object {
        const val KIND = 30102

        /**
         * Items are added as given, so build itself removes no duplicates.
         */
        fun build(
            dTag: String,
            title: String,
            items: List<ListItemTag>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssEventListEvent> =
            eventTemplate(KIND, "", createdAt) {
                dTag(dTag)
                // addUnique keeps a single title tag.
                addUnique(TitleTag.assemble(title))
                addAll(items.map { it.toTagArray() })
            }

        /**
         * Starts from the earlier event's tags and adds the item's tag through
         * addUniqueValueIfNew.
         */
        fun addItem(
            earlier: DrssEventListEvent,
            item: ListItemTag,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) { addUniqueValueIfNew(item.toTagArray()) }

        /**
         * Removes the `e` tags whose value is eventId.
         */
        fun removeItem(
            earlier: DrssEventListEvent,
            eventId: String,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) { remove(ListItemTag.TAG_NAME, eventId) }
    }
}
