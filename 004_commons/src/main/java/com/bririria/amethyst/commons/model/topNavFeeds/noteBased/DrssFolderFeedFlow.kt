package com.bririria.amethyst.commons.model.topNavFeeds.noteBased

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.EventCache
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedFlowsType
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author.AuthorsByOutboxTopNavFilter
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author.AuthorsByProxyTopNavFilter
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Feed of the authors found under a single DRSS folder tree (see DrssTree).
 *
 * The author set is recomputed whenever events of the tree's kinds arrive,
 * so the feed follows changes to the folder without navigation.
 */
class DrssFolderFeedFlow(
    val root: Address,
    val outboxRelays: StateFlow<Set<NormalizedRelayUrl>>,
    val blockedRelays: StateFlow<Set<NormalizedRelayUrl>>,
    val proxyRelays: StateFlow<Set<NormalizedRelayUrl>>,
    val cache: EventCache = LocalCache,
) : IFeedFlowsType {
    companion object {
        // Event kinds that can change the contents of a folder tree.
        private val TREE_KINDS = setOf(30101, 30100, 30000, 39089)
    }

    /**
     * Walks the cache again on every call; nothing is memoised here.
     */
    internal fun authors(): Set<String> = DrssTree.authorsUnder(root, cache)

    // Recompute the author set only when a bundle carries an addressable event
    // of one of the tree kinds; unrelated bundles are skipped.
    private val authorsFlow =
        cache.live.newEventBundles
            .filter { notes -> notes.any { it is AddressableNote && it.address.kind in TREE_KINDS } }
            .map { authors() }
            .onStart { emit(authors()) }
            .distinctUntilChanged()

    /**
     * An empty proxy set means no proxy is in use, so each author is reached through their outbox
     * relays.
     */
    private fun filterFor(
        authors: Set<String>,
        proxies: Set<NormalizedRelayUrl>,
    ): IFeedTopNavFilter =
        if (proxies.isEmpty()) {
            AuthorsByOutboxTopNavFilter(authors, blockedRelays)
        } else {
            AuthorsByProxyTopNavFilter(authors, proxies)
        }

    /**
     * Outbox relays are combined but their value goes unused, so a change to them still rebuilds
     * the filter. Combine waits until every source has emitted once; the StateFlows always hold a
     * value, and authorsFlow emits through onStart.
     */
    override fun flow(): Flow<IFeedTopNavFilter?> =
        combine(authorsFlow, outboxRelays, proxyRelays) { authors, _, proxies ->
            filterFor(authors, proxies)
        }

    /**
     * Reads the tree and the proxy relays directly, so a filter exists before any flow is
     * collected.
     */
    override fun startValue(): IFeedTopNavFilter? = filterFor(authors(), proxyRelays.value)

    override suspend fun startValue(collector: FlowCollector<IFeedTopNavFilter?>) {
        collector.emit(startValue())
    }
}
