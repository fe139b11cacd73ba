/*
 * Reads a relay's kind 13534 member list from its member tags; p tags are not read. Values that
 * isValid rejects are skipped, and repeats are kept once in first-seen order, so an event with no
 * member tags gives an empty list.
 */
package com.bririria.quartz.nip43RelayMembers.list

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.isValid

/** The members of a relay (NIP-43, kind 13534), published by the relay: one `member` tag per member. */
@Immutable
class RelayMembershipListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The member keys, each once. */
    fun members(): List<HexKey> = tags.filter { it.size > 1 && it[0] == "member" && isValid(it[1]) }.map { it[1] }.distinct()

    companion object {
        const val KIND = 13534
    }
}
