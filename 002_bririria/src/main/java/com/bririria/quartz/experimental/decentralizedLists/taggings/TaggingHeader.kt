/*
 * Builds addressable list-item event templates that record a tag element as a tagging for one or
 * more concepts. The single-concept build wraps its concept in a list and hands off to the
 * collection build. That build takes the namespace from the first concept and the d-tag from the
 * tag element's d-tag, then adds all concept namespaces, both names, the description when
 * non-null, and the element's address.
 */
package com.bririria.quartz.experimental.decentralizedLists.taggings

import com.bririria.quartz.experimental.decentralizedLists.header.names
import com.bririria.quartz.experimental.decentralizedLists.item.AddressableListItemEvent
import com.bririria.quartz.experimental.decentralizedLists.item.itemAddress
import com.bririria.quartz.experimental.decentralizedLists.description
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.utils.TimeUtils

object TaggingHeader {
    /**
     * A slug of "books" gives "tagging:books-tagging"; templates built for the same tag element
     * get the same d-tag.
     */
    fun dTag(tagSlug: String): String = "tagging:$tagSlug-tagging"

    fun build(
        taggingWithSpecificTagConcepts: Collection<String>,
        tagElement: Address,
        singularName: String,
        pluralName: String,
        description: String? = null,
        createdAt: Long = TimeUtils.now(),
    ): EventTemplate<AddressableListItemEvent> =
        AddressableListItemEvent.build(
            firstNamespace(taggingWithSpecificTagConcepts),
            dTag(tagElement.dTag),
            createdAt,
        ) {
            conceptNamespaces(taggingWithSpecificTagConcepts)
            names(singularName, pluralName)
            description?.let { description(it) }
            itemAddress(tagElement)
        }

    fun build(
        taggingWithSpecificTagConcept: String,
        tagElement: Address,
        singularName: String,
        pluralName: String,
        description: String? = null,
        createdAt: Long = TimeUtils.now(),
    ): EventTemplate<AddressableListItemEvent> =
        build(
            listOf(taggingWithSpecificTagConcept),
            tagElement,
            singularName,
            pluralName,
            description,
            createdAt,
        )
}
