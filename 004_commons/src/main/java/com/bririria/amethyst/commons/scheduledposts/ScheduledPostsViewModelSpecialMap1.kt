/*
 * Wraps a flow of scheduled-post lists as a cold flow of day groups. Each collect subscribes to
 * the source through a collector that shares this view model.
 */
package com.bririria.amethyst.commons.scheduledposts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScheduledPostsViewModelSpecialMap1(
    private val source: Flow<List<ScheduledPost>>,
    private val viewModel: ScheduledPostsViewModel,
) : Flow<List<ScheduledPostDayGroup>> {
    override suspend fun collect(collector: FlowCollector<List<ScheduledPostDayGroup>>) {
        source.collect(
            ScheduledPostsViewModelSpecialMap1Collector(collector, viewModel)
        )
    }
}
