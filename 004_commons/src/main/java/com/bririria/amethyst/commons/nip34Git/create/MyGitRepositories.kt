/*
 * Looks up the account's own repository announcements and grasp server list with the same pattern.
 * fetchOnce runs a one-shot relay request whose events go into the account cache, and the cache is
 * then read with the same filter. Results therefore include events cached earlier, even when no
 * relay responds now. fetchOnce waits until every relay has ended its stored events, closed or
 * failed to connect, or until 5 seconds pass. It always closes its subscription afterwards.
 */
package com.bririria.amethyst.commons.nip34Git.create

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip34Git.grasp.GraspServer
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The identifiers of the account's repository announcements, from the cache and its relays; null
 * when no relay answered. [graspRelays] are not asked: the program reaches only the account's relays
 * (those `AMETHYST_RELAYS` names).
 */
suspend fun myGitRepositoryIdentifiers(
    account: Account,
    graspRelays: Set<NormalizedRelayUrl>,
): Set<String>? {
    val filter = Filter(authors = listOf(account.pubKey), kinds = listOf(GitRepositoryEvent.KIND))
    // Both sources are sets, so a relay listed in both is asked only once.
    val relays = account.finderRelays() + account.outboxRelays.flow.value
    val answered = fetchOnce(account, filter, relays)
    // Events that are not GitRepositoryEvent, or that carry no d tag, are skipped. The HashSet
    // collapses identifiers repeated across cached versions.
    val ids = account.cache.notesMatching(filter).mapNotNullTo(HashSet()) { (it.event as? GitRepositoryEvent)?.dTag() }
    // An answering relay with no announcements gives an empty set, which differs from null (no
    // relay answered and nothing was cached).
    return if (answered || ids.isNotEmpty()) ids else null
}

/** The account's grasp servers (its kind-10317 list, `g` tags in order); null when it has none. */
suspend fun myGraspServers(account: Account): List<String>? {
    val filter = Filter(authors = listOf(account.pubKey), kinds = listOf(GraspServer.LIST_KIND), limit = 1)
    // The result is ignored: whatever the cache holds is used, even after a timeout.
    fetchOnce(account, filter, account.finderRelays() + account.outboxRelays.flow.value)
    val list = account.cache.notesMatching(filter).firstOrNull()?.event ?: return null
    // Tags with fewer than two entries are skipped. A list with no g tags gives an empty list, not
    // null.
    return list.tags.filter { it.size >= 2 && it[0] == "g" }.map { it[1] }
}

/** Asks [relays] once for [filter] into the account's cache; true when one of them sent its stored events in time. */
private suspend fun fetchOnce(
    account: Account,
    filter: Filter,
    relays: Set<NormalizedRelayUrl>,
): Boolean {
    if (relays.isEmpty()) return false
    val done = CompletableDeferred<Boolean>()
    // The request completes when the last relay leaves this set.
    val waiting = HashSet(relays)
    val subId = account.client.newSubId()
    val listener =
        object : IRequestListener {
            override fun onEvent(relay: NormalizedRelayUrl, event: Event, isLive: Boolean) {
                // Events are stored as they arrive, so relays that never finish still fill the
                // cache until the subscription closes.
                account.cache.justConsume(event, relay, false)
            }

            override fun onEose(relay: NormalizedRelayUrl) = finish(relay, true)

            override fun onClosed(relay: NormalizedRelayUrl, message: String) = finish(relay, false)

            override fun onCannotConnect(relay: NormalizedRelayUrl, message: String) = finish(relay, false)

            // Read and written only under the lock on waiting.
            private var anyAnswer = false

            private fun finish(relay: NormalizedRelayUrl, answered: Boolean) {
                val last = synchronized(waiting) {
                    anyAnswer = anyAnswer || answered
                    // remove returns false for a relay that has already finished, so a repeated
                    // EOSE or CLOSED cannot complete twice. Example with relays A and B: A sends
                    // EOSE, so anyAnswer becomes true and B remains; B cannot connect, which is
                    // last, so the result is true.
                    waiting.remove(relay) && waiting.isEmpty()
                }
                if (last) done.complete(anyAnswer)
            }
        }
    account.client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, listener)
    return try {
        // If the 5 seconds pass before every relay has finished, the result is false even when one
        // relay already sent EOSE.
        withTimeoutOrNull(5_000) { done.await() } ?: false
    } finally {
        // The subscription is closed on every exit, including cancellation of the waiting
        // coroutine.
        account.client.close(subId)
    }
}
