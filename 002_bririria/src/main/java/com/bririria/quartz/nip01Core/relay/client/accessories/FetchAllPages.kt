/*
 * Pages through one relay's history by calling fetchAllWithHooks again and again, with an until
 * bound per filter. A set of seen ids is kept across pages, so the overlap caused by the inclusive
 * bound is not reported twice. fetchAllPagesFromPool runs one such walk per relay concurrently and
 * collects their results.
 */
package com.bririria.quartz.nip01Core.relay.client.accessories

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** How a [fetchAllPages] walk ended, after [pages] pages and [events] distinct events. */
class PagedFetchResult(
    val end: End,
    val pages: Int,
    val events: Int,
) {
    enum class End {
        /** A page brought nothing new: the relay has no older matching events. */
        DRAINED,

        /** The relay ended the subscription, or refused it for want of authentication. */
        CLOSED,

        /** The relay's socket failed. */
        OFFLINE,

        /** The relay went quiet for the idle timeout in the middle of a page. */
        STALLED,
    }
}

/**
 * Walks [relay]'s history for [filters] page by page, newest first: after each page the next one
 * asks each filter for events up to the oldest `created_at` it matched (inclusive, so events sharing that second are
 * not lost), and the walk ends when a page brings no event it had not seen. [onEvent] gets each
 * distinct event once.
 */
suspend fun INostrClient.fetchAllPages(
    relay: NormalizedRelayUrl,
    filters: List<Filter>,
    timeout: Long = PAGE_IDLE_TIMEOUT_MS,
    onEvent: (Event) -> Unit,
): PagedFetchResult {
    val seen = HashSet<String>()
    // Null until a page gives that filter a match. A filter that matches nothing on a later page
    // keeps its earlier bound.
    val untils = arrayOfNulls<Long>(filters.size)
    var pages = 0
    while (true) {
        // A filter's own until is kept when it is lower. For example, until 500 with a page bound
        // of 800 stays 500, while a bound of 300 gives 300.
        val pageFilters = filters.mapIndexed { i, f -> untils[i]?.let { u -> f.copy(until = minOf(f.until ?: u, u)) } ?: f }
        var fresh = 0
        val oldest = LongArray(filters.size) { Long.MAX_VALUE }
        // Each event is checked against every filter to move that filter's oldest time. Any event
        // counts as progress, because the hook always returns true.
        val result =
            fetchAllWithHooks(mapOf(relay to pageFilters), timeout) { _, event ->
                pageFilters.forEachIndexed { i, f ->
                    if (event.createdAt < oldest[i] && f.match(event)) oldest[i] = event.createdAt
                }
                // An id seen on an earlier page still moves the oldest bound but does not count as
                // fresh.
                if (seen.add(event.id)) {
                    fresh++
                    onEvent(event)
                }
                true
            }
        pages++
        val reason = result.doneReasons[relay]
        // Checked in order. A dead socket wins over its done reason. No reason at all means the
        // idle sweep took the relay. Only a page that ended with EOSE and brought nothing fresh
        // counts as drained.
        val end =
            when {
                relay in result.dead -> PagedFetchResult.End.OFFLINE
                reason == null -> PagedFetchResult.End.STALLED
                reason != "eose" -> PagedFetchResult.End.CLOSED
                fresh == 0 -> PagedFetchResult.End.DRAINED
                else -> null
            }
        if (end != null) return PagedFetchResult(end, pages, seen.size)
        oldest.forEachIndexed { i, o -> if (o != Long.MAX_VALUE) untils[i] = o }
    }
}

/** [fetchAllPages] on every relay of [filters] at once; [onEvent] tells which relay sent each event. */
suspend fun INostrClient.fetchAllPagesFromPool(
    filters: Map<NormalizedRelayUrl, List<Filter>>,
    timeout: Long = PAGE_IDLE_TIMEOUT_MS,
    onEvent: (NormalizedRelayUrl, Event) -> Unit,
): Map<NormalizedRelayUrl, PagedFetchResult> =
    coroutineScope {
        // Each relay walks in its own child coroutine, and a failure in one makes coroutineScope
        // cancel the rest. onEvent calls for different relays can interleave.
        filters
            .map { (relay, list) -> async { relay to fetchAllPages(relay, list, timeout) { onEvent(relay, it) } } }
            .awaitAll()
            .toMap()
    }

/** How long a page may stay without news before the relay counts as stalled. */
const val PAGE_IDLE_TIMEOUT_MS = 10_000L
