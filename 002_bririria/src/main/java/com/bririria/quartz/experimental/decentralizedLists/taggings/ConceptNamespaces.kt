/*
 * Files an item under several concepts. The first concept is the item's namespace, and every
 * concept gets a z tag.
 */
package com.bririria.quartz.experimental.decentralizedLists.taggings

import com.bririria.quartz.experimental.decentralizedLists.item.AddressableListItemEvent
import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** The namespace an item of several concepts is filed under: the first concept. */
fun firstNamespace(concepts: Collection<String>): String = concepts.first()

/** Every concept as a namespace (`z`) tag, each once. */
fun TagArrayBuilder<AddressableListItemEvent>.conceptNamespaces(concepts: Collection<String>): TagArrayBuilder<AddressableListItemEvent> {
    // Adds the concepts in the given order. On an empty collection nothing is added, while
    // firstNamespace throws.
    concepts.forEach { addUniqueValueIfNew(arrayOf("z", it)) }
    return this
}
