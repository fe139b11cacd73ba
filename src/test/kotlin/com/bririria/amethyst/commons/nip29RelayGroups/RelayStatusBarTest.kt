/*
 * Checks that RelayStatusBar labels a relay by what the cache has seen from it. One relay gets a
 * kind 39000 event with a d tag, consumed as if it came from that relay; the other gets nothing.
 * Both bars are drawn in one Column with a mock view model, and since neither relay is ever
 * connected, only the label can differ between them.
 */
package com.bririria.amethyst.commons.nip29RelayGroups

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.RelayStatusBar
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.testing.runUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RelayStatusBarTest {
    @Test
    fun aRelayThatServesGroupMetadataShowsTheBuzzDialectAPlainOneDoesNot() =
        runUiTest {
            // The ports are never dialled; the two URLs only key what the cache holds.
            val buzz = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:4931")!!
            val plain = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:4932")!!
            val relayKey = NostrSignerInternal(KeyPair())
            // The event is signed at a fixed time and parsed back from JSON, so the cache gets it
            // in the form a relay would deliver.
            LocalCache.justConsume(Event.fromJson(relayKey.signSync<Event>(1_700_000_000, 39000, arrayOf(arrayOf("d", "g")), "").toJson()), buzz, true)
            val accountViewModel = mockAccountViewModel()
            setContent {
                Column {
                    RelayStatusBar(buzz, accountViewModel)
                    RelayStatusBar(plain, accountViewModel)
                }
            }
            // Neither relay was dialled: both show disconnected; only the first carries the Buzz chip.
            assertEquals(2, onAllNodesWithText("Disconnected").fetchSemanticsNodes().size)
            onNodeWithText("Buzz").assertExists()
            // The plain relay's URL appears in its normalized form with a trailing slash; clicking
            // it reveals its "Plain Nostr" label.
            onNodeWithText("ws://127.0.0.1:4932/").performClick()
            onNodeWithText("Plain Nostr").assertExists()
        }
}
