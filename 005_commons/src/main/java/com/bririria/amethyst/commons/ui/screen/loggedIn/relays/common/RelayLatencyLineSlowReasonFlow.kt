/*
 * Narrows a stream of per-relay slow-reason maps to the value for one relay, emitting null
 * whenever the latest map has no entry for it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relays.common

import com.bririria.amethyst.commons.relays.health.SlowReason
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.coroutines.flow.FlowCollector

class RelayLatencyLineSlowReasonFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<ImmutableMap<NormalizedRelayUrl, SlowReason>>,
    private val relay: NormalizedRelayUrl,
) : kotlinx.coroutines.flow.Flow<SlowReason?> {
    override suspend fun collect(collector: FlowCollector<SlowReason?>) {
        upstream.collect { map ->
            collector.emit(map[relay])
        }
    }
}
