/*
 * Drives one encrypted group between two accounts that share one local relay and one local Blossom
 * server. A works through the composed shell, and B works directly through its account's
 * marmotGroups. Setup logs both in, gives A a Blossom server list, and starts B's group handling
 * with its key-package relay list saved. One long UI block then runs its steps in order, each
 * relying on the state the one before left: key package, group creation and messages, a forged
 * event, a poll and its tally, admin revocation, message removal and an encrypted group picture.
 * Every wait goes through waitFor.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.marmot.foundation.appEvents.MarmotPolls
import com.bririria.marmot.foundation.appEvents.MarmotSystemEvent
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.marmot.client.MarmotIngestResult
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A (through the program's screens) and B (through the same account code) share a group on the relay stand-in. */
@OptIn(ExperimentalTestApi::class)
class MarmotGroupsTest {
    /**
     * Labels the condition so a timeout names the step that stalled; every wait in this test
     * shares the 20-second limit.
     */
    private fun ComposeUiTest.waitFor(
        what: String,
        check: () -> Boolean,
    ) = waitUntil(what, timeoutMillis = 20_000) { check() }

    /**
     * Uses a substring match, so the text also counts inside a longer line such as a tally or
     * caption, and any number of matching nodes counts.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun createChatPollRevokeRemoveAndTheEncryptedIcon() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val blossom = LocalBlossom(log = {}).start()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modulesA = DesktopAppModules(client, relays, Files.createTempDirectory("marmotA").toFile())
        // Both module sets share one client and relay list but keep their state in separate
        // temporary folders, so A and B are independent accounts.
        val modulesB = DesktopAppModules(client, relays, Files.createTempDirectory("marmotB").toFile())
        // Only A's modules get services, since only A is composed on screen.
        val services = DesktopAppServices(modulesA)
        val bKeys = KeyPair()
        val bHex = bKeys.pubKey.toHexKey()
        try {
            runBlocking {
                modulesA.sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey()))
                // B logs in with keys the test holds, so bHex can address B's member row and admin
                // entry later.
                modulesB.sessionManager.login(NSec.create(bKeys.privKey!!.toHexKey()))
            }
            val a: Account = modulesA.sessionManager.loggedInAccount()!!
            val b: Account = modulesB.sessionManager.loggedInAccount()!!
            runBlocking {
                // A's Blossom server list names the local server, which is where the group picture
                // checked at the end is stored.
                a.sendMyPublicAndPrivateOutbox(a.sign(BlossomServersEvent.build(listOf(blossom.baseUrl))))
                // B's group handling is started before the UI, so B can receive the group A
                // creates below.
                b.marmotGroups.start()
                b.marmotGroups.saveKeyPackageRelayListFromOutbox()
            }
            // Returns B's first group, or null until B has joined one; only one group is ever
            // created here.
            fun bGroup() = b.marmotGroups.groups.value.values.firstOrNull()
            runUiTest {
                setContent { AppContent(modulesA.sessionManager) { AppShell(it, modulesA.sessionManager, modulesA, services, client, relays) } }
                onNodeWithContentDescription("Encrypted groups").performScrollTo().performClick()
                // A saves the key-package relay list and publishes a key package.
                onNodeWithTag("publishKeyPackage").performClick()
                // The click must produce both a kind 443 and a kind 10051 event from A on the
                // relay.
                waitFor("A's key package") { relay.query(listOf(Filter())).any { it.kind == 443 && it.pubKey == a.pubKey } && relay.query(listOf(Filter())).any { it.kind == 10051 && it.pubKey == a.pubKey } }

                // A creates a group with B; both exchange messages.
                onNodeWithTag("groupName").performTextInput("Trip")
                // B is named by the npub encoding of its hex key.
                onNodeWithTag("groupMembers").performTextInput(NPub.create(bHex))
                onNodeWithTag("createGroup").performClick()
                onNodeWithTag("composer").performTextInput("hello B")
                onNodeWithTag("send").performClick()
                waitFor("B reads A's message") { bGroup()?.messages?.any { it.content == "hello B" } == true }
                val groupId = bGroup()!!.id
                // The relay holds a kind 445 event whose h tag is the group id, yet no stored
                // content contains the plaintext, so the message travelled only in encrypted form.
                assertTrue(relay.query(listOf(Filter())).any { it.kind == 445 && it.tags.any { t -> t[0] == "h" && t[1] == groupId } } && relay.query(listOf(Filter())).none { it.content.contains("hello B") })
                // A group event sealed under another secret is told apart from an unknown group's.
                val forged = runBlocking { NostrSignerInternal(KeyPair()).sign(EventTemplate<Event>(1, 445, arrayOf(arrayOf("h", groupId)), Nip44v2.encrypt("{}", ByteArray(32)))) }
                // ingest answers UndecryptableOuter carrying the group id, so the group is
                // recognised by its h tag even though the outer layer does not open.
                assertEquals(MarmotIngestResult.UndecryptableOuter(groupId, 1), runBlocking { b.marmotGroups.ingest(forged) })
                // B sends through its account code, not the screen; the inner event is kept
                // because its id names the remove button later.
                val hi = runBlocking { b.marmotGroups.sendText(groupId, "hi A") }.innerEvent
                waitFor("A reads B's message") { shows("hi A") }

                // A poll with two equal options cannot be sent; A sends one, B votes, both see the tally.
                onNodeWithTag("openPoll").performClick()
                onNodeWithTag("pollQuestion").performTextInput("Go?")
                onNodeWithTag("pollOption0").performTextInput("Yes")
                // "Yes" and "yes" differ only in case, and the assertion below expects sendPoll to
                // be disabled, so options count as equal regardless of case.
                onNodeWithTag("pollOption1").performTextInput("yes")
                // Lets recomposition update the button's enabled state before the assertion reads
                // it.
                waitForIdle()
                onNodeWithTag("sendPoll").assertIsNotEnabled()
                onNodeWithTag("pollOption1").performTextClearance()
                onNodeWithTag("pollOption1").performTextInput("No")
                waitForIdle()
                onNodeWithTag("sendPoll").performScrollTo().assertIsEnabled().performClick()
                waitFor("B gets the poll") { bGroup()!!.messages.any { it.kind == MarmotPolls.KIND_POLL } }
                val poll = bGroup()!!.messages.first { it.kind == MarmotPolls.KIND_POLL }
                // B votes for option id "1", which is pollOption1, "No"; that is why the tally
                // below shows "No: 1".
                runBlocking { b.marmotGroups.vote(groupId, poll.id, listOf("1")) }
                // A's vote button is found by a tag built from the option text.
                onNodeWithTag("vote-Yes").performClick()
                waitFor("A's tally") { shows("No: 1") && shows("Yes: 1") }
                // Two responses are expected in B's group: B's own vote and A's.
                waitFor("B sees A's vote") { bGroup()!!.messages.count { it.kind == MarmotPolls.KIND_POLL_RESPONSE } == 2 }

                // A revokes B's admin role; both see its caption.
                onNodeWithTag("revoke-$bHex").performClick()
                waitFor("A's caption") { shows("as admin") }
                // B must both lose bHex from the group's admins and receive a system-event
                // message.
                waitFor("B loses the role") { bHex !in bGroup()!!.admins && bGroup()!!.messages.any { it.kind == MarmotSystemEvent.KIND } }

                // A removes B's message; it disappears for both.
                onNodeWithTag("remove-${hi.id}").performClick()
                waitFor("removed for A") { !shows("hi A") }
                waitFor("removed for B") { bGroup()!!.messages.none { it.id == hi.id } }

                // The group picture: stored encrypted on the Blossom stand-in, shown decrypted.
                val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
                runBlocking { a.marmotGroups.setGroupImage(groupId, png) }
                waitFor("the icon") { onAllNodesWithTag("groupIcon").fetchSemanticsNodes().isNotEmpty() }
                // single() fails unless the Blossom server holds exactly one blob, which is then
                // fetched by its hash under the base URL.
                val stored = URI("${blossom.baseUrl}/${blossom.hashes().single()}").toURL().readBytes()
                // ImageIO.read returns null for bytes it cannot decode as an image, so the stored
                // blob is no readable picture and differs from the PNG, while the icon above still
                // renders.
                assertNull(ImageIO.read(stored.inputStream()))
                assertFalse(stored.contentEquals(png))
                waitFor("B learns the picture") { bGroup()!!.image != null }
            }
        } finally {
            // Cleanup runs whatever the outcome: the shared client first, then both module sets,
            // then the two servers.
            client.close()
            modulesA.close()
            modulesB.close()
            blossom.stop()
            relay.stop(1000)
        }
    }
}
