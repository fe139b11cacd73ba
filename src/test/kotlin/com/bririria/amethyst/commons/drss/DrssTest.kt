/*
 * Tests DRSS folders built from signed folder and feed-list events. The tree walk visits each
 * folder once, even through cycles and diamonds, and stops at depth eight. DrssFolderFeedFlow
 * chooses between an outbox and a proxy author filter. The last test runs the account's read/write
 * lists, follow-into-folder and clip saving against a LocalRelay, polling the relay until each
 * published event appears and parsing it back through JSON.
 */
package com.bririria.amethyst.commons.drss

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.DrssFolderFeedFlow
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author.AuthorsByOutboxTopNavFilter
import com.bririria.amethyst.commons.model.topNavFeeds.noteBased.author.AuthorsByProxyTopNavFilter
import com.bririria.quartz.drss.clips.DrssClip
import com.bririria.quartz.drss.feedList.DrssFeedListEvent
import com.bririria.quartz.drss.listFolder.DrssListFolderEvent
import com.bririria.quartz.drss.readWriteLists.DrssReadWriteListsEvent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The DRSS folder tree, the river's feed filter, and the clip and read/write-list round trips through an account and the relay stand-in. */
class DrssTest {
    /**
     * Every folder and feed list is signed by this one key, so the addresses built by address()
     * match the ones the events report.
     */
    private val signer = NostrSignerInternal(KeyPair())
    private val me = signer.pubKey

    /**
     * Signs the template's own time, kind, tags and content, so the result keeps the template's
     * event type T.
     */
    private fun <T : Event> signed(template: EventTemplate<T>): T = signer.signSync(template.createdAt, template.kind, template.tags, template.content)

    /**
     * The d tag doubles as the folder's title, and each child name becomes an a tag pointing at
     * another folder by the same author.
     */
    private fun folder(
        dTag: String,
        vararg children: String,
    ) = signed(DrssListFolderEvent.build(dTag, dTag, children.map { ATag(Address(DrssListFolderEvent.KIND, me, it), null) }))

    /**
     * Each key becomes one p tag in the feed list.
     */
    private fun feeds(
        dTag: String,
        vararg keys: String,
    ) = signed(DrssFeedListEvent.build(dTag, dTag, keys.map { PTag(it, null) }))

    private fun address(dTag: String) = Address(DrssListFolderEvent.KIND, me, dTag)

    /**
     * Loads events straight into a fresh cache, one after another, so a walk sees them without any
     * relay.
     */
    private fun cacheOf(vararg events: Event) = LocalCache().apply { events.forEach { justConsume(it, null, false) } }

    /**
     * Pads the hex form of n to 64 characters; for example, key(10) is 63 zeros followed by "a".
     */
    private fun key(n: Int) = n.toString(16).padStart(64, '0')

    @Test
    fun aCycleIsWalkedOnceAndADiamondReachesItsSharedChildOnce() {
        val cycle = cacheOf(folder("a", "b"), folder("b", "a"))
        // With a holding b and b holding a, the walk yields a and b and does not go back to a.
        assertEquals(listOf("a", "b"), DrssTree.walk(address("a"), cycle).map { it.address.dTag })

        // a holds b and c; both hold d: d is kept once, under the first path (b) at depth 2.
        val diamond = cacheOf(folder("a", "b", "c"), folder("b", "d"), folder("c", "d"), folder("d"))
        val walked = DrssTree.walk(address("a"), diamond)
        // The order is depth first: d is listed under b before the walk turns to c.
        assertEquals(listOf("a", "b", "d", "c"), walked.map { it.address.dTag })
        // The parent is the folder through which d was first reached, not c.
        assertEquals(address("b"), walked.single { it.address.dTag == "d" }.parent)
    }

    @Test
    fun theWalkStopsAtNineLevels() {
        // A chain of twelve folders f0 -> f1 -> ... -> f11.
        val chain = cacheOf(*Array(12) { i -> if (i < 11) folder("f$i", "f${i + 1}") else folder("f$i") })
        val walked = DrssTree.walk(address("f0"), chain)
        // f0 at depth 0 through f8 at depth 8 make nine levels, so f9 to f11 are never reached.
        assertEquals((0..8).map { "f$it" }, walked.map { it.address.dTag })
        assertEquals(8, walked.last().depth)
    }

