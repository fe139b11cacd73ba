/*
 * Runs the Concord community feature end to end between real Account logins, each owning its own
 * NostrClient, against one LocalRelay that is started fresh for each test. The owner acts through
 * `a.concord` to create communities, channels, invites, pins and keys. Members see those changes
 * only after relay delivery, so tests poll their sessions with `waitFor` or Compose `waitUntil`.
 * The fields are shared per test: `start` must run before any login, because `login` reads the
 * relay's port and the temp folder. `stop` then cancels the scope, closes every collected client,
 * stops the relay and clears the home property. UI tests render the Concord screens with
 * `runUiTest` and catch navigation through INav objects that record the routes they receive.
 */
package com.bririria.amethyst.commons.concord

import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.actions.ConcordActions
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.ConcordInviteResult
import com.bririria.amethyst.commons.model.ConcordRevokeResult
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.service.uploads.saveBlossomServers
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.privateDM.send.upload.SuccessfulUploads
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordImageUploader
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.sendConcordUploads
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.concordImagesOf
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord04Roles.ConcordLimits
import com.bririria.quartz.concord.cord05Invites.ParsedInviteLink
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordChannelScreen
import androidx.compose.ui.test.performClick
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordInviteScreen
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.model.rooms.roomFor
import com.bririria.amethyst.desktop.ui.AppNavigator
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.ConcordHomeScreen
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Concord between accounts of this program, each with its own relay client, on the relay stand-in. */
class ConcordTest {
    /**
     * Recreated in `start`; `relayUrl` reads its `boundPort`, so calling `login` before `start`
     * throws the lateinit exception.
     */
    private lateinit var relay: LocalRelay
    /**
     * Per-test temporary directory; `login` makes a subfolder named after the account, so reusing
     * a name in one test would point two logins at the same preference store.
     */
    private lateinit var folder: File
    /**
     * Every client made by `login` is collected here so that `stop` can close them all.
     */
    private val clients = ArrayList<NostrClient>()
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others; the same scope
     * is handed to each AccountSessionManager and to AppNavigator.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeTest
    fun start() {
        // `startAndWait` returns only once the relay is listening, so `boundPort` is ready for
        // `relayUrl`.
        relay = LocalRelay().startAndWait()
        folder = Files.createTempDirectory("concord").toFile()
        // Points the program's home property at the temp folder for this test; `stop` clears it
        // again.
        System.setProperty("amethyst.home", folder.path)
    }

    @AfterTest
    fun stop() {
        // The scope is cancelled first, so its coroutines stop before the clients and the relay
        // they use are closed.
        scope.cancel()
        clients.forEach { it.close() }
        relay.stop(1000)
        System.clearProperty("amethyst.home")
    }

    /**
     * The port changes from test to test, so the URL is built again on every call; `!!` fails the
     * test if normalization returns null.
     */
    private fun relayUrl() = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!

