/*
 * Sweeps a Concord channel's history in one pass over the community's relays. It filters wrap
 * events by the plane addresses derived from every key the session holds for the channel. Each
 * relay's events go to the session together with the relay they came from.
 */
package com.bririria.amethyst.commons.chats.publicChannels.concord.datasource

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.sweepConcordRelay
import com.bririria.quartz.concord.cord03Channels.ConcordChannelKeyring
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * The history of one Concord channel: [advanceAll] reads, from each of the community's relays,
 * every wrap of the channel's planes (all its keys, old ones too) and hands them to the session.
 */
class ConcordChannelHistorySubAssembler(
    private val account: Account,
    private val communityId: String,
    private val channelId: String,
) {
    /** True once every relay has been read to its end. */
    @Volatile
    var exhausted: Boolean = false
        private set

    suspend fun advanceAll() {
        // Without a session for the community nothing is read, and exhausted keeps its old value.
        val session = account.concordSessions.sessionFor(communityId) ?: return
        val authors = session.keysOf(channelId).map { ConcordChannelKeyring.planeAddress(it) }
        val filter = Filter(kinds = listOf(ConcordChannelKeyring.WRAP_KIND), authors = authors)
        var all = true
        for (relay in session.relays()) {
            val events = sweepConcordRelay(account.concord, relay, filter)
            // A relay whose sweep returned null leaves exhausted false, so a later call sweeps
            // again.
            if (events == null) all = false
            events?.forEach { session.consume(it, relay) }
        }
        exhausted = all
    }
}
