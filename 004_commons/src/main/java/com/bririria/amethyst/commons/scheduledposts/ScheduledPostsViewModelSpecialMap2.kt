/*
 * A cold flow of total post counts. Each collect subscribes to the day-group source through a
 * counting collector.
 */
package com.bririria.amethyst.commons.scheduledposts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScheduledPostsViewModelSpecialMap2(
    private val source: Flow<List<ScheduledPostDayGroup>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            ScheduledPostsViewModelSpecialMap2Collector(collector)
        )
    }
}
