/*
 * Checks HashtagScreen against an in-process LocalRelay: one note tagged t kotlin and one tagged t
 * java are published, and the screen for kotlin must then show its #kotlin header and only the
 * first note, with FeedColumn drawing the feed from the same client and relays.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.hashtag

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.testing.runUiTest
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppNavigator
import com.bririria.amethyst.desktop.ui.deck.FeedColumn
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class HashtagScreenTest {
    @Test
    fun showsOnlyTheNotesTaggedWithTheHashtag() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        // The relay's port is read from boundPort after it starts.
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        try {
            runBlocking {
                val author = NostrSignerInternal(KeyPair())
                val tagged = author.sign(EventTemplate<Event>(1_700_000_000L, 1, arrayOf(arrayOf("t", "kotlin")), "about kotlin"))
                val other = author.sign(EventTemplate<Event>(1_700_000_001L, 1, arrayOf(arrayOf("t", "java")), "about java"))
                // Both publishes must be confirmed before the screen subscribes.
                assertTrue(client.publishAndConfirm(tagged, relays))
                assertTrue(client.publishAndConfirm(other, relays))
            }
            runUiTest {
                setContent {
                    // AppNavigator needs a coroutine scope, so it is created inside composition
                    // with rememberCoroutineScope.
                    val nav = AppNavigator(rememberCoroutineScope())
                    HashtagScreen("kotlin", nav) { FeedColumn(it, client, relays) }
                }
                // The tagged note arrives asynchronously, so the check for the java note runs only
                // after it has appeared.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("about kotlin").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("#kotlin").assertExists()
                onNodeWithText("about java").assertDoesNotExist()
            }
        } finally {
            // Cleanup runs even when an assertion fails.
            client.close()
            relay.stop(1000)
        }
    }
}
