/*
 * Checks that the Napplets view lists a manifest signed by the logged-in account and leaves out
 * one signed by an unrelated key. The account logs in with keys the test keeps. Two kind 35129
 * manifests are then published, one by the account and one by a stranger, each with one index
 * path, an aggregate x tag and a title. After the view is opened, the test waits for the account's
 * title and then checks that the stranger's title is absent.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip5aStaticWebsites.aggregateHash
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class NappletsTest {
    @Test
    fun theRailOpensTheNappletsOfTheAccountAndItsFollows() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("napplets").toFile())
        val services = DesktopAppServices(modules)
        val keys = KeyPair()
        try {
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            // Both manifests share this one path tag, and the x tag is computed from the same
            // list, so path and aggregate hash agree.
            val index = PathTag("/index.html", "44".repeat(32))
            val mine = NostrSignerInternal(keys)
            val stranger = NostrSignerInternal(KeyPair())
            // The d tag is the lowercased title, so each manifest gets its own address, for
            // example "notepad".
            fun manifest(signer: NostrSignerInternal, title: String) =
                runBlocking {
                    // Only the signer differs between the two manifests, so the listing can tell
                    // them apart by author alone.
                    signer.sign<Event>(1, 35129, arrayOf(arrayOf("d", title.lowercase()), index.toTagArray(), arrayOf("x", aggregateHash(listOf(index)), "aggregate"), arrayOf("title", title)), "")
                }
            client.publish(manifest(mine, "Notepad"), relays)
            client.publish(manifest(stranger, "Stranger app"), relays)
            runUiTest {
                setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, services, client, relays) } }
                onNodeWithContentDescription("Napplets").performScrollTo().performClick()
                // Polls up to 15 seconds, which also covers the time the relay needs to receive
                // the manifests.
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Notepad").fetchSemanticsNodes().isNotEmpty() }
                // Lets pending work settle, so a stranger row that was going to appear would show
                // before the absence check.
                waitForIdle()
                kotlin.test.assertTrue(onAllNodesWithText("Stranger app").fetchSemanticsNodes().isEmpty())
            }
        } finally {
            client.close()
            modules.close()
            relay.stop(1000)
        }
    }
}
