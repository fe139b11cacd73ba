package com.bririria.amethyst.commons.notifications

import com.bririria.amethyst.commons.util.showCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Formats today's entry of each upstream count map.
 * Re-emits whenever the upstream map changes.
 */
private class TodayCountFlow3(
    private val flow: Flow<Map<String, Int>>,
    private val state: NotificationSummaryState,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // When today's key is absent from the map, showCount receives null; a day change waits for
        // the next upstream map.
        flow.collect { counts ->
            collector.emit(showCount(counts[state.today()]))
        }
    }
}
