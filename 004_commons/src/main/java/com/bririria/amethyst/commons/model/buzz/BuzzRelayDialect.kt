/*
 * Keeps one process-wide, observable set of relays marked as Buzz relays. The set only grows, and
 * collectors of [flow] get a new set each time a relay is added.
 */
package com.bririria.amethyst.commons.model.buzz

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The relays seen speaking the Buzz dialect: relays that host NIP-29 groups, known by the group
 * metadata (kind 39000) they sign and serve. Other relays are plain ("vanilla").
 */
object BuzzRelayDialect {
    private val relays = MutableStateFlow<Set<NormalizedRelayUrl>>(emptySet())
    val flow: StateFlow<Set<NormalizedRelayUrl>> = relays

    fun markBuzz(relay: NormalizedRelayUrl) {
        // The membership check means marking a relay again builds no new set.
        if (relay !in relays.value) relays.value += relay
    }
}
