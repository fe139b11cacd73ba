/*
 * Tests the media relay and its disk cache against a local HTTP origin that counts its hits. The
 * origin serves byte ranges, whole files and 416 answers. serve registers a body and answers its
 * URL, and get makes one request and reports status, Content-Range and body. Comparing originHits
 * before and after a request tells a disk answer from a network fetch. Later tests check range
 * parsing directly and build MP4 boxes by hand to exercise the index walk and the prefetch into
 * the disk cache.
 */
package com.bririria.amethyst.desktop.service.media

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MediaRelayTest {
    /**
     * Gives the media code a home directory when none is set. Since the property is only set while
     * null, the first instance in a JVM picks the directory for all later ones.
     */
    init {
        if (System.getProperty("amethyst.home") == null) System.setProperty("amethyst.home", Files.createTempDirectory("media-home").toString())
    }

    /**
     * Keyed by request path, for example "/clip-123.mp4".
     */
    private val files = HashMap<String, ByteArray>()
    /**
     * Counts every request that reaches the origin, including 404 and 416 answers.
     */
    private val originHits = AtomicInteger()

    /** The media host: answers byte ranges (206), the whole file (200), or 416 for a range outside it. */
    private val origin =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                originHits.incrementAndGet()
                // An unknown path gets 404 with a length of -1, meaning no body.
                val body = files[ex.requestURI.path] ?: return@createContext ex.sendResponseHeaders(404, -1).also { ex.close() }
                // "bytes=500-4999" splits into 500 and 4999. An open end such as "bytes=400000-"
                // leaves the second part empty.
                val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
                ex.responseHeaders.add("Content-Type", "video/mp4")
                if (range == null) {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                    return@createContext
                }
                val first = range[0].toLong()
                // The end is clipped to the last byte. For a 300000-byte file, both "0-" and
                // "0-999999" end at 299999.
                val last = range[1].toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
                // A start at or past the size is refused, for example 400000 on a 300000-byte
                // file.
                if (first >= body.size) return@createContext ex.sendResponseHeaders(416, -1).also { ex.close() }
                ex.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
                // Sends the span's exact length, which is 1000 for 0-999.
                ex.sendResponseHeaders(206, last - first + 1)
                ex.responseBody.use { it.write(body, first.toInt(), (last - first + 1).toInt()) }
            }
            start()
        }

    private val http = OkHttpClient()

    private fun serve(
        name: String,
        body: ByteArray,
    ): String {
        files["/$name"] = body
        // The URL uses the loopback address and the server's ephemeral port.
        return "http://127.0.0.1:${origin.address.port}/$name"
    }

    private fun get(
        url: String,
        range: String?,
    ): Triple<Int, String?, ByteArray> =
        http.newCall(Request.Builder().url(url).apply { if (range != null) header("Range", range) }.build()).execute().use {
            // The body is read inside use, so the response is closed after each call.
            Triple(it.code, it.header("Content-Range"), it.body.bytes())
        }

    @AfterTest
    fun stop() = origin.stop(0)

    @Test
    fun relayAnswersRangesFromDiskOnceTheyPassedAndFetchesHolesAndBadRanges() {
        // A seed of 1 gives the same 300000 bytes on every run.
        val body = Random(1).nextBytes(300_000)
        // nanoTime keeps the file name unique, so no earlier run's cached data can answer for this
        // URL.
        val url = serve("clip-${System.nanoTime()}.mp4", body)
        // relayUrlFor gives a local session URL for a plain http MP4.
        val session = MediaRelay.relayUrlFor(url)!!

        // A range passes from the host and is written through.
        val (code, contentRange, bytes) = get(session, "bytes=0-999")
        assertEquals(206, code)
        assertEquals("bytes 0-999/300000", contentRange)
        assertContentEquals(body.copyOfRange(0, 1000), bytes)
        // One origin hit so far, from this first range.
        assertEquals(1, originHits.get())

        // Held whole: from disk, the host is not asked (a part of it too).
        assertContentEquals(body.copyOfRange(0, 1000), get(session, "bytes=0-999").third)
        val part = get(session, "bytes=100-199")
        assertEquals("bytes 100-199/300000", part.second)
        assertContentEquals(body.copyOfRange(100, 200), part.third)
        assertEquals(1, originHits.get())

        // A range over a hole goes to the host again; then both spans join and are held.
        assertContentEquals(body.copyOfRange(500, 5000), get(session, "bytes=500-4999").third)
        assertEquals(2, originHits.get())
        assertContentEquals(body.copyOfRange(0, 5000), get(session, "bytes=0-4999").third)
        assertEquals(2, originHits.get())

        // A range outside the file is not the cache's: the host's answer passes.
        assertEquals(416, get(session, "bytes=400000-").first)

        // The whole file, with no range, is fetched and kept; then it is answered whole from disk.
        val whole = get(session, null)
        assertEquals(200, whole.first)
        assertContentEquals(body, whole.third)
        val hits = originHits.get()
        // The suffix range -1000 means the last 1000 bytes, 299000 to 299999, and the hit count
        // stays unchanged.
        assertContentEquals(body.copyOfRange(299_000, 300_000), get(session, "bytes=-1000").third)
        assertEquals(hits, originHits.get())

        // A revoked session is answered no more.
        MediaRelay.revoke(session)
        // Once the session is revoked, requests to its URL get 404.
        assertEquals(404, get(session, "bytes=0-9").first)
        // Nothing via Tor, encrypted or HLS gets a relay session.
        assertNull(MediaRelay.relayUrlFor("http://example.onion/a.mp4"))
        assertNull(MediaRelay.relayUrlFor("https://host.example/live.m3u8"))
    }

    @Test
    fun rangeHeadersParse() {
        // With a 1000-byte size: no header means the whole file, 5000 is clipped to 999, the
        // suffix -300 gives 700 until 1000, and an open end runs to 999.
        assertEquals(0L until 1000L, VideoDiskCache.parseRange(null, 1000))
        assertEquals(10L..19L, VideoDiskCache.parseRange("bytes=10-19", 1000))
        assertEquals(990L..999L, VideoDiskCache.parseRange("bytes=990-5000", 1000))
        assertEquals(700L until 1000L, VideoDiskCache.parseRange("bytes=-300", 1000))
        assertEquals(500L..999L, VideoDiskCache.parseRange("bytes=500-", 1000))
        // Rejected in turn: a reversed range, a start equal to the size, another unit, several
        // ranges, an empty suffix, and non-numbers.
        for (bad in listOf("bytes=20-10", "bytes=1000-", "items=0-1", "bytes=0-1,5-6", "bytes=-0", "bytes=a-b")) {
            assertNull(VideoDiskCache.parseRange(bad, 1000), bad)
        }
        // An empty file has no satisfiable range.
        assertNull(VideoDiskCache.parseRange("bytes=0-1", 0))
    }

    private fun box(
        type: String,
        vararg children: ByteArray,
    ): ByteArray {
        // Joins the children into a single body.
        val body = children.fold(ByteArray(0)) { acc, b -> acc + b }
        val size = 8 + body.size
        // The size counts the 8-byte header, so box("ftyp", 8 bytes) has size 16. It is written
        // big-endian, followed by the 4-character type.
        return byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()) + type.toByteArray() + body
    }

    /**
     * Nests trak, mdia, hdlr and minf, stbl, stsd. The handler type follows 8 bytes of hdlr
     * fields, and the codec box follows 8 bytes of stsd fields.
     */
    private fun track(
        handler: String,
        codec: String,
    ) = box(
        "trak",
        box(
            "mdia",
            box("hdlr", ByteArray(8) + handler.toByteArray() + ByteArray(12)),
            box("minf", box("stbl", box("stsd", ByteArray(8) + box(codec, ByteArray(16))))),
        ),
    )

    @Test
    fun mp4IndexWalkFindsTheVideoCodecLeadingOrTrailing() {
        val ftyp = box("ftyp", "isom".toByteArray() + ByteArray(4))
        val moov = box("moov", track("soun", "mp4a"), track("vide", "avc1"))
        val mdat = box("mdat", ByteArray(200_000))

        val leading = ftyp + moov + mdat
        // With moov before mdat, the leading index ends right after moov, at ftyp.size plus
        // moov.size.
        assertEquals((ftyp.size + moov.size).toLong(), VideoIndexPrefetch.endOfLeadingIndex(leading))
        assertNull(VideoIndexPrefetch.startOfTrailingIndex(leading))
        assertEquals("avc1", VideoIndexPrefetch.videoCodec(leading))

        val trailing = ftyp + mdat + moov
        // Only the first 65536 bytes are passed. The 200000-byte mdat runs past them, so no
        // leading moov is found, but mdat's size still gives where the trailing index begins.
        assertNull(VideoIndexPrefetch.endOfLeadingIndex(trailing.copyOf(65_536)))
        assertEquals((ftyp.size + mdat.size).toLong(), VideoIndexPrefetch.startOfTrailingIndex(trailing.copyOf(65_536)))
        assertEquals("avc1", VideoIndexPrefetch.videoCodec(moov))

        // Not an MP4, a box smaller than its header, a sound-only index: nothing.
        assertNull(VideoIndexPrefetch.endOfLeadingIndex("not a video file".toByteArray()))
        // A box size of 4 is smaller than its own 8-byte header.
        assertNull(VideoIndexPrefetch.endOfLeadingIndex(ftyp + byteArrayOf(0, 0, 0, 4) + "moov".toByteArray()))
        assertNull(VideoIndexPrefetch.videoCodec(box("moov", track("soun", "mp4a"))))

        // Prefetched over HTTP: the trailing index lands in memory, the file's start in the disk cache.
        val url = serve("trailing-${System.nanoTime()}.mp4", trailing)
        // Prefetching the trailing-index file makes its codec known from the URL.
        runBlocking { VideoIndexPrefetch.prefetch(url) }
        assertEquals("avc1", VideoIndexPrefetch.videoCodecOf(url))
        // Answers 65536 paired with the file's full length.
        assertEquals(65_536L to trailing.size.toLong(), VideoDiskCache.heldStart(url))
        val out = ByteArrayOutputStream()
        // Copies bytes 0 to 99 from the held start into the stream.
        VideoDiskCache.copyHeld(url, 0, 100, out)
        assertContentEquals(trailing.copyOf(100), out.toByteArray())
    }
}
