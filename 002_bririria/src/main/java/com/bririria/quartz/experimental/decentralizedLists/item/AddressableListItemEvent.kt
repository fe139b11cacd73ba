/*
 * Builds kind-39999 list items filed under a namespace. Each item is addressed by its d tag and
 * tied to its header through a z tag. Callers add any other tags through the initializer, which
 * runs after the fixed tags.
 */
package com.bririria.quartz.experimental.decentralizedLists.item

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * An addressable item of a decentralized list (kind 39999). Its `z` tag names the namespace: the
 * coordinate of the list header (kind 39998) the item belongs to.
 */
@Immutable
class AddressableListItemEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 39999

        /** An item of [namespace] addressed by [dTag], with the tags [initializer] adds. */
        fun build(
            namespace: String,
            dTag: String,
            createdAt: Long,
            initializer: TagArrayBuilder<AddressableListItemEvent>.() -> Unit = {},
        ): EventTemplate<AddressableListItemEvent> =
            eventTemplate(KIND, "", createdAt) {
                // The d tag makes each item addressable. Building again with the same d tag
                // addresses the same item.
                add(arrayOf("d", dTag))
                // This z tag is what links the item to its list header.
                add(arrayOf("z", namespace))
                // Runs last, so any tags it adds follow the d and z tags.
                initializer()
            }
    }
}
