package com.bririria.amethyst.commons.model.buzz

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the invites of each map as a list in descending order.
class ChannelInvitesStateSpecialMap2(
    private val source: Flow<Map<String, BuzzChannelInvite>>,
) : Flow<List<BuzzChannelInvite>> {
    /**
     * Map keys are dropped, and the sort is stable, so invites the comparator ties keep the map's
     * iteration order.
     */
    override suspend fun collect(collector: FlowCollector<List<BuzzChannelInvite>>) {
        source.collect { invites ->
            collector.emit(invites.values.sortedWith(ChannelInvitesStateFlowComparator()))
        }
    }
}
