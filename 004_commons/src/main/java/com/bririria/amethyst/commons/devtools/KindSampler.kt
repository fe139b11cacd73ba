/*
 * Runs one sampling pass per sample call. Every relay gets the same filter. Each arriving event
 * marks its relay as having events and goes to a fresh KindVariantCollector. The state is
 * republished only when the collector accepts the event. When the fetch ends, a final DONE
 * snapshot adds the count of relays that answered. The state flow is the only shared output, and
 * each call replaces it from scratch: it first shows SAMPLING with zero counts.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllWithHooks
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Samples [relays] for one kind: asks each for its newest events of the kind and sorts them into
 * variants by client and by shape ([KindVariantCollector]), reporting as events arrive.
 */
class KindSampler(
    private val client: INostrClient,
    private val relays: Set<NormalizedRelayUrl>,
) {
    private val _state = MutableStateFlow(KindSamplerState())
    val state: StateFlow<KindSamplerState> = _state

    suspend fun sample(kind: Int) {
        val collector = KindVariantCollector()
        // A set, so a relay that sends many events is counted once.
        val withEvents = HashSet<NormalizedRelayUrl>()
        _state.value = KindSamplerState(kind = kind, phase = KindSamplerPhase.SAMPLING, relaysTotal = relays.size)
        val filter = Filter(kinds = listOf(kind), limit = SAMPLE_LIMIT)
        val outcome =
            client.fetchAllWithHooks(relays.associateWith { listOf(filter) }, IDLE_MS) { relay, event ->
                withEvents += relay
                // Only an event the collector accepts triggers a new snapshot. The answered count
                // is passed as 0 here, so snapshot falls back to the number of relays that have
                // sent events.
                if (collector.add(event)) _state.value = snapshot(kind, KindSamplerPhase.SAMPLING, collector, withEvents, 0)
                true
            }
        // A relay answered when it sent events or ended its stored events; offline and silent ones did not.
        val answered = withEvents + (outcome.doneReasons.keys - outcome.dead)
        // The final answered count joins relays that sent events with relays that finished but are
        // not marked dead. For example, two relays with events plus one that ended with none gives
        // 3.
        _state.value = snapshot(kind, KindSamplerPhase.DONE, collector, withEvents, answered.size)
    }

    /**
     * Builds a full state from the collector. relaysAnswered is the larger of the given count and
     * the relays with events, so during sampling it shows, for example, 3 once three relays have
     * sent events.
     */
    private fun snapshot(
        kind: Int,
        phase: KindSamplerPhase,
        collector: KindVariantCollector,
        withEvents: Set<NormalizedRelayUrl>,
        answered: Int,
    ) = KindSamplerState(
        kind = kind,
        phase = phase,
        relaysTotal = relays.size,
        relaysAnswered = maxOf(answered, withEvents.size),
        relaysWithEvents = withEvents.size,
        events = collector.total,
        byClient = collector.variants(KindVariantGrouping.CLIENT),
        byShape = collector.variants(KindVariantGrouping.SHAPE),
    )

    companion object {
        /** How many events of the kind each relay is asked for. */
        const val SAMPLE_LIMIT = 500

        /** How long, in ms, a relay may stay silent before it counts as done. */
        const val IDLE_MS = 6_000L
    }
}
