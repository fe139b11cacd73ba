/*
 * Sums the post counts across all day groups in each emitted list. An empty list emits 0.
 */
package com.bririria.amethyst.commons.scheduledposts

import kotlinx.coroutines.flow.FlowCollector

class ScheduledPostsViewModelSpecialMap2Collector<T>(
    private val collector: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as List<ScheduledPostDayGroup>).sumOf { it.posts.size })
    }
}
