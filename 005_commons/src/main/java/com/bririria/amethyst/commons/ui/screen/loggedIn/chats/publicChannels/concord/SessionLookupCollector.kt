/*
 * Turns each upstream value into a fresh session lookup for one community, passing the possibly
 * null result to the wrapped downstream collector.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession

import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream [Number] emission to the current session for [communityId]. */
internal class SessionLookupCollector<T>(
    private val downstream: FlowCollector<ConcordCommunitySession?>,
    private val account: Account,
    private val communityId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as Number).toInt()
        // The session is looked up at emit time, so each value sees whatever session is current
        // then.
        downstream.emit(account.concordSessions.sessionFor(communityId))
    }
}
