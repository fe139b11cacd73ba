package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.ProduceStateScope

import com.bririria.amethyst.commons.actions.ConcordChannelPins
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive

/**
 * Shared body for the Concord channel-pinned-notes subscription. Merges
 * four signal sources into one conflated [merge] and re-resolves the
 * channel pins on each signal:
 *
 *  1. `session.pinHeads`
 *  2. `session.state`
 *  3. `session.controlDrained`
 *  4. `cache.live.newEventBundles`
 */
internal suspend fun ProduceStateScope<ConcordChannelPins?>.collectChannelPins(
    session: ConcordCommunitySession?,
    account: Account,
    communityId: String,
    channelId: String,
) {
    // Without a session the state is cleared to null and nothing is subscribed, so pins stay null
    // for this call.
    if (session == null) {
        value = null
        return
    }
    // Observe new events too, so the pins are re-resolved when they arrive.
    val newEventBundles = account.cache.live.newEventBundles
    val deletionEvidence = newEventBundles.filter { isActive }
    // Conflating keeps at most one pending signal during a slow resolve, collapsing bursts from
    // the four sources into one re-resolve.
    merge(
        session.pinHeads.map { Unit },
        session.state.map { Unit },
        session.controlDrained.map { Unit },
        deletionEvidence.map { Unit },
    ).conflate().collectLatest {
        // collectLatest cancels an unfinished resolve when a newer signal arrives, so value
        // reflects the latest signal.
        value = resolveChannelPins(account, communityId, channelId, session)
    }
}
