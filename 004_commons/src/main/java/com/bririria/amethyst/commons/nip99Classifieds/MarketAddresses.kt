/*
 * Matches listings to product collections by comparing normalized coordinates on both sides.
 */
package com.bririria.amethyst.commons.nip99Classifieds

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.quartz.nip99Classifieds.collection.ProductCollectionEvent

/** The address with its key in lower case and its `d` tag trimmed, so that two spellings of one coordinate compare equal. */
fun Address.normalized(): Address = Address(kind, pubKeyHex.lowercase(), dTag.trim())

/** Whether [collection] lists [listing] among its products. */
fun acknowledges(
    collection: ProductCollectionEvent,
    listing: ClassifiedsEvent,
): Boolean {
    // Both sides go through normalized, so differences in key case or stray spaces in the d tag do
    // not break the match. The kind must still be equal.
    val own = listing.address().normalized()
    return collection.listings().any { it.normalized() == own }
}
