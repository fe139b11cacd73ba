/*
 * Holds one NIP-29 group's relay-published state for the shared Channel model. consume is the
 * single entry point: it sends each relay event by kind to the metadata, admin or member slot. It
 * drops the event when it is older than what is held, and calls updateChannelInfo after any
 * accepted change. Display name, picture, route, member counts and naddr are all derived from
 * those three slots on each call.
 */
package com.bririria.amethyst.commons.model.nip29RelayGroups

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent

/** An admin of a relay group, with the roles its relay lists (kind 39001). */
data class RelayGroupAdmin(
    val pubKey: HexKey,
    val roles: List<String>,
)

/**
 * A NIP-29 group on its relay: the relay-signed metadata [event] (kind 39000), [admins] (39001)
 * and members (39002) as the relay last sent them, and the chat messages gathered into it.
 */
@Stable
class RelayGroupChannel(
    val groupId: GroupId,
) : Channel() {
    /**
     * Volatile so readers on other threads see the latest value; each value is replaced whole,
     * never changed in place.
     */
    @Volatile
    var event: GroupMetadataEvent? = null
        private set

    @Volatile
    var admins: List<RelayGroupAdmin> = emptyList()
        private set

    @Volatile
    var members: Set<HexKey> = emptySet()
        private set

    /**
     * Times of the lists held; 0 means none yet, so the first list of any age is taken.
     */
    private var adminsAt = 0L
    private var membersAt = 0L

    /** Takes the relay's metadata, admin or member list, when newer than the one held. */
    fun consume(relayEvent: Event) {
        when (relayEvent.kind) {
            GroupMetadataEvent.KIND -> {
                // A newer or equally old event replaces the held one; only a strictly older one is
                // ignored.
                if (relayEvent !is GroupMetadataEvent || (event?.createdAt ?: 0) > relayEvent.createdAt) return
                event = relayEvent
            }
            GroupMetadataEvent.ADMINS_KIND -> {
                if (adminsAt > relayEvent.createdAt) return
                adminsAt = relayEvent.createdAt
                // The tag ["p", "abc", "admin", "moderator"] becomes admin abc with roles [admin,
                // moderator]; p tags without a key are skipped.
                admins = relayEvent.tags.filter { it.size > 1 && it[0] == "p" }.map { RelayGroupAdmin(it[1], it.drop(2)) }
            }
            GroupMetadataEvent.MEMBERS_KIND -> {
                if (membersAt > relayEvent.createdAt) return
                membersAt = relayEvent.createdAt
                // Keeps insertion order; a key listed twice counts once.
                members = relayEvent.tags.filter { it.size > 1 && it[0] == "p" }.mapTo(LinkedHashSet()) { it[1] }
            }
            else -> return
        }
        // Reached only after an event was accepted; unknown kinds and stale events return before
        // this.
        updateChannelInfo()
    }

    /**
     * Falls back to the raw group id until metadata with a name arrives.
     */
    override fun toBestDisplayName(): String = event?.name() ?: groupId.id

    override fun profilePicture(): String? = event?.picture()

    /**
     * Group id and relay URL string, matching the fields of Route.RelayGroup.
     */
    override fun route(): Route = Route.RelayGroup(groupId.id, groupId.relayUrl.url)

    /**
     * Without metadata, the group is treated as open.
     */
    fun isClosed(): Boolean = event?.isClosed() ?: false

    /** Members and admins together, as far as the relay listed them. */
    fun memberCount(): Int = (members + admins.map { it.pubKey }).size

    /** The [follows] that are members or admins of the group. */
    fun participatingFollows(follows: Collection<HexKey>): List<HexKey> = follows.filter { it in members || admins.any { a -> a.pubKey == it } }

    /** The `naddr` of the group's metadata, with its relay; null until the relay sent it. */
    fun toNAddr(): String? = event?.let { NAddress.create(GroupMetadataEvent.KIND, it.pubKey, groupId.id, listOf(groupId.relayUrl)) }
}
