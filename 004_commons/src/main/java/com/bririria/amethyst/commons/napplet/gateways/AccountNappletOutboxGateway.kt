/*
 * Answers napplet reads, queries and publishes for one account by routing them to relays picked
 * from each author's relay lists. Each request builds a fresh NappletOutboxRouting whose lambdas
 * read the account cache and relay-list flows, with a hook that fetches kind-10002 lists from
 * indexer relays. The route's relays plus checked hints then feed one bounded read round or a
 * publish. For reads, a Deadline created first fixes the total budget, so the relay-list fetch and
 * the content round share it in that order. Missing relay lists or an unfinished round mark a read
 * incomplete.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletOutboxGateway
import com.bririria.amethyst.commons.napplet.OutboxDelivery
import com.bririria.amethyst.commons.napplet.OutboxEvent
import com.bririria.amethyst.commons.napplet.OutboxRead
import com.bririria.amethyst.commons.napplet.OutboxRelayPlan
import com.bririria.amethyst.commons.relayClient.subscriptions.SubPurpose
import com.bririria.amethyst.commons.relayClient.subscriptions.taggedAs
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllWithHooks
import com.bririria.quartz.nip01Core.relay.client.accessories.publishStream
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The [NappletOutboxGateway] for a real account: reads and publishes with the
 * NIP-65 outbox model, planning author-scoped reads with [NappletOutboxRouting]
 * so each author's events are fetched from their own relays.
 *
 * The routing is built fresh per request.
 */
class AccountNappletOutboxGateway(private val account: Account) : NappletOutboxGateway {
    /**
     * A getter, so every use reads account.client afresh instead of keeping the client from
     * construction time.
     */
    private val client: INostrClient get() = account.client.taggedAs(SubPurpose.ADD_ONS, "Napplet")

    /**
     * Calls without a Deadline (subscriptionRelays, publish, plan) get the default 4 s relay-list
     * budget. relayListsOf yields null for authors not in the cache, and write picks outbox rather
     * than inbox relays.
     */
    private fun routing(relayListBudgetMs: Long = RELAY_LIST_TIMEOUT_MS) =
        NappletOutboxRouting(
            // snapshot reads of the account-wide cache
            relayListsOf = { author, write ->
                account.cache.getUserIfExists(author)?.let { user ->
                    if (write) user.outboxRelays() else user.inboxRelays()
                }
            },
            fetchRelayLists = { authors -> fetchRelayLists(authors, relayListBudgetMs) },
            fallbackRelays = { account.homeRelays.flow.value },
            selfPubKeyHex = account.pubKey,
            inboxesOf = { write ->
                if (write) account.homeRelays.flow.value else account.notificationRelays.flow.value
            },
        )

    override suspend fun getEvent(
        eventId: String,
        author: String?,
        relayHints: List<String>,
        timeoutMs: Long?,
    ): OutboxRead {
        // A cached note is returned at once only if its signature verifies; otherwise the lookup
        // falls through to the relays. Cached events carry no relay hints.
        account.cache.getNoteIfExists(eventId)?.event?.let { cached ->
            if (cached.verify()) return OutboxRead(listOf(OutboxEvent(cached, emptyList())))
        }
        // Made before routing so time spent on relay lists counts against the total; e.g.
        // timeoutMs 3000 gives forRelayLists() = min(4000, 1200) = 1200 ms.
        val deadline = Deadline(timeoutMs)
        val route = routing(deadline.forRelayLists()).route(listOfNotNull(author), write = true)
        val relays = route.relays + NappletOutboxRouting.checkedHints(relayHints)
        // write = true targets the author's outbox relays; any author whose list could not be
        // resolved makes the result incomplete.
        return read(relays, listOf(Filter(ids = listOf(eventId), limit = 1)), deadline, route.missing.isNotEmpty())
    }

