/*
 * Wraps the replaceable kind-10100 event that records which list a user reads from and which list
 * new entries are filed under. Both readers, readList and writeList, go through one tag scan that
 * turns the second tag value into an ATag. The optional third value becomes the relay hint. The
 * build function writes exactly one read tag and one write tag, in the same shape the scan reads
 * back.
 */
package com.bririria.quartz.drss.readWriteLists

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.utils.TimeUtils

/**
 * The user's DRSS **read/write lists** preference (kind `10100`, replaceable; no document gives
 * it): `["read", "kind:pub:d", relay?]` names the folder the river reads, `["write", …]` the one
 * new lists are filed under.
 */
@Immutable
class DrssReadWriteListsEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun readList(): ATag? = list(READ)

    fun writeList(): ATag? = list(WRITE)

    /**
     * Returns the first tag with this name whose address parses. A tag whose address fails to
     * parse is skipped, so a later tag of the same name can still be used. A relay hint that does
     * not normalize gives a null relay; it does not drop the tag.
     */
    private fun list(name: String): ATag? =
        tags.firstNotNullOfOrNull { tag ->
            if (tag.size < 2 || tag[0] != name) return@firstNotNullOfOrNull null
            Address.parse(tag[1])?.let { ATag(it, tag.getOrNull(2)?.let(RelayUrlNormalizer::normalizeOrNull)) }
        }

    companion object {
        const val KIND = 10100
        private const val READ = "read"
        private const val WRITE = "write"

        /**
         * The address carries only the kind and the key, so each user has one such event.
         */
        fun createAddress(pubKey: HexKey): Address = Address(KIND, pubKey)

        fun build(
            read: ATag,
            write: ATag,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssReadWriteListsEvent> =
            eventTemplate(KIND, "", createdAt) {
                // The relay URL is appended only when the ATag has a relay, so the tag has two or
                // three entries, the shape list reads back.
                add(arrayOf(READ, read.toTag()) + listOfNotNull(read.relay?.url))
                add(arrayOf(WRITE, write.toTag()) + listOfNotNull(write.relay?.url))
            }
    }
}
