/*
 * Creates a geocache from a long press on the map screen, opens it from its pin and sends a found
 * log, all through the UI of a logged-in program on a local relay. The relay's log lines are
 * captured in relayLog. Once the UI run finishes, the test checks that both published events were
 * accepted. The client, modules and relay are torn down in the finally block.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class GeocacheMapTest {
    @Test
    fun aLongPressMakesACacheWhosePinOpensItsDetailWhereAFoundLogIsSent() {
        // The relay's log callback appends here. The list is synchronized, and the checks read it
        // through toList() copies.
        val relayLog = Collections.synchronizedList(ArrayList<String>())
        val relay = LocalRelay(host = "localhost", log = { relayLog.add(it) }).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("geo").toFile())
        val services = DesktopAppServices(modules)
        val sessionManager = modules.sessionManager
        try {
            runBlocking { sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            runUiTest {
                setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, services, client, relays) } }
                fun waitFor(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Geocaches").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Geocaches").performScrollTo().performClick()
                // The map node can take a moment to appear after the rail click, so the test waits
                // up to 10 seconds for it.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("geocache_map").fetchSemanticsNodes().isNotEmpty() }
                // A long press at the centre of the map opens the "New geocache" form for that
                // spot.
                onNodeWithTag("geocache_map").performTouchInput { longClick(center) }

                waitFor("New geocache")
                onNodeWithTag("geocache_name").performTextInput("Old oak")
                // The publish button may sit below the visible form, hence the scroll.
                onNodeWithTag("geocache_publish").performScrollTo().performClick()

                // A pin shows up once the new cache reaches the map. Tapping it shows a popup with
                // "Open listing".
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("map_marker").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("map_marker").performClick()
                waitFor("Open listing")
                onNodeWithText("Open listing").performClick()
                waitFor("I found it")
                onNodeWithText("I found it").performScrollTo().performClick()
                onNodeWithTag("geocache_log").performTextInput("Under the roots")
                onNodeWithTag("geocache_send_log").performClick()
                waitFor("You found this cache")
            }
            // Checked after runUiTest returns: the relay must have logged an accepted kind-37516
            // event.
            assertTrue(relayLog.toList().any { it.startsWith("accepted kind 37516") })
            // It must also have logged an accepted kind-7516 event whose log line ends with the
            // typed log text.
            assertTrue(relayLog.toList().any { it.startsWith("accepted kind 7516") && it.endsWith("Under the roots") })
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
