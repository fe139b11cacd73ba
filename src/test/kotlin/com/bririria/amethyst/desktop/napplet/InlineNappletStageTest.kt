/*
 * Renders napplet and webxdc notes through the shared NoteCompose and checks that the inline stage
 * starts sessions in DesktopNappletHost. withHost builds a local relay, a local Blossom server,
 * DesktopAppModules logged in with a fresh key, and a host. Each test uploads content through the
 * upload lambda, signs an event whose tags point at the uploaded hash and the Blossom URL, and
 * feeds it to LocalCache. It then drives the UI. Composition locals connect the shared note UI to
 * the desktop host's inline surface or webxdc runner. withHost's finally block tears everything
 * down in reverse order of creation.
 */
package com.bririria.amethyst.desktop.napplet

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.InlineNappletRuns
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.note.NoteRenderer
import com.bririria.amethyst.commons.ui.note.rendererFor
import com.bririria.amethyst.commons.ui.platform.LocalInlineNappletSurface
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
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
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcApp
import com.bririria.amethyst.commons.ui.platform.LocalWebxdcRunner
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefPaintEvent
import java.nio.ByteBuffer
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** A manifest note in a feed shows the inline stage, and Run opens the napplet in the host as main() joins it. */
@OptIn(ExperimentalTestApi::class)
class InlineNappletStageTest {
    /** Runs [test] with a napplet host logged in as `author`, and `upload`, which puts a file on a Blossom stand-in and answers its hash. */
    private fun withHost(test: (host: DesktopNappletHost, author: NostrSignerInternal, upload: (ByteArray, String) -> String, blossom: String) -> Unit) {
        // Set before DesktopNappletHost is built. The tests below read each session's standInView.
        System.setProperty("amethyst.chromium", "standin")
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val blossom = LocalBlossom(log = {}).start()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        // A new temporary directory per call gives every test its own module storage.
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("napplet-inline").toFile())
        val keys = KeyPair()
        val author = NostrSignerInternal(keys)
        val host = DesktopNappletHost(modules)
        try {
            // Logs in with the same keys the author signs with, so the napplet's author and the
            // user are one account.
            runBlocking { modules.sessionManager.login(NSec.create(keys.privKey!!.toHexKey())) }
            // upload answers the SHA-256 hex of the bytes, which is the name the blob is stored
            // under. It signs a Blossom upload authorization for that hash and byte count with the
            // author's signer, then uploads.
            val upload = { bytes: ByteArray, type: String ->
                sha256(bytes).toHexKey().also { runBlocking { BlossomClient().upload(blossom.baseUrl, bytes, type, BlossomAuthorizationEvent.createUploadAuth(it, bytes.size.toLong(), "napplet", author).toAuthorizationHeader()) } }
            }
            // The finally block runs even when the test throws, so the servers and the host never
            // outlive the test.
            test(host, author, upload, blossom.baseUrl)
        } finally {
            host.shutdown()
            client.close()
            modules.close()
            blossom.stop()
            relay.stop(1000)
        }
    }

    @Test
    fun aManifestNoteShowsTheStageAndRunOpensAnInlineSession() =
        withHost { host, author, upload, blossom ->
            val hash = upload("<html><head><title>Notepad</title></head><body>Write a note</body></html>".encodeToByteArray(), "text/html")
            // Maps the path /index.html to the uploaded page's hash.
            val index = PathTag("/index.html", hash)
            // The tags are: d identifier "pad", the path tag, an aggregate x tag computed over
            // that single path tag, the title, a requires tag for relay access, and the Blossom
            // server to fetch blobs from.
            val tags = arrayOf(arrayOf("d", "pad"), index.toTagArray(), arrayOf("x", aggregateHash(listOf(index)), "aggregate"), arrayOf("title", "Notepad"), arrayOf("requires", "relay"), arrayOf("server", blossom))
            // Signed as kind 35129 and round-tripped through JSON, so the cache receives a freshly
            // parsed Event rather than the signer's own instance.
            val manifest = Event.fromJson(runBlocking { author.sign<Event>(1_700_000_000, 35129, tags, "") }.toJson())
            assertEquals(NoteRenderer.Napplet, rendererFor(manifest))
            LocalCache.justConsume(manifest, null, true)
            // The note is looked up by the manifest's address, since a kind 35129 event with a d
            // tag is addressable.
            val note = LocalCache.getAddressableNoteIfExists(LocalCache.addressOf(manifest)!!)!!

            runUiTest {
                setContent {
                    // Routes the shared UI's inline surface to DesktopInlineNappletSurface bound
                    // to this host.
                    CompositionLocalProvider(LocalInlineNappletSurface provides { m, id, onStatus, modifier -> DesktopInlineNappletSurface(host, m, id, onStatus, modifier) }) {
                        NoteCompose(note, mockAccountViewModel(), EmptyNav())
                    }
                }
                onNodeWithText("Run").performClick()
                // Waits until exactly one inline session exists and its page title has been read
                // from the uploaded HTML.
                waitUntil(timeoutMillis = 20_000) { host.inlineSessions.value.singleOrNull()?.standInView?.title?.value == "Notepad" }
                val session = host.inlineSessions.value.single()
                // The session's coordinate is the author's public key and the d tag, joined by a
                // colon.
                assertEquals("${author.pubKey}:pad", session.launch.identity.coordinate)
                assertEquals(true, session.launch.identity.inline)
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Write a note", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // The napplet's ask shows on the stage, with the notice under it.
                session.standInView!!.postMessage("""{"type":"relay.publish","id":"1","event":{"kind":1,"content":"hi","tags":[]}}""")
                // The relay.publish message triggers the connect ask first, before any signing.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("wants to connect", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Notepad needs your attention").assertExists()
                // The stage's prompts take clicks: Connect brings the signer's ask.
                onNodeWithText("Connect").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Allow once").fetchSemanticsNodes().isNotEmpty() }
                // Answered, the notice goes; the next ask brings it back.
                onNodeWithText("Allow once").performClick()
                // Allow once answers only that request, so the notice disappears after the click.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Notepad needs your attention").fetchSemanticsNodes().isEmpty() }
                // A new request id triggers a fresh ask, since no lasting grant was given.
                session.standInView!!.postMessage("""{"type":"relay.publish","id":"2","event":{"kind":1,"content":"again","tags":[]}}""")
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Notepad needs your attention").fetchSemanticsNodes().isNotEmpty() }
            }
        }

    @Test
    fun aWebxdcNoteRunsItsAppInlineAndOpensItInItsWindow() =
        withHost { host, author, upload, blossom ->
            val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html><title>Tally</title><body>A webxdc</body></html>".encodeToByteArray()) } }.toByteArray()
            val hash = upload(zip, WebxdcApp.MIME_TYPE)
            // The imeta tag gives the blob URL ending in the hash with an .xdc suffix, the webxdc
            // MIME type, the hash, and a summary, all on an ordinary kind 1 post.
            val imeta = arrayOf("imeta", "url $blossom/$hash.xdc", "m ${WebxdcApp.MIME_TYPE}", "x $hash", "summary Tally")
            val post = Event.fromJson(runBlocking { author.sign<Event>(1_700_000_000, 1, arrayOf(imeta), "Count with me") }.toJson())
            // The renderer is chosen from the imeta MIME type even though the kind is 1.
            assertEquals(NoteRenderer.Webxdc, rendererFor(post))
            LocalCache.justConsume(post, null, true)
            runUiTest {
                // The webxdc runner local connects the note's Run button to this host.
                setContent { CompositionLocalProvider(LocalWebxdcRunner provides desktopWebxdcRunner(host)) { NoteCompose(LocalCache.getOrCreateNote(post.id), mockAccountViewModel(), EmptyNav()) } }
                onNodeWithText("Run").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("A webxdc", substring = true).fetchSemanticsNodes().isNotEmpty() }
                val session = host.inlineSessions.value.single()
                assertEquals(true, session.launch.identity.inline)
                // Stopped, the stage shows the app's last frame in place of its icon (the title's initial).
                val browser = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CefBrowser::class.java)) { _, _, _ -> null } as CefBrowser
                session.offscreen!!.setBrowser(browser)
                // A 4 by 4 frame needs 64 bytes, 4 per pixel. Delivering it before the stop gives
                // the stage a last frame to show.
                session.offscreen!!.onFrame(CefPaintEvent(browser, false, emptyArray(), ByteBuffer.allocate(4 * 4 * 4), 4, 4))
                // Stops the currently live run by its coordinate, which brings the Run button
                // back.
                InlineNappletRuns.stopApp(InlineNappletRuns.live.value!!.coordinate)
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Run").fetchSemanticsNodes().isNotEmpty() }
                // "T" is Tally's initial. Its absence means the frame replaced the icon.
                onNodeWithText("T").assertDoesNotExist()
                // Invokes the node's click action directly through semantics.
                onNodeWithText("Open in a window").performSemanticsAction(SemanticsActions.OnClick)
                // Opening in a window creates a session in host.sessions, not in inlineSessions,
                // and this wait checks its title.
                waitUntil(timeoutMillis = 20_000) { host.sessions.value.singleOrNull()?.standInView?.title?.value == "Tally" }
            }
        }
}
