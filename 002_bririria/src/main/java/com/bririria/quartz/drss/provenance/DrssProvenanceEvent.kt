/*
 * An addressable record of where the user found a feed. It is keyed by the feed's pubkey so that
 * each feed has one current record. build writes the d tag, a label, the feed, the source fields
 * and an optional found-through address, then any extra tags. The readers parse them back through
 * tag helpers, and isProvenance checks that the d tag and feed key agree.
 */
package com.bririria.quartz.drss.provenance

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.utils.TimeUtils

/**
 * A kind `31985` **provenance record**: where the user found a feed. Its `d` tag is the feed's
 * pubkey, so each feed has one record; the feed is also a `p` tag, the article it was found
 * through an `a` tag, and [content] holds the user's note.
 */
@Immutable
class DrssProvenanceEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun feed() = tags.feed()

    fun feedKey() = tags.feedKey()

    fun source() = tags.source()

    fun sourceType() = tags.sourceType()

    fun foundThrough() = tags.foundThrough()

    /**
     * Blank content reads as no note, which matches build writing "" for a null note.
     */
    fun note(): String? = content.ifBlank { null }

    companion object {
        const val KIND = 31985

        /** A record names its feed in a `p` tag and is addressed by that feed's key. */
        fun isProvenance(tags: Array<Array<String>>): Boolean {
            // With no feed key the tags are not a provenance record.
            val feedKey = tags.feedKey() ?: return false
            // The d tag must equal the feed key, the same value build writes into both.
            return tags.dTag() == feedKey
        }

        fun build(
            feed: PTag,
            source: String,
            sourceType: String,
            note: String?,
            foundThrough: ATag?,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<DrssProvenanceEvent>.() -> Unit = {},
        ): EventTemplate<DrssProvenanceEvent> =
            eventTemplate(KIND, note ?: "", createdAt) {
                // Keying the record by the feed's pubkey makes a later record for the same feed
                // replace the earlier one.
                dTag(feed.pubKey)
                provenanceLabel()
                feed(feed)
                source(source)
                sourceType(sourceType)
                // The `a` tag is written only when an article is given.
                foundThrough?.let { foundThrough(it) }
                // Runs last, so the caller's extra tags come after the standard ones.
                initializer()
            }
    }
}
