/*
 * Checks a webxdc archive: it is downloaded from a URL, kept only when its SHA-256 equals the
 * expected hash, and then read by path. An archive whose entry names climb out with `..` is
 * refused, even though its hash matches.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.webxdc.WebxdcBundles
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcFiles
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class WebxdcBundleTest {
    /**
     * Builds a zip in memory from name and text pairs, one entry each.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z -> files.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.encodeToByteArray()); z.closeEntry() } }
        }.toByteArray()

    @Test
    fun aWebxdcOpensFromItsZipOnlyWhenTheZipIsTheOneItsHashNames(): Unit =
        runBlocking {
            val app = zip("index.html" to "<!doctype html><p>poll</p>", "js/app.js" to "go()")
            // The second entry's name points outside the directory the archive is unpacked into.
            val evil = zip("index.html" to "x", "../../escape.txt" to "out")
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            for ((path, body) in listOf("/app.xdc" to app, "/evil.xdc" to evil)) {
                // Each path answers 200 with its fixed archive bytes, whatever the request.
                http.createContext(path) { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            }
            http.start()
            try {
                val base = "http://127.0.0.1:${http.address.port}"
                val bundles = WebxdcBundles(WebxdcBundles.dirFor(Files.createTempDirectory("xdc").toFile()))
                val files = WebxdcFiles(bundles, OkHttpClient(), "$base/app.xdc", sha256(app).toHexKey(), emptyList(), "/* runtime */")
                // "/" resolves to the archive's index.html.
                assertEquals("<!doctype html><p>poll</p>", files.find("/")!!.readBytes().decodeToString())
                assertEquals("go()", files.find("/js/app.js")!!.readBytes().decodeToString())
                // A path that walks up with `..` finds nothing.
                assertNull(files.find("/../index.html/../../etc/passwd"))

                // Same archive, wrong expected hash: nothing is served.
                val wrongHash = WebxdcFiles(bundles, OkHttpClient(), "$base/app.xdc", "00".repeat(32), emptyList(), "")
                assertFalse(wrongHash.isAvailable("/"))
                val slip = WebxdcFiles(bundles, OkHttpClient(), "$base/evil.xdc", sha256(evil).toHexKey(), emptyList(), "")
                // Here the hash matches, so the refusal comes from the escaping entry alone.
                assertFalse(slip.isAvailable("/"))
            } finally {
                http.stop(0)
            }
        }
}
