/*
 * Runs the desktop program against a local relay preloaded with podcast, DRSS list and show
 * events, then checks the Podcasts and DRSS listen screens. fromTheStart publishes events(), logs
 * in as the user, shows AppShell and opens one rail entry. It then hands the relay to the test,
 * which can query what the program published. A small HTTP host serves the pilot episode's audio;
 * it starts with the test instance and stops after each test. The tests cover episode order, the
 * Play button count, publishing the chosen river, Now playing across navigation and renaming a
 * show.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.drss.readWriteLists.DrssReadWriteListsEvent
import com.bririria.quartz.drss.show.DrssShowEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * DRSS and Podcasts from the program's start: a podcast key publishes two kind-54 episodes and a
 * DRSS episode (a 30023 post with audio); the user has a folder holding a feed list of that podcast.
 */
@OptIn(ExperimentalTestApi::class)
class DrssAndPodcastsTest {
    /**
     * The user's keys. They are used by fromTheStart to log in and they sign the list, folder and
     * show events in events().
     */
    private val keys = KeyPair()
    private val user = NostrSignerInternal(keys)
    /**
     * A separate key that publishes the episodes and is named by the user's feed list.
     */
    private val podcast = NostrSignerInternal(KeyPair())

    /** The episodes' audio host. */
    private val audioHost = com.bririria.testing.startMediaHost()

    /**
     * Runs after each test, so every test's audio host is stopped, with 0 passed to stop.
     */
    @kotlin.test.AfterTest
    fun stopAudioHost() = audioHost.stop(0)

    /**
     * Signs synchronously with empty content. Each vararg array is one tag, such as
     * arrayOf("title", "Pilot").
     */
    private fun event(
        signer: NostrSignerInternal,
        kind: Int,
        createdAt: Long,
        vararg tags: Array<String>,
    ): Event = signer.signSync(createdAt, kind, arrayOf(*tags), "")

    private fun events(): List<Event> {
        // Timestamps step back from now: episode one at now-100, episode two at now-50, the pilot
        // at now-10 and the user's events at now. Newest-first order therefore puts episode two
        // above episode one.
        val now = TimeUtils.now()
        val me = user.pubKey
        // The River event's "a" tag addresses the news list as kind:author:d. That list names the
        // podcast key in a "p" tag. Only the pilot's imeta URL points at audioHost.
        return listOf(
            event(podcast, 54, now - 100, arrayOf("title", "Episode one"), arrayOf("audio", "http://127.0.0.1:9/one.mp3", "audio/mpeg")),
            event(podcast, 54, now - 50, arrayOf("title", "Episode two")),
            event(podcast, 30023, now - 10, arrayOf("d", "pilot"), arrayOf("title", "Pilot"), arrayOf("imeta", "url http://127.0.0.1:${audioHost.address.port}/pilot.mp3", "m audio/mpeg")),
            event(user, 30100, now, arrayOf("d", "news"), arrayOf("title", "News"), arrayOf("p", podcast.pubKey)),
            event(user, 30101, now, arrayOf("d", "river"), arrayOf("title", "River"), arrayOf("a", "30100:$me:news")),
            event(user, DrssShowEvent.KIND, now, arrayOf("d", "morning"), arrayOf("title", "Morning show")),
        )
    }

    private fun fromTheStart(
        railButton: String,
        block: suspend ComposeUiTest.(LocalRelay) -> Unit,
    ) {
        // Built in the order relay, client, modules, services, and torn down in the finally block
        // with the relay stopped last.
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("drss").toFile())
        val services = DesktopAppServices(modules)
        try {
            // The relay must confirm every event before login, so the program finds all of them on
            // its first load.
            runBlocking { events().forEach { assertTrue(client.publishAndConfirm(it, relays)) } }
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, services, client, relays) } }
                // The rail button is clicked once it exists, with no scrolling.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription(railButton).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription(railButton).performClick()
                block(relay)
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }

    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun podcastsListTheEpisodesNewestFirstAndNoPlayerWithoutAudioOrVideo() =
        fromTheStart("Podcasts") {
            waitForText("Episode one")
            waitForText("Episode two")
            // Episode two, the newer one, must sit higher on screen.
            assertTrue(onNodeWithText("Episode two").fetchSemanticsNode().boundsInRoot.top < onNodeWithText("Episode one").fetchSemanticsNode().boundsInRoot.top)
            // Only episode one carries an audio tag, so exactly one Play button is expected.
            assertEquals(1, onAllNodesWithContentDescription("Play").fetchSemanticsNodes().size)
        }

    @Test
    fun aFolderBecomesTheRiverAndListenKeepsNowPlayingAcrossScreens() =
        fromTheStart("DRSS listen") { relay ->
            onNodeWithText("Folders").performClick()
            waitForText("River")
            // The first "Listen here" belongs to the River folder, which makes the program publish
            // a read-write lists event for the user.
            onAllNodesWithText("Listen here")[0].performClick()
            val lists = listOf(Filter(kinds = listOf(DrssReadWriteListsEvent.KIND), authors = listOf(user.pubKey)))
            waitUntil(timeoutMillis = 30_000) { relay.query(lists).isNotEmpty() }
            // That event's "read" tag must hold River's address: kind 30101, the user's key and d
            // "river".
            assertEquals("30101:${user.pubKey}:river", relay.query(lists).single().tags.first { it[0] == "read" }[1])
            // The chosen river is then shown with its title and d value.
            waitForText("River (river)")

            onAllNodesWithText("Listen")[0].performClick()
            waitForText("Pilot")

            // The played episode stays under "Now playing" back from "Save to" and back from a route.
            onNodeWithText("Pilot").performClick()
            waitForText("Save to")
            waitForText("Now playing")
            // The "Save to" screen hides Now playing, and going back restores it.
            onNodeWithText("Save to").performClick()
            waitUntil { onAllNodesWithText("Now playing").fetchSemanticsNodes().isEmpty() }
            // At least two Back buttons exist here, and the second is pressed.
            onAllNodesWithContentDescription("Back")[1].performClick()
            waitForText("Now playing")
            // Opening the profile is another route that hides Now playing until Back.
            onNodeWithTag("profile_name").performClick()
            waitUntil { onAllNodesWithText("Now playing").fetchSemanticsNodes().isEmpty() }
            onNodeWithContentDescription("Back").performClick()
            waitForText("Now playing")
        }

    @Test
    fun anEditedShowIsListedUnderItsNewName() =
        fromTheStart("DRSS listen") { relay ->
            onNodeWithText("Folders").performClick()
            waitForText("Morning show")
            onNodeWithText("Edit show").performClick()
            // The edit form loads asynchronously, so the test waits for a text field that holds
            // the current name.
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasSetTextAction() and hasText("Morning show")).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction() and hasText("Morning show")).performTextClearance()
            // Once cleared, the same field is matched by the "Name" text instead of its old value.
            onNode(hasSetTextAction() and hasText("Name")).performTextInput("Evening show")
            onNodeWithText("Save").performScrollTo().performClick()
            val shows = listOf(Filter(kinds = listOf(DrssShowEvent.KIND), authors = listOf(user.pubKey)))
            // Saving republishes the show. The relay must hold a show by the user whose "alt" tag
            // carries the new name.
            waitUntil(timeoutMillis = 30_000) { relay.query(shows).any { ev -> ev.tags.any { it[0] == "alt" && it[1] == "Podcast show: Evening show" } } }
            waitForText("Evening show")
            // The old name must be gone from the list, not merely joined by the new one.
            onNodeWithText("Morning show").assertDoesNotExist()
        }
}
