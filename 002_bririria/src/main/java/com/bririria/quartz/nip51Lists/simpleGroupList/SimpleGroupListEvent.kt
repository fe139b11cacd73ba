/*
 * Reads and builds the user's kind-10009 group list, where each group is an id on a relay.
 * groups() parses the `group` tags that build writes back into GroupId values.
 */
package com.bririria.quartz.nip51Lists.simpleGroupList

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.utils.TimeUtils

/** The user's relay groups (NIP-51, kind 10009): `group` [id, relay, name?], and `r` [relay] per relay in use. */
@Immutable
class SimpleGroupListEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun groups(): List<GroupId> =
        tags.mapNotNull { tag ->
            if (tag.size < 3 || tag[0] != "group") return@mapNotNull null
            // Tags whose relay URL can't be normalized are dropped, and a name in a fourth slot is
            // ignored.
            RelayUrlNormalizer.normalizeOrNull(tag[2])?.let { GroupId(tag[1], it) }
        }

    companion object {
        const val KIND = 10009

        /**
         * The d part of the address is empty.
         */
        fun createAddress(pubKey: HexKey): Address = Address(KIND, pubKey, "")

        /** The list of [groups], one `group` tag each and one `r` tag per relay. */
        fun build(
            groups: List<GroupId>,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<SimpleGroupListEvent> =
            eventTemplate(KIND, "", createdAt) {
                // distinct uses GroupId equality, so a repeated group gets one tag, and no names
                // are written.
                groups.distinct().forEach { add(arrayOf("group", it.id, it.relayUrl.url)) }
                // Two groups on one relay give a single `r` tag for that relay.
                groups.map { it.relayUrl.url }.distinct().forEach { add(arrayOf("r", it)) }
            }
    }
}
