/*
 * Runs NostrClient against a LocalRelay on loopback to check the flows that need a real socket.
 * These are publishing with confirmation, reading with filters, refusing bad events, keeping only
 * the newest replaceable and addressable events, paging through history, and NIP-42
 * authentication. Each test opens its own relay and clients through relay() and client(), which
 * record a closer in opened. tearDown closes them in reverse order, so clients shut down before
 * the relay they use. One signer signs every event, so author filters select exactly what a test
 * published.
 */
package com.bririria.quartz.relay

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.PagedFetchResult
import com.bririria.quartz.nip01Core.relay.client.accessories.PublishResult
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllPages
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllWithHooks
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.client.accessories.publishStream
import com.bririria.quartz.nip01Core.relay.client.auth.RelayAuthSnapshot
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The relay client against the relay stand-in, started on a free loopback port per test. */
class RelayClientTest {
    private val signer = NostrSignerInternal(KeyPair())
    private val opened = ArrayList<AutoCloseable>()

    /**
     * startAndWait returns once the relay is listening, and boundPort is the port it took; the URL
     * goes through the same normalizer the client uses for its relay keys.
     */
    private fun relay(requireAuth: Boolean = false): NormalizedRelayUrl {
        val relay = LocalRelay(requireAuth = requireAuth, log = {}).startAndWait()
        opened += AutoCloseable { relay.stop(1000) }
        return RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
    }

    /**
     * authSigner is the key the client answers NIP-42 challenges with; without it the client
     * cannot authenticate.
     */
    private fun client(withAuth: Boolean = false) = NostrClient(authSigner = if (withAuth) signer else null).also { opened += AutoCloseable { it.close() } }

    @AfterEach
    fun tearDown() = opened.asReversed().forEach { it.close() }

    private fun sign(
        kind: Int = 1,
        content: String = "hello",
        createdAt: Long = 1_700_000_000,
        tags: Array<Array<String>> = emptyArray(),
    ): Event = runBlocking { signer.sign(EventTemplate<Event>(createdAt, kind, tags, content)) }

    /**
     * Reads one filter from one relay and returns the events with the reason that relay's
     * subscription ended, such as "eose".
     */
    private suspend fun NostrClient.read(
        relay: NormalizedRelayUrl,
        filter: Filter,
    ): Pair<List<Event>, String?> {
        val got = ArrayList<Event>()
        // Events arrive through the callback; doneReasons holds, per relay, why its subscription
        // ended.
        val result = fetchAllWithHooks(mapOf(relay to listOf(filter)), timeout = 5_000) { _, e -> got.add(e) }
        return got to result.doneReasons[relay]
    }

    @Test
    fun publishedEventIsReadBackWithAFilter() =
        runBlocking {
            val relay = relay()
            val client = client()
            val note = sign(content = "first note")
            assertTrue(client.publishAndConfirm(note, setOf(relay)))

            val (found, reason) = client.read(relay, Filter(authors = listOf(signer.pubKey), kinds = listOf(1)))
            assertEquals(listOf(note.id), found.map { it.id })
            assertEquals(note.sig, found.single().sig)
            // The relay sent its end-of-stored-events, so the read finished normally.
            assertEquals("eose", reason)
            // After publishing and reading, the client still holds the connection open.
            assertTrue(relay in client.connectedRelaysFlow().value)
        }

    @Test
    fun relayRefusesBadSignatureAndBadId() =
        runBlocking {
            val relay = relay()
            val client = client()
            val good = sign()
            // badSig keeps good's id but carries a signature over another id; badId keeps good's
            // signature under a wrong id.
            val badSig = Event(good.id, good.pubKey, good.createdAt, good.kind, good.tags, good.content, sign(content = "other").sig)
            val badId = Event("0".repeat(64), good.pubKey, good.createdAt, good.kind, good.tags, good.content, good.sig)
            val results = LinkedHashMap<String, PublishResult>()
            // The key is id plus sig because the two events differ in one or the other; the
            // callback runs once per event with the relay's answer.
            client.publishStream(relay, flowOf(badSig, badId), socketTimeoutPerRelay = 5_000) { e, r -> results[e.id + e.sig] = r }

            assertEquals(2, results.size)
            results.values.forEach {
                assertFalse(it.accepted)
                // Each refusal message starts with the "invalid:" prefix.
                assertTrue(it.message.startsWith("invalid:"), it.message)
            }
            assertFalse(client.publishAndConfirm(badSig, setOf(relay), timeout = 5_000))
            // Neither bad event was stored, and good itself was never sent, so the author has
            // nothing.
            assertEquals(emptyList(), client.read(relay, Filter(authors = listOf(signer.pubKey))).first)
        }

