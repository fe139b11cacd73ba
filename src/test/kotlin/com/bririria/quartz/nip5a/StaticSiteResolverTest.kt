/*
 * Checks NIP-5A static sites and NIP-5D napplet manifests. Request paths are normalized into
 * manifest keys, blob URLs are built from a server and a hash, and the aggregate hash is computed
 * over path tags. Site and manifest events are parsed back by kind. The last test runs a local
 * HTTP server where one route returns wrong bytes and another the right ones. NappletBlobStore
 * must check each blob against its SHA-256, move to the next server on a mismatch, and tell a path
 * missing from the manifest apart from one no server could supply.
 */
package com.bririria.quartz.nip5a

import com.bririria.amethyst.commons.napplet.blobs.NappletBlobCache
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobStore
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip5aStaticWebsites.NamedSiteEvent
import com.bririria.quartz.nip5aStaticWebsites.aggregateHash
import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolution
import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolver
import com.bririria.quartz.nip5aStaticWebsites.resolver.normalizeStaticPath
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class StaticSiteResolverTest {
    private val signer = NostrSignerInternal(KeyPair())

    @Test
    fun pathsNormaliseToManifestKeys() {
        // The root and a directory path map to their index.html, without the leading slash.
        assertEquals("index.html", normalizeStaticPath("/"))
        assertEquals("docs/index.html", normalizeStaticPath("/docs/"))
        // ".." cannot climb above the root: the first removes x, the second has nothing left to
        // remove.
        assertEquals("a.css", normalizeStaticPath("/x/../../a.css"))
        // "." and the empty segment from a doubled slash are dropped, while a space inside a name
        // is kept.
        assertEquals("img/a b.png", normalizeStaticPath("./img//a b.png"))
        // The hash is lowercased and appended to each http(s) server; the two spellings of one
        // server give a single URL, and the ftp server is dropped.
        assertEquals(listOf("https://s.example/${"ab".repeat(32)}"), StaticSiteResolver.candidateUrls(listOf("https://s.example/", "https://s.example", "ftp://x"), "AB".repeat(32)))
    }

    @Test
    fun sitesAndManifestsParseByKindAndAggregateIsTheNipHash() {
        val index = PathTag("/index.html", "11".repeat(32))
        val css = PathTag("/a.css", "22".repeat(32))
        // The aggregate is SHA-256 over one line per path, "<hash> <path>\n", in tag order.
        assertEquals(sha256("${index.hash} /index.html\n${css.hash} /a.css\n".encodeToByteArray()).toHexKey(), aggregateHash(listOf(index, css)))
        // Kind 35128 with a d tag is read back as NamedSiteEvent after a JSON round trip; the
        // server tag must not appear among paths().
        val site = runBlocking { signer.sign<Event>(1, 35128, arrayOf(arrayOf("d", "blog"), index.toTagArray(), css.toTagArray(), arrayOf("server", "https://s.example")), "") }
        val parsed = assertIs<NamedSiteEvent>(Event.fromJson(site.toJson()))
        assertEquals(listOf(index, css), parsed.paths())
        assertEquals("blog", parsed.identifier())
        // The "aggregate" x tag is computed from the one path tag this manifest lists, and the
        // requires value is given in mixed case.
        val manifest = runBlocking { signer.sign<Event>(1, 35129, arrayOf(arrayOf("d", "notes"), index.toTagArray(), arrayOf("x", aggregateHash(listOf(index)), "aggregate"), arrayOf("requires", "Relay")), "") }
        val napplet = assertIs<NamedNappletEvent>(Event.fromJson(manifest.toJson()))
        assertTrue((napplet as NappletManifest).isValid())
        // required() returns the requirement lowercased.
        assertEquals(listOf("relay"), napplet.required())
    }

    @Test
    fun aBlobWhoseHashDiffersIsRefusedAndTheNextServerServes() {
        val good = "<!doctype html><p>hi</p>".encodeToByteArray()
        val hash = sha256(good).toHexKey()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // This route always answers 200 with bytes whose hash differs from the manifest's.
        http.createContext("/bad/") { ex -> val b = "tampered".encodeToByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        http.createContext("/good/") { ex -> ex.sendResponseHeaders(200, good.size.toLong()); ex.responseBody.use { it.write(good) } }
        http.start()
        try {
            // Port 0 let the server take a free port, read back here.
            val base = "http://127.0.0.1:${http.address.port}"
            val dir = Files.createTempDirectory("blobs").toFile()
            // The blob URL is the server joined with the hash, so "$base/bad/<hash>" reaches the
            // /bad/ route.
            val onlyBad = NappletBlobStore(NappletBlobCache(dir).forSite("p1"), OkHttpClient(), listOf(PathTag("/index.html", hash)), listOf("$base/bad"))
            // The only server sends bytes whose SHA-256 differs, so the path is known but cannot
            // be resolved.
            assertIs<StaticSiteResolution.Unresolvable>(runBlocking { onlyBad.resolve("/") })
            // A path absent from the manifest gives a different outcome from a failed download.
            assertIs<StaticSiteResolution.PathNotInManifest>(runBlocking { onlyBad.resolve("/other.js") })
            // A separate site folder gives this store its own cache; bad is tried first, good
            // second.
            val store = NappletBlobStore(NappletBlobCache(dir).forSite("p2"), OkHttpClient(), listOf(PathTag("/index.html", hash)), listOf("$base/bad", "$base/good"))
            val resolved = assertIs<StaticSiteResolution.Resolved>(runBlocking { store.resolve("/") })
            assertEquals(good.decodeToString(), resolved.bytes.decodeToString())
            assertTrue(resolved.contentType.startsWith("text/html"))
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            http.stop(0)
        }
    }
}
