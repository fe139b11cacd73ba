package com.bririria.amethyst.commons.model.buzz

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted invite list to the channel classifications it implies.
class ChannelInvitesStateSpecialMap1(
    private val source: Flow<List<BuzzChannelInvite>>,
) : Flow<Map<String, ChannelClassification>> {
    /**
     * Each collector re-collects the source, and every list is classified from scratch with
     * nothing carried over.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, ChannelClassification>>) {
        source.collect { invites ->
            collector.emit(buzzChannelTypes(invites))
        }
    }
}