    @Test
    fun replaceableAndAddressableEventsKeepOnlyTheNewest() =
        runBlocking {
            val relay = relay()
            val client = client()
            val profileOld = sign(kind = 0, content = "old", createdAt = 100)
            val profileNew = sign(kind = 0, content = "new", createdAt = 200)
            val listA1 = sign(kind = 30000, content = "a1", createdAt = 100, tags = arrayOf(arrayOf("d", "a")))
            val listA2 = sign(kind = 30000, content = "a2", createdAt = 150, tags = arrayOf(arrayOf("d", "a")))
            val listB = sign(kind = 30000, content = "b", createdAt = 120, tags = arrayOf(arrayOf("d", "b")))
            // Each one is newer than what the relay holds for its slot when it arrives, so all are
            // accepted.
            listOf(profileOld, profileNew, listA1, listA2, listB).forEach { assertTrue(client.publishAndConfirm(it, setOf(relay))) }
            // an older version arriving after the newer one is not kept
            val profileOlder = sign(kind = 0, content = "older", createdAt = 50)
            assertFalse(client.publishAndConfirm(profileOlder, setOf(relay)))

            val mine = Filter(authors = listOf(signer.pubKey))
            assertEquals(listOf("new"), client.read(relay, mine.copy(kinds = listOf(0))).first.map { it.content })
            // Kind 30000 is kept per d value: a2 replaces a1, and b stays.
            assertEquals(setOf("a2", "b"), client.read(relay, mine.copy(kinds = listOf(30000))).first.map { it.content }.toSet())
        }

    @Test
    fun queriesMatchTagsSearchAndLimitNewestFirst() =
        runBlocking {
            val relay = relay()
            val client = client()
            val notes =
                (1..5).map { i ->
                    sign(content = "note $i about ${if (i % 2 == 0) "Kotlin" else "relays"}", createdAt = 1000L + i, tags = arrayOf(arrayOf("t", "n$i")))
                }
            notes.forEach { assertTrue(client.publishAndConfirm(it, setOf(relay))) }

            val (latest, reason) = client.read(relay, Filter(kinds = listOf(1), limit = 2))
            // limit keeps the newest two, newest first.
            assertEquals(listOf("note 5 about relays", "note 4 about Kotlin"), latest.map { it.content })
            assertEquals("eose", reason)
            assertEquals(listOf("note 3 about relays"), client.read(relay, Filter(tags = mapOf("t" to listOf("n3")))).first.map { it.content })
            // Lowercase "kotlin" finds notes 2 and 4, so search ignores case.
            assertEquals(2, client.read(relay, Filter(search = "kotlin")).first.size)
            // since and until both include their bound.
            assertEquals(listOf(1002L, 1003L), client.read(relay, Filter(since = 1002, until = 1003)).first.map { it.createdAt }.sorted())
            assertEquals(0, client.read(relay, Filter(kinds = listOf(1), limit = 0)).first.size)
        }

    @Test
    fun pagingWalksTheWholeHistoryThenDrains() =
        runBlocking {
            val relay = relay()
            val client = client()
            // two events share a second, on a page boundary
            val stamps = listOf(10L, 20L, 30L, 30L, 40L, 50L, 60L)
            val notes = stamps.mapIndexed { i, t -> sign(content = "page $i", createdAt = t) }
            notes.forEach { assertTrue(client.publishAndConfirm(it, setOf(relay))) }

            val got = ArrayList<Event>()
            // Pages hold at most three events, walking back in time until the relay has nothing
            // older.
            val result = client.fetchAllPages(relay, listOf(Filter(kinds = listOf(1), limit = 3))) { got.add(it) }
            assertEquals(PagedFetchResult.End.DRAINED, result.end)
            assertEquals(notes.map { it.id }.toSet(), got.map { it.id }.toSet())
            // The set check shows nothing is missed, and the count shows nothing, including the
            // two events at 30, is delivered twice.
            assertEquals(notes.size, got.size)

            // A filter whose first page reaches far back doesn't make the walk skip another filter's older events.
            val reactions = listOf(1L, 2L).map { sign(kind = 7, content = "+", createdAt = it) }
            reactions.forEach { assertTrue(client.publishAndConfirm(it, setOf(relay))) }
            val both = ArrayList<Event>()
            // The reaction filter's first page of two already reaches time 1 while the note filter
            // needs several pages, yet both must be walked to the end.
            client.fetchAllPages(relay, listOf(Filter(kinds = listOf(1), limit = 3), Filter(kinds = listOf(7), limit = 2))) { both.add(it) }
            assertEquals((notes + reactions).map { it.id }.toSet(), both.map { it.id }.toSet())
        }

    @Test
    fun authRequiredRelayIsReadAfterNip42AndRefusedWithoutASigner() =
        runBlocking {
            val relay = relay(requireAuth = true)
            val note = sign(content = "members only")
            val authed = client(withAuth = true)
            // The relay requires authentication; the client with a signer answers the challenge
            // and the publish is still confirmed.
            assertTrue(authed.publishAndConfirm(note, setOf(relay)))
            assertEquals(listOf(note.id), authed.read(relay, Filter(ids = listOf(note.id))).first.map { it.id })
            // relayAuthState reports each relay's phase after the exchange.
            assertEquals(RelayAuthSnapshot.Phase.AUTHENTICATED, authed.relayAuthState.value[relay]?.phase)

            val anonymous = client()
            val (found, reason) = anonymous.read(relay, Filter(ids = listOf(note.id)))
            assertEquals(emptyList(), found)
            // Without a signer nothing is returned, and the reason starts with "auth-refused:"
            // followed by "auth-required:".
            assertTrue(reason!!.startsWith("auth-refused: auth-required:"), reason)
        }
}
