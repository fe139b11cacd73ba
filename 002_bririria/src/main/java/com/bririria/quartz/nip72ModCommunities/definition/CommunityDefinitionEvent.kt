/*
 * Types kind-34550 events as addressable events and adds one reader for the community's name.
 */
package com.bririria.quartz.nip72ModCommunities.definition

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/** A moderated community (NIP-72, kind 34550), named by its `name` tag and addressed by its `d` tag. */
@Immutable
class CommunityDefinitionEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Takes the value of the first `name` tag long enough to have one, blank or not; null when
     * there is none.
     */
    fun name(): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "name" } }

    companion object {
        const val KIND = 34550
    }
}
