/*
 * A feed filter over a fixed author set that also carries a live StateFlow of relays to leave out.
 */
package com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author

import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.flow.StateFlow

/** Notes by [authors], each read from the author's own outbox relays, minus [blockedRelays]. */
class AuthorsByOutboxTopNavFilter(
    val authors: Set<HexKey>,
    val blockedRelays: StateFlow<Set<NormalizedRelayUrl>>,
) : IFeedTopNavFilter {
    /**
     * Matches by set membership only; blockedRelays plays no part in matching.
     */
    override fun matchAuthor(pubkey: HexKey): Boolean = pubkey in authors
}
