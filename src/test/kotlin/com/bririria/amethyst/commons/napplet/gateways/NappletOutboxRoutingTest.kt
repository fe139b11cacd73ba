/*
 * Checks how reads are routed per author. Authors with a known relay list use it. Authors without
 * one are fetched once, together. Any still missing fall back to the fallback relays, and the
 * user's own key uses its inbox relays.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.napplet.OutboxRelayPlan
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class NappletOutboxRoutingTest {
    private fun relay(url: String) = RelayUrlNormalizer.normalizeOrNull(url)!!

    @Test
    fun eachAuthorIsReadFromItsOwnRelaysAfterOneFetchOfTheMissingListsAndTheRestFromTheFallback() =
        runBlocking {
            // alice's list is known from the start, bob's appears only after the fetch, and
            // carol's never does.
            val lists = mutableMapOf("alice" to listOf(relay("wss://alice.example")))
            val fetched = mutableListOf<List<String>>()
            val routing =
                NappletOutboxRouting(
                    relayListsOf = { author, _ -> lists[author] },
                    fetchRelayLists = { authors ->
                        fetched += authors
                        lists["bob"] = listOf(relay("wss://bob.example"))
                    },
                    fallbackRelays = { setOf(relay("wss://home.example")) },
                    selfPubKeyHex = "me",
                    inboxesOf = { setOf(relay("wss://mine.example")) },
                )
            val route = routing.route(listOf("alice", "bob", "carol", "me"), write = true)
            // A single fetch for bob and carol together; alice and "me" are not fetched.
            assertEquals(listOf(listOf("bob", "carol")), fetched)
            // carol still has no list after the fetch.
            assertEquals(listOf("carol"), route.missing)
            assertEquals(
                setOf("wss://mine.example/", "wss://alice.example/", "wss://bob.example/", "wss://home.example/"),
                route.relays.map { it.url }.toSet(),
            )
            assertEquals(OutboxRelayPlan.Source.NIP65, route.plan().source)
            // Hints the normalizer cannot parse are dropped.
            assertEquals(setOf("wss://ok.example/"), NappletOutboxRouting.checkedHints(listOf("wss://ok.example", "not a relay")).map { it.url }.toSet())
        }
}
