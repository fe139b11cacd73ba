/*
 * Exercises DesktopNappletHost end to end against a local relay and a local Blossom server. The
 * first test opens a napplet from a signed manifest and walks a publish through the consent flow:
 * connect, then sign, then allow once, deny once and allow always. It also checks that a manifest
 * naming a hash the server does not hold ends in a failed session. The other tests cover the SOCKS
 * router refusing traffic once its Tor port is gone, and opening a plain web page, an nsite and a
 * webxdc in their windows. Resources are created in order and released in a finally block.
 */
package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.connectedApps.signers.SignerOpGrant
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip5aStaticWebsites.aggregateHash
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcApp
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.nio.file.Files
import java.util.Collections
import kotlin.test.Test
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririria.testing.runUiTest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The napplet window's jobs through the host, with the Chromium stand-in. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class NappletHostTest {
    /**
     * Polls check every 50 ms on the calling thread for up to 20 seconds. When time runs out it
     * throws IllegalStateException naming what. It is used outside runUiTest, where waitUntil is
     * not available.
     */
    private fun waitFor(
        what: String,
        check: () -> Boolean,
    ) {
        val until = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun aNappletOpensAsksBeforeSigningKeepsAlwaysAndRefusesABlobWithAnotherHash() {
        System.setProperty("amethyst.chromium", "standin")
        // The relay's log callback appends to this list while the test's polls read it, so the
        // list is synchronized.
        val relayLog = Collections.synchronizedList(ArrayList<String>())
        val relay = LocalRelay(host = "localhost", log = { relayLog.add(it) }).startAndWait()
        val blossom = LocalBlossom(log = {}).start()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("napplet-host").toFile())
        val keys = KeyPair()
        val author = NostrSignerInternal(keys)
        val host = DesktopNappletHost(modules)
        try {
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            val page = "<html><head><title>Notepad</title></head><body>Write a note</body></html>".encodeToByteArray()
            val hash = sha256(page).toHexKey()
            // Uploads the page under its SHA-256 hex, with an upload authorization signed by the
            // author.
            runBlocking { BlossomClient().upload(blossom.baseUrl, page, "text/html", BlossomAuthorizationEvent.createUploadAuth(hash, page.size.toLong(), "napplet", author).toAuthorizationHeader()) }
            // Builds a kind 35129 manifest with created_at 1. The cast holds only if signing that
            // kind produces a NappletManifest.
            fun manifest(
                d: String,
                index: PathTag,
            ) = runBlocking {
                author.sign<Event>(1, 35129, arrayOf(arrayOf("d", d), index.toTagArray(), arrayOf("x", aggregateHash(listOf(index)), "aggregate"), arrayOf("title", d), arrayOf("requires", "relay"), arrayOf("server", blossom.baseUrl)), "")
            } as NappletManifest

            // open returns a Result, and getOrThrow fails the test at once if the host refuses the
            // manifest.
            val session = host.open(manifest("pad", PathTag("/index.html", hash))).getOrThrow()
            waitFor("the page") { session.standInView?.title?.value == "Notepad" }
            val view = session.standInView!!
            assertTrue(view.text.value.contains("Write a note"))

            // publish posts a relay.publish request whose kind 1 content is "note <id>". reply
            // finds a response by searching its JSON text for that id.
            fun publish(id: String) = view.postMessage("""{"type":"relay.publish","id":"$id","event":{"kind":1,"content":"note $id","tags":[]}}""")
            fun reply(id: String) = view.replies.value.firstOrNull { it.contains("\"id\":\"$id\"") }

            // The first publish asks to connect, then to sign, in the napplet window's prompts: approved, it reaches the relay.
            runUiTest {
                // Shows only the prompts for this napplet's coordinate.
                setContent { NappletPrompts(host, session.launch.identity.coordinate) }
                publish("1")
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Connect").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Connect").performClick()
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithTag("napplet_allow_once").fetchSemanticsNodes().isNotEmpty() }
                // The single pending signer request previews the kind 1 event being published.
                assertEquals(1, host.consent.signerOps.pending.value.single().info.previewTemplate?.kind)
                // The prompt quotes the note's content in curly quotes.
                onNodeWithText("“note 1”", substring = true).assertExists()
                onNodeWithTag("napplet_allow_once").performClick()
                waitUntil(timeoutMillis = 15_000) { reply("1") != null }
            }
            waitFor("the note on the relay") { relayLog.any { it.contains("note 1") } }

            // Denied, nothing is published.
            publish("2")
            // Without a lasting grant, the second publish raises a new signer prompt.
            waitFor("the second prompt") { host.consent.signerOps.pending.value.isNotEmpty() }
            host.consent.signerOps.pending.value.single().answer(SignerOpGrant.DenyOnce)
            // A denied request is answered with an error reply.
            waitFor("the denial") { reply("2")?.contains("error") == true }

            // "Always": the next publish asks nothing.
            publish("3")
            waitFor("the third prompt") { host.consent.signerOps.pending.value.isNotEmpty() }
            // AllowAlways stores a grant, so request 4 below gets a reply without any prompt. The
            // next lines check that nothing is pending.
            host.consent.signerOps.pending.value.single().answer(SignerOpGrant.AllowAlways)
            waitFor("the third reply") { reply("3") != null }
            publish("4")
            waitFor("the fourth reply") { reply("4") != null }
            assertTrue(host.consent.signerOps.pending.value.isEmpty())
            waitFor("notes 3 and 4 on the relay") { relayLog.any { it.contains("note 4") } }
            // Only the denied note is missing from the relay log.
            assertTrue(relayLog.none { it.contains("note 2") })

            // A manifest whose index hash is not what the server holds never opens.
            val forged = host.open(manifest("forged", PathTag("/index.html", "ab".repeat(32)))).getOrThrow()
            waitFor("the refusal") { forged.state.value == CefNappletSession.State.Failed(CefNappletSession.Failure.UNREACHABLE) }
        } finally {
            host.shutdown()
            client.close()
            modules.close()
            blossom.stop()
            relay.stop(1000)
        }
    }

    @Test
    fun aSiteThatChoseTorGoesNowhereOnceTorStops() {
        // Points the router at a Tor port, claims the route with useTor and no wait, and then
        // clears the port. A connection through the router's SOCKS port to a live local listener
        // must fail rather than go direct.
        val router = DesktopSocksRouter()
        val torPort = MutableStateFlow<Int?>(9050)
        router.torPort = torPort
        assertTrue(runBlocking { router.claim(this@NappletHostTest, useTor = true, waitMs = 0) })
        torPort.value = null
        // Port 0 with backlog 1 on loopback gives a real listener, so a direct connection would
        // succeed; use() closes it afterwards.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { site ->
            val through = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(InetAddress.getLoopbackAddress(), router.port)))
            assertFailsWith<SocketException> { through.connect(InetSocketAddress(site.inetAddress, site.localPort), 5_000) }
        }
        router.close()
    }

    @Test
    fun aWebPageAnNsiteAndAWebxdcOpenInTheirWindows() {
        System.setProperty("amethyst.chromium", "standin")
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val blossom = LocalBlossom(log = {}).start()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("napplet-sites").toFile())
        val keys = KeyPair()
        val author = NostrSignerInternal(keys)
        val host = DesktopNappletHost(modules)
        // The JDK HTTP server listens on an ephemeral port and answers every path with the same
        // small page.
        val web = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        web.createContext("/") { exchange ->
            val body = "<html><title>Local page</title><body>Hello from the web</body></html>".encodeToByteArray()
            // Sends the exact body length before writing the body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        web.start()
        try {
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            fun upload(bytes: ByteArray, type: String): String {
                val hash = sha256(bytes).toHexKey()
                runBlocking { BlossomClient().upload(blossom.baseUrl, bytes, type, BlossomAuthorizationEvent.createUploadAuth(hash, bytes.size.toLong(), "site", author).toAuthorizationHeader()) }
                return hash
            }

            // The window's title comes from the served page, which proves the host fetched it.
            val page = host.openWebPage("http://localhost:${web.address.port}/").getOrThrow()
            waitFor("the web page") { page.standInView?.title?.value == "Local page" }
            // A file URL makes openWebPage answer a failed Result.
            assertTrue(host.openWebPage("file:///etc/passwd").isFailure)

            val siteHash = upload("<html><title>My site</title><body>An nsite</body></html>".encodeToByteArray(), "text/html")
            // A kind 35128 site event with d tag "blog", one path tag pointing at the uploaded
            // page, and the Blossom server.
            val site = runBlocking { author.sign<Event>(1, 35128, arrayOf(arrayOf("d", "blog"), arrayOf("path", "/index.html", siteHash), arrayOf("server", blossom.baseUrl)), "") }
            val nsite = host.openSite(site).getOrThrow()
            waitFor("the nsite") { nsite.standInView?.title?.value == "My site" }

            // The same in-memory zip as the inline test, finished by use() before toByteArray.
            val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html><title>Tally</title><body>A webxdc</body></html>".encodeToByteArray()) } }.toByteArray()
            val xdcHash = upload(zip, "application/x-webxdc")
            // The lookup answers the webxdc MIME type only for the "m" key and null for everything
            // else.
            val app = WebxdcApp.from("${blossom.baseUrl}/$xdcHash.xdc") { if (it == "m") WebxdcApp.MIME_TYPE else null }!!
            val xdc = host.openWebxdc(app, "post1", keys.pubKey.toHexKey()).getOrThrow()
            waitFor("the webxdc") { xdc.standInView?.title?.value == "Tally" }
        } finally {
            // The web server stops first, then the rest in reverse order of creation.
            web.stop(0)
            host.shutdown()
            client.close()
            modules.close()
            blossom.stop()
            relay.stop(1000)
        }
    }
}
