/*
 * Gives note and user lookups the two things they need from an account: where to ask, and which
 * LocalCache receives the answers.
 */
package com.bririria.amethyst.commons.relayClient.user

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** An account that notes and users are looked up for: which relays to ask, and the cache the answers go into. */
interface UserFinderAccount {
    val cache: LocalCache

    /** The relays to ask for events and profiles the cache lacks. */
    fun finderRelays(): Set<NormalizedRelayUrl>
}
