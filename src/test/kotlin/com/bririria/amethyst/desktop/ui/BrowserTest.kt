/*
 * Tests the browser screen reached from the rail. withBrowser starts a local relay, the modules,
 * the services and a napplet host, logs a fresh user in, and shows the shell beside the host's
 * page bars. It then hands the test the modules, the host, a publish function and the user's
 * signer. The first test opens a plain HTTP page through the omnibox, stars it, reads its console,
 * reopens it from the suggestions, and checks the favorites and history files. The second
 * publishes site events and checks which ones the home lists, stars one, and opens two through the
 * host.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import com.bririria.amethyst.commons.ui.screen.loggedIn.napplets.LocalNappletOpener
import com.bririria.amethyst.desktop.napplet.DesktopNappletHost
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.bririria.amethyst.commons.browser.BrowserHistory
import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.favorites.FavoriteAppsRegistry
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
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The browser on the rail, from the program's start: the omnibox, the pill's star, and the follows' napplets and nsites. */
@OptIn(ExperimentalTestApi::class)
class BrowserTest {
    /**
     * Setup and teardown shared by both tests: teardown always runs in finally, and the system
     * property set at the start is cleared there so that it does not reach other tests.
     */
    private fun withBrowser(test: suspend ComposeUiTest.(DesktopAppModules, DesktopNappletHost, (Event) -> Unit, NostrSignerInternal) -> Unit) {
        System.setProperty("amethyst.chromium", "standin")
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("browser").toFile())
        val services = DesktopAppServices(modules)
        // The host is built over the same modules as the shell; its page list and its sessions are
        // what the tests watch.
        val host = DesktopNappletHost(modules)
        val keys = KeyPair()
        try {
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            runUiTest {
                // As main() joins them; a site window's bar is drawn here in place of its window.
                setContent {
                    // The opener routes every launch to host.open, so opened napplets and sites
                    // appear in host.sessions.
                    CompositionLocalProvider(LocalNappletOpener provides { host.open(it) }, LocalNappletHost provides host) {
                        Column {
                            // Bars are drawn from the host's webPages state, so opening or closing
                            // a page recomposes this column.
                            host.webPages.collectAsState().value.forEach { it.bar?.invoke() }
                            AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, services, client, relays) }
                        }
                    }
                }
                // The Browser entry may lie outside the visible part of the rail, so it is
                // scrolled into view before the click.
                onNodeWithContentDescription("Browser").performScrollTo().performClick()
                // The publish function uses client.publish and does not wait for the relay to
                // confirm, so tests must wait on the UI afterwards. The signer uses the logged-in
                // user's keys.
                test(modules, host, { client.publish(it, relays) }, NostrSignerInternal(keys))
            }
        } finally {
            host.shutdown()
            client.close()
            modules.close()
            relay.stop(1000)
            System.clearProperty("amethyst.chromium")
        }
    }

    @Test
    fun aTypedLocalPageOpensUnderThePillIsSuggestedAgainAndItsStarIsKeptAcrossStarts() {
        val page = "<html><head><title>Local page</title></head><body>hi</body></html>".toByteArray()
        // Port 0 lets the system choose a free loopback port. Every path answers 200 with the same
        // page and its exact length, and the exchange is closed after writing.
        val server =
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { ex ->
                    ex.sendResponseHeaders(200, page.size.toLong())
                    ex.responseBody.write(page)
                    ex.close()
                }
                start()
            }
        val url = "http://localhost:${server.address.port}/"
        try {
            withBrowser { modules, host, _, _ ->
                onNodeWithTag("browser_omnibox").performTextInput("localhost:${server.address.port}/")
                onNodeWithTag("browser_omnibox").performKeyInput { pressKey(Key.Enter) }
                // The page's title appearing in the pill shows that the page was fetched.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Local page").fetchSemanticsNodes().isNotEmpty() }
                // The star is matched only inside the pill; after the click its description flips
                // to "Remove from favorites".
                onNode(hasContentDescription("Add to favorites") and hasAnyAncestor(hasTestTag("browser_pill"))).performClick()
                onNode(hasContentDescription("Remove from favorites") and hasAnyAncestor(hasTestTag("browser_pill"))).assertExists()
                onNode(hasContentDescription("Console") and hasAnyAncestor(hasTestTag("browser_pill"))).performClick()
                // The console logs each request as method, URL and status.
                onNodeWithText("GET $url: 200 OK").assertExists()
                onNode(hasContentDescription("Close") and hasAnyAncestor(hasTestTag("browser_console"))).performClick()
                onNode(hasContentDescription("Close") and hasAnyAncestor(hasTestTag("browser_pill"))).performClick()
                // Closing the pill must empty host.webPages.
                waitUntil(timeoutMillis = 5_000) { host.webPages.value.isEmpty() }

                // The home lists it among the favorites and the recent pages; typing suggests it, completed inline.
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Favorites").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("browser_omnibox").performTextInput("local")
                // Typing "local" must yield exactly one node with the full URL.
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(url).fetchSemanticsNodes().size == 1 }
                onNodeWithText(url).performClick()
                // Picking the suggestion reopens exactly that URL, and its star is still set.
                waitUntil(timeoutMillis = 5_000) { host.webPages.value.map { it.url } == listOf(url) }
                onNode(hasContentDescription("Remove from favorites") and hasAnyAncestor(hasTestTag("browser_pill"))).assertExists()

                // New registry and history objects read the files in filesDir afresh, so the
                // assertions check what was written to disk. There is exactly one web favorite,
                // and one history entry with the URL and title.
                val dir = modules.filesDir
                assertEquals(url, (FavoriteAppsRegistry(File(dir, "favorite_apps.json")).favorites.value.single() as FavoriteApp.WebApp).url)
                assertEquals(listOf(url to "Local page"), BrowserHistory(File(dir, "browser_history.json")).entries.value.map { it.url to it.title })
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theHomeListsTheNappletsAndNsitesOfTheFollowsAndStarsThem() {
        withBrowser { modules, host, publish, me ->
            val index = PathTag("/index.html", "44".repeat(32))
            val stranger = NostrSignerInternal(KeyPair())
            // Signs with created_at 1, the given tags and empty content, blocking until the event
            // is signed.
            fun sign(
                signer: NostrSignerInternal,
                kind: Int,
                vararg tags: Array<String>,
            ) = runBlocking { signer.sign<Event>(1, kind, arrayOf(*tags), "") }
            // A kind 35129 napplet from the user, with d "pad", the path tag, an aggregate x tag
            // over that one path, and the title "Notepad".
            publish(sign(me, 35129, arrayOf("d", "pad"), index.toTagArray(), arrayOf("x", aggregateHash(listOf(index)), "aggregate"), arrayOf("title", "Notepad")))
            publish(sign(me, 35128, arrayOf("d", "blog"), index.toTagArray(), arrayOf("title", "My blog")))
            // A kind 35128 site from an unrelated key; the home must leave it out while the user's
            // own two entries appear.
            publish(sign(stranger, 35128, arrayOf("d", "other"), index.toTagArray(), arrayOf("title", "Stranger site")))
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Notepad").fetchSemanticsNodes().isNotEmpty() && onAllNodesWithText("My blog").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Discover napplets").assertExists()
            onNodeWithText("Discover nsites").assertExists()
            assertTrue(onAllNodesWithText("Stranger site").fetchSemanticsNodes().isEmpty())

            // The first star on the home makes the Favorites section appear and adds exactly one
            // Nostr app to the registry.
            onAllNodesWithContentDescription("Add to favorites")[0].performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Favorites").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(1, modules.favoriteApps.favorites.value.filterIsInstance<FavoriteApp.NostrApp>().size)

            // Picking a napplet or an nsite hands it to the launcher, which opens it in the host's window.
            onNodeWithText("Notepad").performClick()
            // Each pick adds one session to the host, so the count goes from one to two.
            waitUntil(timeoutMillis = 5_000) { host.sessions.value.size == 1 }
            onNodeWithText("My blog").performClick()
            waitUntil(timeoutMillis = 5_000) { host.sessions.value.size == 2 }
        }
    }
}
