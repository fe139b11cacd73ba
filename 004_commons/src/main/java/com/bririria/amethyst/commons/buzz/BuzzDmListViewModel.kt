package com.bririria.amethyst.commons.buzz

import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.quartz.buzz.workspace.buzzParticipants
import com.bririria.quartz.buzz.workspace.isBuzzDm
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId

/** The Buzz DMs of [me] on [relay]: the joined groups whose metadata flags them `dm`. */
class BuzzDmListViewModel(
    private val me: HexKey,
    private val relay: NormalizedRelayUrl,
) : ViewModel() {
    /** A DM: its channel, the other participant (null when only [me] is in it) and the newest message. */
    @Immutable
    data class DmRow(
        val channel: RelayGroupChannel,
        val other: HexKey?,
        val lastMessage: Note?,
    )

    /** The DMs on this relay that [me] joined or was added to, the most recent first. */
    fun rows(joined: Set<GroupId>): List<DmRow> =
        (
            joined.filter { it.relayUrl == relay }.map { LocalCache.getOrCreateRelayGroupChannel(it) } +
                LocalCache.relayGroupChannels.filter { id, channel -> id.relayUrl == relay && channel.event?.buzzParticipants()?.contains(me) == true }
        ).distinct()
            .filter { channel -> channel.event?.let(::isBuzzDm) == true }
            .map { channel ->
                DmRow(
                    channel = channel,
                    other = channel.event?.buzzParticipants()?.firstOrNull { it != me },
                    lastMessage = channel.notes.values.maxByOrNull { it.createdAt() ?: 0 },
                )
            }.sortedByDescending { it.lastMessage?.createdAt() ?: it.channel.event?.createdAt ?: 0 }
}
