/*
 * Merges every screen's request for feed episodes into a single relay subscription. subscribe and
 * unsubscribe keep a reference count per key. The first subscribe for a key starts a coroutine
 * that rebuilds the subscription on every emission of the key's filter, and the last unsubscribe
 * cancels that coroutine. Each rebuild gathers the authors of all current keys per relay, then
 * opens one kind-30023 filter per relay under a fixed subscription id, or closes the subscription
 * when nothing is left. Incoming events go into the caches of the accounts behind the keys. Keys
 * use data class equality, so equal triples share one count.
 */
package com.bririria.amethyst.commons.relayClient.articles

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author.AuthorsByOutboxTopNavFilter
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author.AuthorsByProxyTopNavFilter
import com.bririria.amethyst.commons.relayClient.subscriptions.KeyDataSource
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** A screen's wish to read the long-form posts (episodes) of a top-nav feed: [list] names it, [filter] gives its authors. */
data class TopNavFeedQueryState(
    val account: Account,
    val list: StateFlow<Address?>,
    val filter: StateFlow<IFeedTopNavFilter?>,
)

/**
 * Keeps one subscription on [client] for the long-form posts (kind 30023) of every feed screens ask
 * for: an outbox filter asks each author's write relays and the account's home relays, a proxy
 * filter its proxy relays. It is assembled again whenever a feed's authors change.
 */
class ArticlesFilterAssembler(
    private val client: INostrClient,
) : KeyDataSource<TopNavFeedQueryState> {
    /**
     * Every rebuild reuses this one id.
     */
    private val subId = client.newSubId()
    /**
     * SupervisorJob keeps one failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * For each key: the number of subscribers and the job collecting its filter.
     */
    private val wanted = HashMap<TopNavFeedQueryState, Pair<Int, Job>>()

    override fun subscribe(key: TopNavFeedQueryState) {
        synchronized(wanted) {
            // A StateFlow emits its current value on collection, so the first subscribe triggers a
            // rebuild. That rebuild waits for this lock and therefore sees the new key.
            val (count, job) = wanted[key] ?: (0 to scope.launch { key.filter.collect { invalidateFilters() } })
            wanted[key] = count + 1 to job
        }
    }

    override fun unsubscribe(key: TopNavFeedQueryState) {
        synchronized(wanted) {
            // Unsubscribing a key that was never subscribed does nothing.
            val (count, job) = wanted[key] ?: return
            if (count <= 1) {
                job.cancel()
                wanted.remove(key)
            } else {
                wanted[key] = count - 1 to job
            }
        }
        // Rebuilding here drops the relays and authors of a key that just left.
        invalidateFilters()
    }

    private fun relaysOf(
        key: TopNavFeedQueryState,
        filter: IFeedTopNavFilter,
    ): Map<NormalizedRelayUrl, List<String>> {
        val out = HashMap<NormalizedRelayUrl, MutableList<String>>()
        // Outbox filters ask each author's known write relays (none if the user is not cached)
        // plus the home relays, minus blocked ones. Example: outbox {r1}, home {h}, blocked {r1}
        // asks h only. Proxy filters ask every proxy relay for all authors. Other filter types add
        // nothing.
        when (filter) {
            is AuthorsByOutboxTopNavFilter ->
                filter.authors.forEach { author ->
                    val outbox = key.account.cache.getUserIfExists(author)?.outboxRelays().orEmpty()
                    (outbox + key.account.homeRelays.flow.value - filter.blockedRelays.value).forEach { out.getOrPut(it) { mutableListOf() } += author }
                }
            is AuthorsByProxyTopNavFilter -> filter.proxyRelays.forEach { out[it] = filter.authors.toMutableList() }
        }
        return out
    }

    private fun invalidateFilters() {
        synchronized(wanted) {
            // This snapshot is also what the new listener keeps, so its caches match this build.
            val keys = wanted.keys.toList()
            val byRelay = HashMap<NormalizedRelayUrl, MutableSet<String>>()
            keys.forEach { key ->
                val filter = key.filter.value ?: return@forEach
                // LinkedHashSet merges authors from several keys on one relay without repeats, in
                // first-seen order.
                relaysOf(key, filter).forEach { (relay, authors) -> byRelay.getOrPut(relay) { LinkedHashSet() } += authors }
            }
            // Relays with no authors are dropped, for example a proxy feed whose author list is
            // empty.
            val next = byRelay.filterValues { it.isNotEmpty() }.mapValues { listOf(Filter(authors = it.value.toList(), kinds = listOf(LongFormContentEvent.KIND))) }
            // Reopening replaces the previous filters and listener in one step.
            if (next.isEmpty()) client.close(subId) else client.openReqSubscription(subId, next, listener(keys))
        }
    }

    private fun listener(keys: List<TopNavFeedQueryState>) =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                // distinct stores an event once per cache, even when several keys share an
                // account.
                keys.map { it.account.cache }.distinct().forEach { it.justConsume(event, relay, false) }
            }
        }
}
