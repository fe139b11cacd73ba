/*
 * Checks the search panel against a local relay: a query is run, saved, cleared and run again from
 * its saved entry, and the saved list is read back from disk. Three kind 1 notes are published
 * first, each confirmed before the UI starts. The panel is composed on its own with the client,
 * the relay set and a SavedSearchStore on a temporary file. After the UI block, a second store on
 * the same file proves the save was written.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.search.SavedSearchStore
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.stubs.relay.LocalRelay
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SearchPanelTest {
    @Test
    fun userSearchesTheRelaySavesTheSearchAndRunsItAgain() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val signer = NostrSignerInternal(KeyPair())
        val savedFile = Files.createTempDirectory("search").resolve("saved.json").toFile()
        val store = SavedSearchStore(savedFile)
        try {
            runBlocking {
                // Only the first note has both the kotlin tag and the word compose: the second has
                // the tag without the word, and the third has the word under the rust tag. So
                // "#kotlin compose" should match exactly one note.
                listOf(
                    arrayOf(arrayOf("t", "kotlin")) to "Compose for desktop is fun",
                    arrayOf(arrayOf("t", "kotlin")) to "Nothing about that here",
                    arrayOf(arrayOf("t", "rust")) to "Compose in another language",
                ).forEachIndexed { i, (tags, content) ->
                    val event = signer.sign(EventTemplate<Event>(1_700_000_000L + i, 1, tags, content))
                    assertTrue(client.publishAndConfirm(event, relays))
                }
            }
            runUiTest {
                setContent { MaterialTheme { SearchPanel(client, relays, store) } }
                // The query box is the only text field in the panel.
                onNode(hasSetTextAction()).performTextInput("#kotlin compose")
                onNodeWithText("Search").performClick()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Compose for desktop is fun").fetchSemanticsNodes().isNotEmpty() }
                // Exactly one result follows from the data above.
                onNodeWithText("1 result").assertExists()

                onNodeWithText("Save").performClick()
                // Waits until the store's saved flow holds the new entry before clearing.
                waitUntil(timeoutMillis = 5_000) { store.saved.value.isNotEmpty() }
                onNodeWithText("Clear").performClick()
                // onFirst avoids failing when the label appears in more than one node; the click
                // runs the saved search again.
                onAllNodesWithText("#kotlin compose").onFirst().performClick()
                waitForIdle()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Compose for desktop is fun").fetchSemanticsNodes().isNotEmpty() }
            }
            // A fresh store reading the same file returns the saved label, so the save reached
            // disk.
            assertEquals(listOf("#kotlin compose"), SavedSearchStore(savedFile).saved.value.map { it.label })
        } finally {
            client.close()
            relay.stop(1000)
        }
    }
}
