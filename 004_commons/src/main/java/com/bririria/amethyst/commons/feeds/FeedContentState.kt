/*
 * Keeps one Loaded wrapper alive and pushes each reload into its inner flow. Collectors of
 * feedContent therefore see a new value only when the feed moves between Loading, Empty and
 * Loaded. Reloads come from the init coroutine, on every new or deleted event bundle, and from
 * explicit calls. lastFilter records the filter of the last reload, and
 * checkKeysInvalidateDataAndSendToTop compares against it.
 */
package com.bririria.amethyst.commons.feeds

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.relay.filters.Filter
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A feed of notes held in [cache]: the notes matching the filter [localFilter] gives now, newest
 * first. [feedContent] follows the cache as events arrive or are deleted. [localFilter] is read
 * again by [checkKeysInvalidateDataAndSendToTop], so a feed whose filter depends on the account's
 * settings (follow lists, hidden users) reloads when they change.
 */
@Stable
class FeedContentState(
    private val localFilter: () -> Filter,
    scope: CoroutineScope,
    private val cache: LocalCache = LocalCache,
) {
    private val content = MutableStateFlow<FeedState>(FeedState.Loading)
    val feedContent: StateFlow<FeedState> = content.asStateFlow()

    /**
     * A counter rather than a flag, so each request is a new value that the StateFlow emits.
     */
    private val scrollRequests = MutableStateFlow(0)

    /** Counts [sendToTop] calls: the list showing this feed scrolls to its top at each change. */
    val scrollToTop: StateFlow<Int> = scrollRequests.asStateFlow()

    private var lastFilter: Filter? = null

    /**
     * The synchronous invalidateData below moves the feed out of Loading before the constructor
     * returns. The collector reloads again when each stream first emits its empty set.
     */
    init {
        scope.launch {
            // Each stream reads the cache again once subscribed, so no event arriving before that is missed.
            merge(
                cache.live.newEventBundles.onSubscription { emit(emptySet()) },
                cache.live.deletedEventBundles.onSubscription { emit(emptySet()) },
            ).collect { invalidateData() }
        }
        invalidateData()
    }

    /** Asks the list showing this feed to scroll back to its first note. */
    fun sendToTop() {
        scrollRequests.update { it + 1 }
    }

    /** Reads the notes from the cache again. */
    @Synchronized
    fun invalidateData() {
        // Synchronized because the collector coroutine and outside callers can reload at the same
        // time. Without it, two reloads could interleave and set their results out of order.
        val filter = localFilter()
        lastFilter = filter
        val notes = cache.notesMatching(filter).toImmutableList()
        val current = content.value
        when {
            // No matches drops to Empty even from Loaded, so a later non-empty reload creates a
            // fresh Loaded wrapper.
            notes.isEmpty() -> content.value = FeedState.Empty
            // The cast holds because every Loaded this class makes wraps a MutableStateFlow.
            current is FeedState.Loaded -> (current.feed as MutableStateFlow<LoadedFeedState>).value = LoadedFeedState(notes)
            else -> content.value = FeedState.Loaded(MutableStateFlow(LoadedFeedState(notes)))
        }
    }

    /** Reloads and scrolls to the top when the filter changed since the last load. */
    fun checkKeysInvalidateDataAndSendToTop() {
        // Filters are compared with equals, so a filter built fresh but equal to the last one
        // neither reloads nor scrolls.
        if (localFilter() != lastFilter) {
            invalidateData()
            sendToTop()
        }
    }
}
