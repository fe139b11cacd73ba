/*
 * Two tests of NIP-29 group cards. In the first, a kind 9 message with an `h` tag shows its
 * group's name from kind 39000 metadata, and clicks on the name and the relay chip are recorded as
 * routes. In the second, a closed group is created on a local groups relay. The invite dialog must
 * then give a naddr link with a 12-character code that the relay logs as registered.
 */
package com.bririria.amethyst.commons.nip29RelayGroups

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup.InviteRelayGroupDialog
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class RelayGroupCardsTest {
    /**
     * Signs the group metadata the way the relay would.
     */
    private val relayKey = NostrSignerInternal(KeyPair())
    private val author = NostrSignerInternal(KeyPair())
    /**
     * No relay is started at this address in the first test; it only labels the cache entries and
     * the relay chip.
     */
    private val relay = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:4929")!!

    private fun event(
        signer: NostrSignerInternal,
        kind: Int,
        content: String,
        vararg tags: Array<String>,
    ): Event = Event.fromJson(signer.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), content).toJson())

    /**
     * Delegates everything to EmptyNav except `nav`, which records each route in order.
     */
    private class RecordingNav : com.bririria.amethyst.commons.ui.navigation.navs.INav by EmptyNav() {
        val routes = ArrayList<Route>()

        override fun nav(route: Route) {
            routes += route
        }
    }

    @Test
    fun aGroupMessageInAColumnShowsItsGroupWhichOpensTheGroupAndTheRelayChipTheRelay() =
        runUiTest {
            LocalCache.justConsume(event(relayKey, 39000, "", arrayOf("d", "card1"), arrayOf("name", "Rustaceans")), relay, true)
            // The `h` tag ties the message to the "card1" group.
            val message = event(author, 9, "anyone tried the new borrow checker?", arrayOf("h", "card1"))
            LocalCache.justConsume(message, relay, true)
            val nav = RecordingNav()
            setContent { Column { NoteCompose(LocalCache.getNoteIfExists(message.id)!!, mockAccountViewModel(), nav) } }

            onNodeWithText("anyone tried the new borrow checker?").assertExists()
            onNodeWithText("Rustaceans").performClick()
            // The chip shows host and port without the scheme.
            onNodeWithText("127.0.0.1:4929").performClick()
            // The first route comes from the group name and the last from the chip.
            assertEquals(Route.RelayGroup("card1", relay.url), nav.routes.first())
            assertEquals(Route.RelayGroupServer(relay.url), nav.routes.last())
        }

    @Test
    fun theInviteOfAClosedGroupIsItsNaddrWithACodeThatTheRelayRegisters() {
        // Synchronized because the relay's log callback appends while the test polls it below.
        val log = Collections.synchronizedList(ArrayList<String>())
        val groupsRelay = LocalRelay(log = { log.add(it) }, groups = true).startAndWait()
        val url = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${groupsRelay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val keys = KeyPair()
            val account = Account(AccountSettings(keys, setOf(url)), NostrSignerInternal(keys), client, scope)
            val groupId: GroupId = runBlocking { account.createRelayGroup(url, "Closed circle", closed = true) }
            // Polls every 50 ms for the metadata kind with the group's `d` tag, and `withTimeout`
            // fails after 10 seconds.
            val metadata =
                runBlocking {
                    withTimeout(10_000) {
                        var found: Event? = null
                        while (found == null) {
                            found = groupsRelay.query(listOf(Filter(kinds = listOf(GroupMetadataEvent.KIND), tags = mapOf("d" to listOf(groupId.id))))).firstOrNull()
                            delay(50)
                        }
                        found
                    }
                }
            // Cached metadata lets the channel know the group is closed.
            LocalCache.justConsume(metadata, url, true)
            val channel = LocalCache.getOrCreateRelayGroupChannel(groupId)
            assertTrue(channel.isClosed())

            runUiTest {
                setContent { InviteRelayGroupDialog(channel, AccountViewModel(account)) {} }
                // Reads the full text of the node that shows the "nostr:naddr" link.
                val link = onNodeWithText("nostr:naddr", substring = true).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
                val code = link.substringAfter("?invite=")
                // The code is whatever follows "?invite=", here 12 characters.
                assertEquals(12, code.length)
                onNodeWithText(code).assertExists()
                // Only the part before "?" is parsed as the naddr.
                val naddr = Nip19Parser.uriToRoute(link.substringBefore("?"))!!.entity as NAddress
                assertEquals(GroupMetadataEvent.KIND, naddr.kind)
                assertEquals(groupId.id, naddr.dTag)
                // The naddr's author is the relay's group signer, not the account that created the
                // group.
                assertEquals(groupsRelay.groupSigner.pubKey, naddr.author)
                assertEquals(listOf(url), naddr.relay)
                // Waits until the relay logs that this exact code was registered.
                runBlocking { withTimeout(10_000) { while (log.toList().none { "invite code $code registered" in it }) delay(50) } }
            }
        } finally {
            scope.cancel()
            client.close()
            groupsRelay.stop(1000)
        }
    }
}
