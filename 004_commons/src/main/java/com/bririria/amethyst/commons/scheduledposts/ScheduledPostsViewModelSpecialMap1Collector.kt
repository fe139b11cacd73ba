/*
 * Turns each emitted list of scheduled posts into day groups for the view model's account and
 * active statuses, then forwards them to the downstream collector.
 */
package com.bririria.amethyst.commons.scheduledposts

import com.bririria.amethyst.commons.search.calendar.LocalClock
import com.bririria.amethyst.commons.search.calendar.SearchDate
import kotlinx.coroutines.flow.FlowCollector

class ScheduledPostsViewModelSpecialMap1Collector<T>(
    private val collector: FlowCollector<List<ScheduledPostDayGroup>>,
    private val viewModel: ScheduledPostsViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked, so a value that is not a List fails here.
        val all = value as List<ScheduledPost>
        // One counter per emission, so every post in this list is bucketed by the same counter.
        val dayCounter = LocalClock.epochDayCounter()
        // Sorting before groupBy keeps posts within each day in publish-time order, because
        // groupBy preserves encounter order.
        val filtered =
            all
                .filter { it.accountPubkey == viewModel.accountPubkey && it.status in viewModel.activeStatuses }
                .sortedBy { it.publishAtSec }
        // Bucket the account's active posts by the local calendar day they are due.
        val groups =
            filtered
                .groupBy { SearchDate.civilFromDays(dayCounter.epochDay(it.publishAtSec)) }
                .map { (day, posts) -> ScheduledPostDayGroup(day, posts) }
                .sortedBy { it.date.epochDay }
        // An empty filtered list still emits an empty group list.
        collector.emit(groups)
    }
}