    override suspend fun query(
        filters: List<Filter>,
        authors: List<String>,
        relayHints: List<String>,
        timeoutMs: Long?,
    ): OutboxRead {
        // Empty filters return without touching the network or the cache.
        if (filters.isEmpty()) return OutboxRead(emptyList())
        val deadline = Deadline(timeoutMs)
        val route =
            routing(deadline.forRelayLists())
                .route(authorsOf(filters, authors), write = true)
        val relays = route.relays + NappletOutboxRouting.checkedHints(relayHints)
        val remote = read(relays, filters, deadline, route.missing.isNotEmpty())
        // the cache can hold matching events that no relay returned in this round
        val seen = remote.events.mapTo(HashSet()) { it.event.id }
        // Each filter takes at most 500 newest cached events (null limit gives 500, 1000 gives
        // 500, negative gives 0). seen.add drops ids already returned remotely or by an earlier
        // filter, and verify runs only for new ids because && short-circuits.
        val local =
            filters.flatMap { cacheFilter ->
                account.cache
                    .notesMatching(cacheFilter)
                    .mapNotNull { it.event }
                    .sortedByDescending { it.createdAt }
                    .take(cacheFilter.limit?.coerceIn(0, 500) ?: 500)
            }.filter { seen.add(it.id) && it.verify() }
                .map { OutboxEvent(it, emptyList()) }
        // Remote and cached events are merged newest first; completeness comes only from the
        // remote round.
        return OutboxRead((remote.events + local).sortedByDescending { it.event.createdAt }, remote.incomplete)
    }

    override suspend fun subscriptionRelays(
        filters: List<Filter>,
        authors: List<String>,
        relayHints: List<String>,
    ): Set<NormalizedRelayUrl> {
        // Builds the relay set for a live subscription without a Deadline, so only the default
        // relay-list budget bounds it.
        val route = routing().route(authorsOf(filters, authors), write = true)
        return route.relays + NappletOutboxRouting.checkedHints(relayHints)
    }

    override suspend fun publish(
        event: Event,
        toOutbox: Boolean,
        toInboxes: List<String>,
        relays: List<String>,
    ): OutboxDelivery {
        // Inbox routing happens only when recipients are given; write = false selects their inbox
        // relays.
        val inboxRoute = toInboxes.takeIf { it.isNotEmpty() }?.let { routing().route(it, write = false) }
        // Deduplicates relays that come from several sources while keeping insertion order.
        val targets = LinkedHashSet<NormalizedRelayUrl>()
        if (toOutbox) targets += account.outboxRelays.flow.value
        inboxRoute?.let { targets += it.relays }
        targets += NappletOutboxRouting.checkedHints(relays)
        if (targets.isEmpty()) {
            // Nothing is sent, but recipients without a known inbox are still reported.
            return OutboxDelivery(emptyMap(), unresolvedInboxes = inboxRoute?.missing.orEmpty())
        }
        // A non-cancellation failure yields an empty map, so every target is reported as not
        // accepted; ensureActive rethrows if the coroutine was cancelled.
        val accepted =
            runCatching {
                NappletOutboxPublish().publish(targets) { relay, isAccepted ->
                    // per-relay socket timeout so a dead relay does not hold up the result
                    client.publishStream(relay, flowOf(event), socketTimeoutPerRelay = 6_000) { _, result ->
                        isAccepted(result.accepted)
                    }
                }
            }.onFailure { currentCoroutineContext().ensureActive() }.getOrDefault(emptyMap())
        return OutboxDelivery(
            relays = targets.associateWith { accepted[it] ?: false },
            unresolvedInboxes = inboxRoute?.missing.orEmpty(),
        )
    }

    /**
     * Uses the default relay-list budget, like subscriptionRelays.
     */
    override suspend fun plan(authors: List<String>, write: Boolean): OutboxRelayPlan =
        routing().route(authors, write).plan()

