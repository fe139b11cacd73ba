/*
 * Builds and reads NIP-09 deletion requests. build turns each event into an `e` tag, an `a` tag
 * when the event is addressable, and a `k` tag, with the reason as content. The readers pull ids,
 * addresses and kinds back out of those tags.
 */
package com.bririria.quartz.nip09Deletions

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.AddressableEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.utils.TimeUtils

/**
 * A kind `5` deletion request (NIP-09): asks relays and clients to drop the author's events named
 * by `e` (ids) and `a` (addresses) tags; `k` tags list their kinds.
 */
@Immutable
class DeletionRequestEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Any `e` tag with a value counts; nothing checks that the value is an id.
     */
    fun deleteEventIds(): List<HexKey> = tags.filter { it.size >= 2 && it[0] == "e" }.map { it[1] }

    /**
     * Only `a` tags that ATag.parse accepts are returned; malformed ones are skipped.
     */
    fun deleteAddresses() = tags.mapNotNull(ATag::parse).map { it.address }

    /** True if this request deletes any event of [ids]. */
    fun deletesAnyEventIn(ids: Collection<HexKey>): Boolean = tags.any { it.size >= 2 && it[0] == "e" && it[1] in ids }

    /** True if this request deletes an addressable event of [kind]. */
    fun deleteAddressesWithKind(kind: Int): Boolean = deleteAddresses().any { it.kind == kind }

    companion object {
        const val KIND = 5

        /** A request deleting [events]: each by id, addressable ones also by address. */
        fun build(
            events: List<Event>,
            reason: String = "",
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DeletionRequestEvent> =
            eventTemplate(KIND, reason, createdAt) {
                deleteEvents(events)
            }

        /**
         * All tags go through addUniqueValueIfNew, in event order.
         */
        private fun TagArrayBuilder<DeletionRequestEvent>.deleteEvents(events: List<Event>) {
            events.forEach { event ->
                addUniqueValueIfNew(arrayOf("e", event.id))
                // A kind 30017 stall yields [e, id], then [a, 30017:pubkey:d] with no relay, then
                // [k, 30017].
                if (event is AddressableEvent) addUniqueValueIfNew(ATag.assemble(event.address(), null))
                addUniqueValueIfNew(arrayOf("k", event.kind.toString()))
            }
        }
    }
}