    @Test
    fun theFolderFeedReadsTheAuthorsUnderItThroughOutboxesOrTheProxy() {
        // River holds a feed list rather than another folder, and the authors come from that
        // list's p tags.
        val feedList = feeds("news", key(1), key(2))
        val river = signed(DrssListFolderEvent.build("river", "River", listOf(ATag(feedList.address(), null))))
        val cache = cacheOf(river, feedList)
        // One empty flow is passed for all three relay-set parameters.
        val none = MutableStateFlow(emptySet<NormalizedRelayUrl>())
        // With every relay set empty, the start value is the outbox filter.
        val outbox = DrssFolderFeedFlow(river.address(), none, none, none, cache).startValue()
        assertIs<AuthorsByOutboxTopNavFilter>(outbox)
        assertEquals(setOf(key(1), key(2)), outbox.authors)

        // A non-empty third set alone switches the flow to the proxy filter, which reads the same
        // authors.
        val proxy = MutableStateFlow(setOf(RelayUrlNormalizer.normalizeOrNull("wss://proxy.example")!!))
        val viaProxy = DrssFolderFeedFlow(river.address(), none, none, proxy, cache).startValue()
        assertIs<AuthorsByProxyTopNavFilter>(viaProxy)
        assertEquals(setOf(key(1), key(2)), viaProxy.authors)
    }

    @Test
    fun readWriteListsClipsAndFollowIntoAFolderGoThroughTheAccountToTheRelay() {
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        // SupervisorJob keeps one failed child coroutine from cancelling the account's other work
        // in this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            client.connect(setOf(relayUrl))
            val cache = LocalCache()
            // The account signs with the same private key, so what it publishes matches filters on
            // authors = me.
            val account = Account(AccountSettings(KeyPair(signer.keyPair.privKey), setOf(relayUrl)), signer, client, scope, cache)
            val drss = account.drss
            val news = feeds("news", key(3))
            val river = signed(DrssListFolderEvent.build("river", "River", listOf(ATag(news.address(), null))))
            // News and river are published first so the account knows them before they are chosen
            // as lists.
            listOf(news, river).forEach { account.sendMyPublicAndPrivateOutbox(it) }

            runBlocking {
                drss.setReadWriteLists(river.address(), river.address(), account)
                // Waits for the local state first, polling every 20 ms for up to 10 seconds, and
                // only then checks the relay.
                withTimeout(10_000) { while (drss.writeList.value != river.address()) delay(20) }
                val stored = withTimeout(10_000) { relayHas(relay, Filter(kinds = listOf(DrssReadWriteListsEvent.KIND), authors = listOf(me))) }
                // A round trip through JSON proves the stored event parses back into its typed
                // class.
                val parsed = assertIs<DrssReadWriteListsEvent>(Event.fromJson(stored.toJson()))
                assertEquals(river.address(), parsed.readList()?.address)
                assertEquals(river.address(), parsed.writeList()?.address)

                // Following another feed list files it into the write folder, whose new version reaches the relay.
                val talk = feeds("talk", key(4))
                account.sendMyPublicAndPrivateOutbox(talk)
                // followList returns true once it has filed the feed list into the write folder.
                assertEquals(true, drss.followList(talk.address(), account))
                withTimeout(10_000) {
                    val folders = Filter(kinds = listOf(DrssListFolderEvent.KIND), authors = listOf(me))
                    // Rebuilds each stored folder event as a DrssListFolderEvent to read its child
                    // addresses, looping until a version that holds talk arrives.
                    while (relay.query(listOf(folders)).none { talk.address().toValue() in DrssListFolderEvent(it.id, it.pubKey, it.createdAt, it.tags, it.content, it.sig).childAddressIds() }) delay(20)
                }

                // The episode note is only an address; no event for it is in the cache.
                val episode = cache.getOrCreateAddressableNote(Address(30023, key(5), "ep1"))
                // The clip runs from 61,000 to 95,500 ms, that is, from 1:01 to 1:35.5.
                drss.saveClip(episode, 61_000, 95_500, "the best part", account)
                val clipEvent = withTimeout(10_000) { relayHas(relay, Filter(kinds = listOf(DrssClip.KIND), authors = listOf(me))) }
                val clip = assertIs<DrssClip>(Event.fromJson(clipEvent.toJson()))
                assertEquals(episode.address, clip.episode()?.address)
                assertEquals(61_000L to 95_500L, clip.startMillis() to clip.endMillis())
                assertEquals("the best part", clip.quote())
            }
        } finally {
            // Cleanup runs even when an assertion fails, so no relay or client outlives the test.
            scope.cancel()
            client.close()
            relay.stop(1000)
        }
    }

    /**
     * Polls every 20 ms until the relay returns a match. It has no limit of its own, so every
     * caller wraps it in withTimeout.
     */
    private suspend fun relayHas(
        relay: LocalRelay,
        filter: Filter,
    ): Event {
        while (true) {
            relay.query(listOf(filter)).firstOrNull()?.let { return it }
            delay(20)
        }
    }
}
