/*
 * A feed filter over a fixed author set that also carries the proxy relays to read through.
 */
package com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author

import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** Notes by [authors], all read through the user's [proxyRelays]. */
class AuthorsByProxyTopNavFilter(
    val authors: Set<HexKey>,
    val proxyRelays: Set<NormalizedRelayUrl>,
) : IFeedTopNavFilter {
    /**
     * Membership test only; proxyRelays is carried with the filter and not consulted here.
     */
    override fun matchAuthor(pubkey: HexKey): Boolean = pubkey in authors
}