    /**
     * Logs in a new account with a random key, so each call yields a distinct user. The account
     * has its own client, a preference store named "accounts" in its own folder, a secret.key
     * file, and this test's relay as its only relay. `runBlocking` holds the test thread until
     * login finishes.
     */
    private fun login(name: String): Account {
        val client = NostrClient().also { clients += it }
        val dir = File(folder, name).apply { mkdirs() }
        val prefs = LocalPreferences(AppPreferenceStores(dir).getDataStore("accounts"), SecretEncryption(dir.resolve("secret.key")))
        return runBlocking { AccountSessionManager(client, prefs, scope, setOf(relayUrl())).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
    }

    /**
     * Polls up to 150 times, 100 ms apart (about 15 seconds), and returns as soon as the condition
     * holds. After the last try it throws an AssertionError that names `what`.
     */
    private fun waitFor(
        what: String,
        condition: () -> Boolean,
    ) = runBlocking {
        repeat(150) {
            if (condition()) return@runBlocking
            delay(100)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** A's community with B in it through an invite link; the id, and the general channel's id. */
    private fun communityWithMember(
        a: Account,
        b: Account,
    ): Pair<String, String> {
        // Order matters: the community is created on the single test relay, an invite is minted,
        // and B must get Joined. Only then does B's session exist and can be polled for the state.
        val id = runBlocking { a.concord.createConcordCommunity("Rivendell", "elves", null, null, listOf(relayUrl().url)) }
        val link = runBlocking { a.concord.mintConcordInvite(id) }
        assertIs<ConcordInviteResult.Joined>(runBlocking { b.concord.joinConcordViaInvite(link) })
        // After a Joined result B holds a session for the id; `!!` fails the test otherwise.
        val session = b.concordSessions.sessionFor(id)!!
        waitFor("B reads the state") { session.state.value?.name == "Rivendell" }
        // `single()` throws unless the new community has exactly one channel; that channel's id is
        // returned as the general channel.
        return id to session.state.value!!.channels.keys.single()
    }

    @Test
    fun aNameIsMeasuredInUtf8BytesAndAnOverlongChannelNameIsRefused() {
        // "é" is 2 bytes in UTF-8, so 32 of them make 64 bytes and fit, while 33 make 66 and do
        // not. Sixty-five ASCII "x" (65 bytes) are then refused for both a channel and a community
        // name.
        assertTrue(ConcordLimits.nameFits("é".repeat(32)))
        assertEquals(66, ConcordLimits.utf8Size("é".repeat(33)))
        assertTrue(!ConcordLimits.nameFits("é".repeat(33)))
        val a = login("a")
        val id = runBlocking { a.concord.createConcordCommunity("Shire", "", null, null, listOf(relayUrl().url)) }
        assertFailsWith<IllegalArgumentException> { runBlocking { a.concord.createConcordChannel(id, "x".repeat(65), false, "members") } }
        assertFailsWith<IllegalArgumentException> { runBlocking { a.concord.createConcordCommunity("y".repeat(65), "", null, null, listOf(relayUrl().url)) } }
    }

    @Test
    fun aChangeNoRelayTookLeavesTheOwnersStateAsItWas() {
        val a = login("a")
        val id = runBlocking { a.concord.createConcordCommunity("Shire", "", null, null, listOf(relayUrl().url)) }
        // Stopping the relay after creation makes the next publish find no relay.
        relay.stop(1000)
        assertFailsWith<IllegalStateException> { runBlocking { a.concord.createConcordChannel(id, "lore", false, "members") } }
        // The failed channel creation must leave the owner's state with only the general channel,
        // so state changes only after a relay accepts.
        assertEquals(1, a.concordSessions.sessionFor(id)!!.state.value!!.channels.size)
    }

    @Test
    fun anInviteLinkParsesAndBrokenOnesAreRefused() {
        // Signer and token are each 64 hex characters, the lengths the parser accepts in the round
        // trip below.
        val signer = "ab".repeat(32)
        val token = "cd".repeat(32)
        // Building the link with `toLink` and parsing it back must keep the signer, the token and
        // the relays in their order.
        val link = ParsedInviteLink(signer, ParsedInviteLink.Fragment(token, listOf("ws://127.0.0.1:7777/", "wss://relay.example/"))).toLink()
        val parsed = assertNotNull(ConcordActions.parseInviteLink(link))
        assertEquals(signer, parsed.linkSignerPubKey)
        assertEquals(token, parsed.fragment.token)
        assertEquals(listOf("ws://127.0.0.1:7777/", "wss://relay.example/"), parsed.fragment.relays)
        // Refused in turn: a link with an https scheme, a signer cut to 60 characters, a link with
        // no fragment, and one whose relay list holds an https URL.
        assertNull(ConcordActions.parseInviteLink("https://example.com/invite/$signer#t=$token"))
        assertNull(ConcordActions.parseInviteLink("concord:invite/${signer.take(60)}#t=$token"))
        assertNull(ConcordActions.parseInviteLink("concord:invite/$signer"))
        assertNull(ConcordActions.parseInviteLink("concord:invite/$signer#t=$token&r=https%3A%2F%2Fexample.com"))
    }

    @Test
    fun theOwnerAddsRenamesConvertsAndDeletesChannelsAndTheMemberSeesIt() {
        val a = login("a")
        val b = login("b")
        val (id, general) = communityWithMember(a, b)
        // B's state flow is read directly, so each `waitFor` below sees updates as they arrive.
        val bState = b.concordSessions.sessionFor(id)!!.state
        runBlocking {
            a.concord.createConcordChannel(id, "lore", false, "members")
            a.concord.createConcordChannel(id, "council", false, "members")
        }
        // One general channel plus the two new ones makes three.
        waitFor("B sees three channels") { bState.value!!.channels.size == 3 }
        // Maps each name to its channel id as B sees it, so the ids stay usable after "lore" is
        // renamed.
        val byName = bState.value!!.channels.entries.associate { it.value.definition.name to it.key }
        runBlocking {
            a.concord.renameConcordChannel(id, byName.getValue("lore"), "songs")
            a.concord.privatizeConcordChannel(id, byName.getValue("council"), "members")
            a.concord.deleteConcordChannel(id, general, "general")
        }
        // Deleting general takes B's count from three to two.
        waitFor("B sees the changes") { bState.value!!.channels.size == 2 }
        val channels = bState.value!!.channels
        assertEquals("songs", channels.getValue(byName.getValue("lore")).definition.name)
        assertTrue(channels.getValue(byName.getValue("council")).definition.private)
        // Only the owner changes the community.
        assertFailsWith<IllegalStateException> { runBlocking { b.concord.createConcordChannel(id, "mine", false, "members") } }
    }

    @Test
    fun membersChatWithEncryptedPicturesAndTheOwnerUnpinsAMessage() {
        // The local blob server is stopped in `finally`, so a failed assertion does not leave it
        // running.
        val blossom = LocalBlossom().start()
        try {
            val a = login("a")
            val b = login("b")
            val (id, channel) = communityWithMember(a, b)
            runBlocking { a.concord.sendConcordChannelMessage(id, channel, "Welcome, friend") }
            val bChannel = b.concordSessions.sessionFor(id)!!.channel(channel)
            waitFor("B reads A's message") { bChannel.notes.values.any { it.event?.content == "Welcome, friend" } }

            // B's upload server list is set to the local blob server, so the encrypted upload goes
            // there.
            runBlocking { b.saveBlossomServers(listOf(blossom.baseUrl)) }
            val picture = File(folder, "pic.png")
            // A 40×30 image with one red pixel at (3, 4); reading that pixel back after decryption
            // shows the round trip kept the content.
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, Color.RED.rgb) }, "png", picture)
            val bViewModel = AccountViewModel(b)
            runBlocking {
                // Uploads the picture encrypted and gets a pointer. `sendConcordUploads` then
                // posts it to the channel as a message, with an empty completion callback.
                val pointer = ConcordImageUploader(b).uploadEncrypted(SelectedMedia.ofFile(picture), bViewModel.host.mediaUploader)
                sendConcordUploads(listOf(SuccessfulUploads(pointer, "image/png")), bViewModel, id, channel) {}
            }
            val aChannel = a.concordSessions.sessionFor(id)!!.channel(channel)
            // A waits for any note whose tags `concordImagesOf` reads as at least one image.
            waitFor("A reads B's picture") { aChannel.notes.values.any { concordImagesOf(it.event?.tags ?: emptyArray()).isNotEmpty() } }
            val image = aChannel.notes.values.firstNotNullOf { n -> concordImagesOf(n.event?.tags ?: emptyArray()).firstOrNull() }
            // The bytes are fetched straight from the server's URL, so `decryptOrNull` is working
            // on the stored blob.
            val blob = URI(image.url).toURL().readBytes()
            val opened = assertNotNull(image.decryptOrNull(blob))
            assertEquals(Color.RED.rgb, ImageIO.read(opened.inputStream()).getRGB(3, 4))
            // With one bit changed, `decryptOrNull` must return null rather than altered bytes.
            assertNull(ImagePointerTamper.flipFirst(blob).let(image::decryptOrNull))

            // No pin action exists in the program: the owner's state carries the pin.
            val pinned = aChannel.notes.values.first { it.event?.content == "Welcome, friend" }.idHex
            // The whole pins map is replaced: this channel maps to the one pinned rumor id.
            runBlocking { a.concord.updateConcordState(id) { it.copy(pins = mapOf(channel to mapOf(pinned to 0L))) } }
            waitFor("B lists the pin") { b.concord.concordChannelPins(id, channel)?.rumorIds == setOf(pinned) }
            // B's session must hold the pinned message itself, not only its id in the pin list.
            assertTrue(b.concordSessions.sessionFor(id)!!.holdsRumor(pinned))
            runBlocking { a.concord.unpinConcordRumor(id, channel, pinned) }
            waitFor("B's pins empty") { b.concord.concordChannelPins(id, channel)?.rumorIds?.isEmpty() == true }
        } finally {
            blossom.stop()
        }
    }

