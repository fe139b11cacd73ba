/*
 * Wraps a source flow so that each of its values yields the current session for one community,
 * handing every emission to SessionLookupCollector.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionLookupFlow<T>(
    private val source: Flow<T>,
    private val account: Account,
    private val communityId: String,
) : Flow<ConcordCommunitySession?> {
    override suspend fun collect(collector: FlowCollector<ConcordCommunitySession?>) {
        // Lookups run only while this flow is being collected, with a new SessionLookupCollector
        // for each collect call.
        source.collect(SessionLookupCollector(collector, account, communityId))
    }
}
