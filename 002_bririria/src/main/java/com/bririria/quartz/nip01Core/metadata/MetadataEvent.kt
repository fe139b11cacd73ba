/*
 * Wraps kind 0 around UserMetadata. build puts metadata.toJson() into an event template, and
 * contactMetaData reads the content back through UserMetadata.parse, so the profile round-trips
 * through those two methods.
 */
package com.bririria.quartz.nip01Core.metadata

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** A user's profile (kind 0, replaceable): its content is the [UserMetadata] JSON. */
@Immutable
class MetadataEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The profile this event carries, or null when its content is not a JSON object. */
    fun contactMetaData(): UserMetadata? = UserMetadata.parse(content)

    companion object {
        const val KIND = 0

        // createdAt is read when build is called unless the caller gives one. The template's
        // content is the compact JSON with absent fields left out.
        fun build(
            metadata: UserMetadata,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<MetadataEvent> = eventTemplate(KIND, metadata.toJson(), createdAt)
    }
}
