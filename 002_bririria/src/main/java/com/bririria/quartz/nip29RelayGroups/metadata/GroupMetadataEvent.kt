/*
 * Reads a relay group's metadata from a kind 39000 addressable event. The group id comes from its
 * d tag, text fields from the first tag of each name, and flags from the mere presence of a tag
 * name.
 */
package com.bririria.quartz.nip29RelayGroups.metadata

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A relay group's metadata (NIP-29, kind 39000), signed by the relay's key: `d` is the group id,
 * `name`, `picture`, `about`, and the flags `private`, `restricted`, `hidden` and `closed`. A
 * Buzz DM channel carries the flag `dm` and its two participants as `p` tags (a tag name chosen
 * here: no document gives one).
 */
@Immutable
class GroupMetadataEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun groupId(): String = dTag()

    /**
     * A blank value counts as missing, so ["name", " "] gives null rather than a blank name.
     */
    private fun value(name: String): String? = tags.firstOrNull { it.size > 1 && it[0] == name }?.get(1)?.ifBlank { null }

    /**
     * Only the tag name matters: a one-element tag such as ["closed"] sets the flag, and any
     * values after it are ignored.
     */
    private fun flag(name: String): Boolean = tags.any { it.isNotEmpty() && it[0] == name }

    fun name(): String? = value("name")

    fun picture(): String? = value("picture")

    fun about(): String? = value("about")

    fun isClosed(): Boolean = flag("closed")

    fun isPrivate(): Boolean = flag("private")

    /**
     * Matches the one-element ["dm"] tag that RelayGroupRequests.createDm writes.
     */
    fun isBuzzDmChannel(): Boolean = flag(DM_FLAG)

    companion object {
        const val KIND = 39000
        const val ADMINS_KIND = 39001
        const val MEMBERS_KIND = 39002
        const val DM_FLAG = "dm"
    }
}
