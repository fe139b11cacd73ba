/*
 * Computes the relay set for a list of authors and labels where those relays came from. Relay
 * lists come from the injected lookup, and the lists that are missing are fetched in one batch per
 * call. Every lookup is supplied by the caller, so the class keeps no state of its own between
 * calls.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.napplet.OutboxRelayPlan
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/**
 * Plans which relays serve a set of authors: each author's own NIP-65 list (write relays to read
 * what they wrote, read relays to reach them), fetched once for the authors the cache lacks; the
 * account's own relays stand for itself, and the fallback relays for authors with no list.
 */
class NappletOutboxRouting(
    private val relayListsOf: (author: String, write: Boolean) -> List<NormalizedRelayUrl>?,
    private val fetchRelayLists: suspend (authors: List<String>) -> Unit,
    private val fallbackRelays: () -> Set<NormalizedRelayUrl>,
    private val selfPubKeyHex: String,
    private val inboxesOf: (write: Boolean) -> Set<NormalizedRelayUrl>,
) {
    /** The relays of one plan; [missing] are the authors whose list is unknown. */
    class Route(
        val relays: Set<NormalizedRelayUrl>,
        val missing: List<String>,
        val source: OutboxRelayPlan.Source,
    ) {
        /**
         * Converts to the shared plan, with the normalized relays given as URL strings in
         * insertion order.
         */
        fun plan() = OutboxRelayPlan(relays.map { it.url }, source, missing)
    }

    suspend fun route(
        authors: List<String>,
        write: Boolean,
    ): Route {
        // Duplicate authors are removed. The account's own key is left out of the per-author
        // lookups and, if it was present, stands for the account's own relays for [write].
        val others = authors.distinct().filter { it != selfPubKeyHex }
        val relays = LinkedHashSet<NormalizedRelayUrl>()
        if (others.size < authors.distinct().size) relays += inboxesOf(write)
        // Authors whose list is absent or empty are fetched in a single batch. Their lists are
        // then looked up again to see which ones the fetch filled.
        val lacking = others.filter { relayListsOf(it, write).isNullOrEmpty() }
        if (lacking.isNotEmpty()) fetchRelayLists(lacking)
        val missing = others.filter { relayListsOf(it, write).isNullOrEmpty() }
        others.forEach { author -> relayListsOf(author, write)?.let { relays += it } }
        // Example: authors [self, A, B], where A is cached and B is still unknown after the fetch.
        // Lacking and missing are both [B], and the source is NIP65 because one of the two others
        // has a list; B then gets the fallback relays. If every list was cached, the source is
        // CACHE. If there are no lists and no self relays, it is FALLBACK.
        val source =
            when {
                missing.isEmpty() && lacking.isEmpty() -> OutboxRelayPlan.Source.CACHE
                missing.size < others.size || relays.isNotEmpty() -> OutboxRelayPlan.Source.NIP65
                else -> OutboxRelayPlan.Source.FALLBACK
            }
        // Fallback relays are added after the source is chosen, so they never turn a plan into
        // NIP65 on their own.
        if (missing.isNotEmpty()) relays += fallbackRelays()
        return Route(relays, missing, source)
    }

    /**
     * Hints that cannot be parsed are dropped, and duplicates collapse while keeping the order in
     * which they were first seen.
     */
    companion object {
        /** The relay hints a napplet passed that are usable relay addresses, normalized. */
        fun checkedHints(hints: List<String>): Set<NormalizedRelayUrl> = hints.mapNotNullTo(LinkedHashSet()) { RelayUrlNormalizer.normalizeOrNull(it) }
    }
}
