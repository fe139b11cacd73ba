/*
 * An addressable folder whose `a` tags name its child lists, under a title. build writes the d
 * tag, one title and the children in the given order. addChild, removeChild and retitle each
 * derive the next version from an earlier event's tags at a new createdAt. The readers delegate to
 * the shared provenance tag helpers.
 */
package com.bririria.quartz.drss.listFolder

import androidx.compose.runtime.Immutable
import com.bririria.quartz.drss.provenance.childAddressIds
import com.bririria.quartz.drss.provenance.children
import com.bririria.quartz.drss.provenance.title
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils

/**
 * A kind `30101` DRSS **folder**: a `title` and `a` tags naming its children (feed lists 30100,
 * other folders, follow sets, curation sets, event lists…).
 */
@Immutable
class DrssListFolderEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun title() = tags.title()

    /**
     * Parsed by the shared tag helper, which also serves other DRSS events.
     */
    fun children() = tags.children()

    fun childAddressIds() = tags.childAddressIds()

    companion object {
        const val KIND = 30101

        // The children are written in the given order with no deduplication.
        fun build(
            dTag: String,
            title: String,
            children: List<ATag>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssListFolderEvent> =
            eventTemplate(KIND, "", createdAt) {
                dTag(dTag)
                addUnique(TitleTag.assemble(title))
                addAll(children.map { it.toATagArray() })
            }

        // Adds the child's `a` tag through addUniqueValueIfNew on top of the earlier tags.
        fun addChild(
            earlier: DrssListFolderEvent,
            child: ATag,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) { addUniqueValueIfNew(child.toATagArray()) }

        // Matches the `a` tags by the address's value string, the same form the child's tag holds.
        fun removeChild(
            earlier: DrssListFolderEvent,
            child: Address,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) { remove("a", child.toValue()) }

        // Drops every title tag before adding the new one, so a folder ends with exactly one
        // title.
        fun retitle(
            earlier: DrssListFolderEvent,
            title: String,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) {
            remove(TitleTag.TAG_NAME)
            add(TitleTag.assemble(title))
        }
    }
}
