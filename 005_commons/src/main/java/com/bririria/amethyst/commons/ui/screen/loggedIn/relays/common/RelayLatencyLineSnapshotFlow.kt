/*
 * Projects each upstream map of latency snapshots onto the relay given at construction, so one
 * line observes only its own snapshot.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relays.common

import com.bririria.amethyst.commons.relays.health.RelayLatencySnapshot
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.coroutines.flow.FlowCollector

class RelayLatencyLineSnapshotFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<ImmutableMap<NormalizedRelayUrl, RelayLatencySnapshot>>,
    private val relay: NormalizedRelayUrl,
) : kotlinx.coroutines.flow.Flow<RelayLatencySnapshot?> {
    override suspend fun collect(collector: FlowCollector<RelayLatencySnapshot?>) {
        // Each collector starts its own upstream collection, and a missing key emits null rather
        // than being skipped.
        upstream.collect { map ->
            collector.emit(map[relay])
        }
    }
}