    @Test
    fun afterTheOwnerRotatesAPrivateChannelsKeyTheMemberStillReadsOldAndNewMessages() {
        val a = login("a")
        val b = login("b")
        val (id, channel) = communityWithMember(a, b)
        // Making the channel private gives B exactly one key for it, which `waitFor` checks.
        runBlocking { a.concord.privatizeConcordChannel(id, channel, "members") }
        val bSession = b.concordSessions.sessionFor(id)!!
        waitFor("B holds the private key") { bSession.entry.channelKeys[channel]?.size == 1 }
        runBlocking { a.concord.sendConcordChannelMessage(id, channel, "before") }
        // Rotation adds a key instead of replacing one, so B ends with two and can still open
        // "before".
        runBlocking { a.concord.rotateConcordChannelKey(id, channel) }
        waitFor("B holds the new key") { bSession.entry.channelKeys[channel]?.size == 2 }
        val sent = runBlocking { a.concord.sendConcordChannelMessage(id, channel, "after") }
        val bChannel = bSession.channel(channel)
        waitFor("B reads both") { bChannel.notes.values.mapNotNull { it.event?.content }.containsAll(listOf("before", "after")) }
        // The new message went out under a plane of the new key only.
        val planes = bSession.keysOf(channel).map { com.bririria.quartz.concord.cord03Channels.ConcordChannelKeyring.planeAddress(it) }
        assertEquals(3, planes.toSet().size)
        assertEquals("after", sent.content)
        // A public channel's key comes from the community: it has none to rotate.
        runBlocking { a.concord.publicizeConcordChannel(id, channel) }
        assertFailsWith<IllegalStateException> { runBlocking { a.concord.rotateConcordChannelKey(id, channel) } }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theHomesFormRefusesAnOverlongNameAndCreatesTheCommunity() {
        val a = login("a")
        // Records every route the screen navigates to; all other INav calls go to EmptyNav.
        val opened = ArrayList<Route>()
        val nav =
            object : INav by EmptyNav() {
                override fun nav(route: Route) {
                    opened += route
                }
            }
        runUiTest {
            setContent { ConcordHomeScreen(AccountViewModel(a), nav) }
            onNodeWithText("Create a server").performClick()
            val nameField = onNode(hasSetTextAction() and hasText("Name"))
            // Sixty-five bytes is over the name limit, so the Create button must be disabled.
            nameField.performTextInput("x".repeat(65))
            onNodeWithText("Create").assertIsNotEnabled()
            nameField.performTextClearance()
            nameField.performTextInput("Rivendell")
            // Scrolling first brings the button into view before the click.
            onNodeWithText("Create").assertIsEnabled().performScrollTo().performClick()
            // Creation finishes when the screen navigates, so the test waits up to 15 seconds for
            // the first route.
            waitUntil(timeoutMillis = 15_000) { opened.isNotEmpty() }
        }
        // `single()` checks that exactly one community was created.
        val entry = a.concordChannelList.liveCommunities.value.single()
        assertEquals(listOf<Route>(Route.ConcordServer(entry.id)), opened)
        assertEquals("Rivendell", entry.name)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun thePastedLinkAsksForConsentJoinsAndOpensTheCommunity() {
        val a = login("a")
        val b = login("b")
        val id = runBlocking { a.concord.createConcordCommunity("Rivendell", "", null, null, listOf(relayUrl().url)) }
        val link = runBlocking { a.concord.mintConcordInvite(id) }
        val opened = ArrayList<Route>()
        val nav =
            object : INav by EmptyNav() {
                // The invite screen leaves through `popUpTo`, so only that call is recorded; the
                // `upTo` class is ignored.
                override fun popUpTo(
                    route: Route,
                    upTo: KClass<out Route>,
                ) {
                    opened += route
                }
            }
        runUiTest {
            setContent { ConcordInviteScreen(link, AccountViewModel(b), nav) }
            // Before joining, the screen shows the link's relays and B still has no community, so
            // nothing is joined until "Join server" is pressed.
            onNodeWithText("Relays: ${relayUrl().url}").assertExists()
            assertTrue(b.concordChannelList.liveCommunities.value.isEmpty())
            onNodeWithText("Join server").performClick()
            waitUntil(timeoutMillis = 15_000) { opened.isNotEmpty() }
        }
        assertEquals(listOf<Route>(Route.ConcordServer(id)), opened)
        // After the click B lists exactly the invited community.
        assertEquals(listOf(id), b.concordChannelList.liveCommunities.value.map { it.id })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theChannelListsItsPinsJumpsToOneAndTheOwnerUnpinsIt() {
        val a = login("a")
        val id = runBlocking { a.concord.createConcordCommunity("Rivendell", "", null, null, listOf(relayUrl().url)) }
        // A new community's only channel.
        val channel = a.concordSessions.sessionFor(id)!!.state.value!!.channels.keys.single()
        val message = runBlocking { a.concord.sendConcordChannelMessage(id, channel, "Remember the council") }
        // Pinned through the state directly, with no member involved, so the screen starts with
        // one pin.
        runBlocking { a.concord.updateConcordState(id) { it.copy(pins = mapOf(channel to mapOf(message.id to 0L))) } }
        runUiTest {
            setContent { ConcordChannelScreen(id, channel, AccountViewModel(a), EmptyNav()) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Pins (1)")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Pins (1)").performClick()
            // "Jump" must close the pin list: the "Pinned messages" heading disappears.
            onNodeWithText("Jump").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Pinned messages")).fetchSemanticsNodes().isEmpty() }
            // The list is reopened to unpin. The label then falls to "Pins (0)", and the owner's
            // stored pin set must be empty.
            onNodeWithText("Pins (1)").performClick()
            onNodeWithText("Unpin").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Pins (0)")).fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals(emptySet(), a.concord.concordChannelPins(id, channel)?.rumorIds)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aMessageTogglesTheUsersReactionChipAndAReplyRaisesItsMinichatCount() {
        val a = login("a")
        val b = login("b")
        val (id, channel) = communityWithMember(a, b)
        val message = runBlocking { a.concord.sendConcordChannelMessage(id, channel, "Who rides?") }
        // The same Note object is used for B's reaction and reply and for the final reaction
        // check.
        val note = a.cache.getOrCreateNote(message.id)
        // A real AppNavigator is used, so its `current` route can be checked after the tap on the
        // reply count.
        val nav = AppNavigator(scope)
        runUiTest {
            setContent { ConcordChannelScreen(id, channel, AccountViewModel(a), nav) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Who rides?")).fetchSemanticsNodes().isNotEmpty() }
            // B reacts through its own view model, so A's screen first shows B's chip with no
            // count.
            AccountViewModel(b).reactToOrDelete(note, "🔥")
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("🔥")).fetchSemanticsNodes().isNotEmpty() }
            // A's tap joins B's reaction; a second tap deletes A's instead of adding one.
            onNodeWithText("🔥").performClick()
            // A's tap adds a second reaction, so a "2" count appears.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("2")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("🔥").performClick()
            // The second tap removes A's reaction, so the "2" goes away again.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("2")).fetchSemanticsNodes().isEmpty() }
            // B replies in the message's room; the card must then show "1 reply".
            runBlocking { note.roomFor(b)!!.reply(b, note, "Aragorn") }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("1 reply")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("1 reply").performClick()
        }
        // Tapping the reply count opens the minichat for the original message.
        assertEquals(Route.ChatMinichat(message.id), nav.current)
        // Only B's reaction is left after A's toggle.
        assertEquals(listOf(b.pubKey), note.reactions["🔥"]?.map { it.author?.pubkeyHex })
    }

    @Test
    fun aRevokedLinkRefusesTheNextAccount() {
        val a = login("a")
        val b = login("b")
        val c = login("c")
        val id = runBlocking { a.concord.createConcordCommunity("Rivendell", "", null, null, listOf(relayUrl().url)) }
        val link = runBlocking { a.concord.mintConcordInvite(id) }
        assertIs<ConcordInviteResult.Joined>(runBlocking { b.concord.joinConcordViaInvite(link) })
        // Exactly one invite exists; its token is the one in the link.
        val token = a.concord.invitesFor(id).single().token
        assertEquals(ConcordRevokeResult.REVOKED, runBlocking { a.concord.revokeConcordInvite(id, token) })
        // Revoking the same token a second time reports NOT_FOUND, so revocation cannot be
        // repeated.
        assertEquals(ConcordRevokeResult.NOT_FOUND, runBlocking { a.concord.revokeConcordInvite(id, token) })
        // C gets Revoked and joins nothing, even though B had already joined with the same link.
        assertIs<ConcordInviteResult.Revoked>(runBlocking { c.concord.joinConcordViaInvite(link) })
        assertTrue(c.concordChannelList.liveCommunities.value.isEmpty())
        // Swapping in another 64-character token gives InvalidLink, not Revoked, so an unknown
        // token is told apart from a revoked one.
        assertIs<ConcordInviteResult.InvalidLink>(runBlocking { c.concord.joinConcordViaInvite(link.replace(token, "00".repeat(32))) })
    }
}

/** A blob with its first byte changed, which no pointer opens. */
private object ImagePointerTamper {
    /**
     * Works on a copy, so the original blob stays intact; XOR with 1 flips the lowest bit of the
     * first byte.
     */
    fun flipFirst(blob: ByteArray): ByteArray = blob.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() }
}
