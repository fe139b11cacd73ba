/*
 * Loads a relay's group channels inside produceState, computing them on the default dispatcher and
 * publishing the list as state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.runtime.ProduceStateScope

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<RelayGroupChannel>>.loadRelayGroupChannels(
    relay: NormalizedRelayUrl,
) {
    // Off the main thread.
    val channels = withContext(Dispatchers.Default) { channelsFor(relay) }
    // Runs after withContext returns, so the state is set back on the caller's context.
    value = channels
}
