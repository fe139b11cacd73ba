/*
 * Serves a static site whose files are blobs named by SHA-256. The blobs are fetched from a local
 * HTTP server through NappletBlobStore and answered by NappletSiteServer under an internal origin.
 * The WEBSITE profile returns pages directly with the shim script injected. The NAPPLET profile
 * wraps the page in a shell document, inside an escaped `srcdoc` frame.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.blobs.NappletBlobCache
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobStore
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NappletSiteServerTest {
    @Test
    fun anNsiteIsServedUnderItsOriginAndANappletInsideTheShell(): Unit =
        runBlocking {
            val index = "<!doctype html><h1>my site</h1>".encodeToByteArray()
            val css = "h1{color:red}".encodeToByteArray()
            // Blobs are keyed by their hex hash, so the fake server maps "/<hash>" to the bytes.
            val blobs = mapOf(sha256(index).toHexKey() to index, sha256(css).toHexKey() to css)
            // Port 0 lets the system choose a free port, which is read back from
            // `http.address.port`.
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/") { ex ->
                val body = blobs[ex.requestURI.path.removePrefix("/")]
                // A length of -1 tells HttpServer that there is no response body.
                if (body == null) ex.sendResponseHeaders(404, -1) else ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { if (body != null) it.write(body) }
            }
            http.start()
            try {
                val paths = listOf(PathTag("/index.html", sha256(index).toHexKey()), PathTag("/style.css", sha256(css).toHexKey()))
                // The store fetches each path's blob by hash from the listed servers and caches it
                // in a temp directory.
                val store = NappletBlobStore(NappletBlobCache(Files.createTempDirectory("site").toFile()), OkHttpClient(), paths, listOf("http://127.0.0.1:${http.address.port}"))
                val origin = NappletWebContract.appOrigin(NappletWebContract.appId("a".repeat(64), "blog", null, HostProfile.WEBSITE), HostProfile.WEBSITE)
                val shim = NappletWebResources.shimJs().decodeToString()
                val site = NappletSiteServer(store, NappletWebResources.shellHtml(), shim, origin, HostProfile.WEBSITE, emptyList())

                // `acceptsHtml = true` marks a page navigation, which decides the fallback below.
                val page = site.serve("GET", "$origin/", acceptsHtml = true)!!
                val html = page.readBody().decodeToString()
                // The injected script comes before the original markup, which is left at the very
                // end of the page.
                assertTrue(html.endsWith("<h1>my site</h1>") && "window.nostr" in html)
                assertEquals("text/css", site.serve("GET", "$origin/style.css", acceptsHtml = false)!!.mime)
                assertTrue("my site" in site.serve("GET", "$origin/blog/post-1", acceptsHtml = true)!!.readBody().decodeToString(), "pages not listed fall back to the index")
                // Without the HTML accept flag, an unlisted path gets 404 instead of the index
                // fallback.
                assertEquals(404, site.serve("GET", "$origin/app.js", acceptsHtml = false)!!.status)
                // Null means the server does not handle the request at all.
                assertNull(site.serve("GET", "https://example.com/x.js", acceptsHtml = false), "a site's off-origin loads go to the network")
                assertTrue(NappletWebContract.isInternalHost(origin.removePrefix("https://")))

                // Same store and page, but the NAPPLET profile with a requires list and an extra
                // head fragment for the shell.
                val napplet = NappletSiteServer(store, NappletWebResources.shellHtml(), shim, origin, HostProfile.NAPPLET, listOf("relay"), shellHead = "<script>bridge</script>")
                val shell = napplet.serve("GET", "https://napplet.local/__shell__", acceptsHtml = true)!!
                val shellHtml = shell.readBody().decodeToString()
                // The shell carries `shellHead`, and the page is embedded as HTML-escaped
                // `srcdoc`, so "<h1>" appears as "&lt;h1&gt;".
                assertTrue("<script>bridge</script>" in shellHtml && "srcdoc=" in shellHtml && "&lt;h1&gt;my site" in shellHtml)
                assertTrue("frame-src 'self'" in shell.headers.getValue("Content-Security-Policy"))
                // Only GET is served; a POST to the origin gets 405.
                assertEquals(405, napplet.serve("POST", "$origin/", acceptsHtml = false)!!.status)
            } finally {
                http.stop(0)
            }
        }
}
