package com.bririria.amethyst.commons.model.buzz

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.buzz.notifications.MemberAddedNotificationEvent
import com.bririria.quartz.buzz.notifications.MemberRemovedNotificationEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent

/** Filter for membership notices that tag [me]. */
fun membershipNoticeFilter(me: String): Filter =
    Filter(
        kinds = membershipNotificationKinds,
        tags = mapOf("p" to listOf(me)),
    )

/**
 * The relay a membership notice was served from: prefer a relay we've seen it on
 * that is a member workspace, else the first relay seen. `null` if the note has no relay
 * recorded yet.
 */
private fun Note.membershipRelay(
    workspaces: Set<NormalizedRelayUrl>,
): NormalizedRelayUrl? =
    relays.firstOrNull { it in workspaces } ?: relays.firstOrNull()

fun Note.toMembershipNotice(
    workspaces: Set<NormalizedRelayUrl>,
): MembershipNotice? {
    // A notice with no recorded relay is dropped, even if its channel is known.
    val relay = membershipRelay(workspaces) ?: return null
    return when (val e = event) {
        is MemberAddedNotificationEvent -> {
            // A notice without a channel yields null, so the list variant skips it.
            val channel = e.channel() ?: return null
            MembershipNotice(e.id, channel, relay, e.actor(), e.createdAt, removed = false)
        }
        is MemberRemovedNotificationEvent -> {
            val channel = e.channel() ?: return null
            MembershipNotice(e.id, channel, relay, e.actor(), e.createdAt, removed = true)
        }
        else -> null
    }
}

/**
 * Order follows the input list, minus notes that convert to null.
 */
fun List<Note>.toMembershipNotices(
    workspaces: Set<NormalizedRelayUrl>,
): List<MembershipNotice> = mapNotNull { it.toMembershipNotice(workspaces) }

/**
 * Only added and removed notices match; the target is compared ignoring case.
 */
private fun Note.isMembershipNoticeFor(
    me: String,
): Boolean =
    when (val e = event) {
        is MemberAddedNotificationEvent -> e.target().equals(me, ignoreCase = true)
        is MemberRemovedNotificationEvent -> e.target().equals(me, ignoreCase = true)
        else -> false
    }

/**
 * Membership notices from the local cache whose target is [me], carrying the relay
 * each was served from. Reads on-device only.
 */
fun LocalCache.membershipNotices(
    me: String,
    workspaces: Set<NormalizedRelayUrl>,
): List<MembershipNotice> = notes.filterIntoSet { _, note -> note.isMembershipNoticeFor(me) }.toList().toMembershipNotices(workspaces)

/**
 * Classify every channel from one pass over the given NIP-29 group metadata notes.
 * Channels without metadata among the notes are absent from the result.
 */
fun buzzChannelTypes(metadataNotes: List<Note>): Map<String, ChannelClassification> {
    // Sized to the note count, which bounds the number of distinct channels.
    val types = HashMap<String, ChannelClassification>(metadataNotes.size)
    for (note in metadataNotes) {
        val event = note.event as? GroupMetadataEvent ?: continue
        // When several notes carry the same group id, the later note in the list overwrites the
        // earlier classification.
        types[event.groupId()] = if (event.isBuzzDmChannel()) ChannelClassification.DM else ChannelClassification.NAMED
    }
    return types
}

/**
 * Classify one channel from its cached group metadata; without it, falls back to
 * [knownTypes] and then to [ChannelClassification.UNKNOWN].
 */
fun classifyBuzzChannel(
    cache: LocalCache,
    channelId: String,
    relay: NormalizedRelayUrl,
    knownTypes: Map<String, ChannelClassification> = emptyMap(),
): ChannelClassification {
    // Metadata is looked up by channel id and relay together, so metadata cached for the same id
    // on another relay is ignored; [knownTypes] is keyed by id alone.
    val channel = cache.getRelayGroupChannelIfExists(GroupId(channelId, relay))
    val meta = channel?.event
    return when {
        meta != null -> if (meta.isBuzzDmChannel()) ChannelClassification.DM else ChannelClassification.NAMED
        else -> knownTypes[channelId] ?: ChannelClassification.UNKNOWN
    }
}
