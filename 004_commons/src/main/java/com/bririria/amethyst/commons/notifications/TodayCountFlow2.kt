package com.bririria.amethyst.commons.notifications

import com.bririria.amethyst.commons.util.showCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Formats today's entry of each upstream count map.
 * Re-emits whenever the upstream map changes.
 */
private class TodayCountFlow2(
    private val flow: Flow<Map<String, Int>>,
    private val state: NotificationSummaryState,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // today() is looked up per map, not cached, so a new day applies only once upstream emits
        // again.
        flow.collect { counts ->
            collector.emit(showCount(counts[state.today()]))
        }
    }
}
