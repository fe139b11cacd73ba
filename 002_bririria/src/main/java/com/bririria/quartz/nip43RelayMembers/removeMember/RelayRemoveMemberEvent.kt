/*
 * Reads the members that a relay reports as removed in a kind 8001 event, filtered the same way as
 * the kind 8000 add notice.
 */
package com.bririria.quartz.nip43RelayMembers.removeMember

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.isValid

/** A relay's notice that it removed members (NIP-43, kind 8001): one `p` tag per member. */
@Immutable
class RelayRemoveMemberEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Only p tags whose value isValid accepts count, and repeats collapse to their first
     * occurrence.
     */
    fun memberPubKeys(): List<HexKey> = tags.filter { it.size > 1 && it[0] == "p" && isValid(it[1]) }.map { it[1] }.distinct()

    companion object {
        const val KIND = 8001
    }
}
