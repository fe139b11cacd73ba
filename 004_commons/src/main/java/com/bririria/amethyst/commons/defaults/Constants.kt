package com.bririria.amethyst.commons.defaults

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * The program's default relays. It reaches only the relays of its relay setting (`AMETHYST_RELAYS`,
 * set here at start), never an address of its own, so every default list names those.
 */
object Constants {
    /** The relays asked for an event that is not found elsewhere. */
    @Volatile
    var eventFinderRelays: Set<NormalizedRelayUrl> = emptySet()
}

/** The relays asked for users' relay lists and profiles. */
val defaultIndexerRelayList: Set<NormalizedRelayUrl> get() = Constants.eventFinderRelays

/** The relays asked for NIP-50 searches. */
val defaultSearchRelayList: Set<NormalizedRelayUrl> get() = Constants.eventFinderRelays