    /** One bounded read round over [relays]. */
    private suspend fun read(
        relays: Set<NormalizedRelayUrl>,
        filters: List<Filter>,
        deadline: Deadline,
        missingLists: Boolean,
    ): OutboxRead {
        // No relays means no network call; the read is incomplete only if relay lists were
        // missing.
        if (relays.isEmpty()) return OutboxRead(emptyList(), incomplete = missingLists)
        // Keyed by event id, holding the first verified copy and the URLs of relays that returned
        // it.
        val events = LinkedHashMap<String, Pair<Event, MutableList<String>>>()
        // Taken once; at least 500 ms even when the deadline has passed, e.g. a 1000 ms budget
        // with 900 ms spent on relay lists leaves 100, raised to 500.
        val budget = deadline.remaining()
        val result =
            runCatching {
                // a round that runs past the budget yields null
                withTimeoutOrNull(budget) {
                    client.fetchAllWithHooks(
                        relays.associateWith { filters },
                        timeout = budget,
                        onEvent = { relay, event ->
                            val known = events[event.id]
                            when {
                                // A repeat copy only adds its relay when the signature matches the
                                // stored one and the URL is new; a differing signature is ignored.
                                known != null ->
                                    if (known.first.sig == event.sig && relay.url !in known.second) known.second += relay.url
                                // The first copy is kept only if it verifies, so a forged copy is
                                // dropped and a later valid one can still be stored.
                                event.verify() -> events[event.id] = event to mutableListOf(relay.url)
                            }
                            false
                        },
                    )
                }
            }.onFailure { currentCoroutineContext().ensureActive() }
                .getOrNull()
        return OutboxRead(
            events = events.values.map { (event, hints) -> OutboxEvent(event, hints) },
            // missing relay lists or an unfinished round make the read incomplete
            incomplete = missingLists || result == null || result.stalled.isNotEmpty() || result.dead.isNotEmpty(),
        )
    }

    /**
     * Best-effort kind-10002 fetch for [authors] from the indexer relays,
     * bounded by [budgetMs]; received lists go into the account cache.
     */
    private suspend fun fetchRelayLists(
        authors: List<String>,
        budgetMs: Long,
    ) {
        // indexer relays, falling back to the home relays when none are set
        val indexers = account.indexerRelayList.flow.value.ifEmpty { account.homeRelays.flow.value }
        // With neither indexer nor home relays there is nowhere to ask.
        if (indexers.isEmpty()) return
        // One filter covers every author at once.
        val filter = Filter(authors = authors, kinds = listOf(10002))
        runCatching {
            withTimeoutOrNull(budgetMs) {
                client.fetchAllWithHooks(
                    indexers.associateWith { listOf(filter) },
                    timeout = budgetMs,
                    onEvent = { relay, event ->
                        account.cache.justConsume(event, relay, wasVerified = false)
                        false
                    },
                )
            }
        }.onFailure { currentCoroutineContext().ensureActive() }
    }

    private fun authorsOf(
        filters: List<Filter>,
        authors: List<String>,
    ): List<String> = (filters.mapNotNull { it.authors }.flatten() + authors).distinct()

    private class Deadline(
        timeoutMs: Long?,
    ) {
        // e.g. null gives 8000, 20000 gives 15000, 200 gives 1000.
        private val budget = (timeoutMs ?: DEFAULT_TIMEOUT_MS).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        // Fixed at construction, so remaining() shrinks as the relay-list fetch and the round run.
        private val endsAt = TimeUtils.nowMillis() + budget

        /** Share of the budget spent fetching relay lists (≤ 40 % of it). */
        fun forRelayLists(): Long = minOf(RELAY_LIST_TIMEOUT_MS, budget * 2 / 5)

        /** What is left for the content round itself. */
        fun remaining(): Long = (endsAt - TimeUtils.nowMillis()).coerceAtLeast(MIN_READ_MS)
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 8_000L
        const val MIN_TIMEOUT_MS = 1_000L
        const val MAX_TIMEOUT_MS = 15_000L
        /**
         * Caps the relay-list share of a Deadline and is the budget for routing without one.
         */
        const val RELAY_LIST_TIMEOUT_MS = 4_000L

        /** Minimum time given to the content round. */
        const val MIN_READ_MS = 500L
    }
}
