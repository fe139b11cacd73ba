package com.bririria.amethyst.commons.model

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.accessories.PagedFetchResult
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllPages
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Fetches all pages of [filter] from [relay]. Returns the collected events only when the fetch
 * drained; any other outcome or a failure returns null.
 */
suspend fun sweepConcordRelay(
    actions: AccountConcordActions,
    relay: NormalizedRelayUrl,
    filter: Filter,
): ArrayList<Event>? {
    val events = ArrayList<Event>()
    // If the coroutine was cancelled, ensureActive rethrows on failure, so cancellation propagates
    // instead of returning null.
    val result =
        runCatching {
            actions.concordClient.fetchAllPages(relay, listOf(filter)) { events.add(it) }
        }.also { if (it.isFailure) currentCoroutineContext().ensureActive() }
            .getOrNull()
    // Events gathered before an error or a non-drained end are dropped, so callers never receive a
    // partial sweep.
    return events.takeIf { result?.end == PagedFetchResult.End.DRAINED }
}
