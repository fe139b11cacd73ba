package com.bririria.amethyst.desktop.service.media

import com.bririria.quartz.utils.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

import okhttp3.Request

/**
 * Fetches the index (moov box) of MP4 files and records the codec of their first video track.
 *
 * The moov box is either:
 *  - leading: moov before mdat, so it starts inside the first probe;
 *  - trailing: moov after mdat, so it is read from the tail of the file.
 */
internal object VideoIndexPrefetch {
    private const val TAG = "VideoIndexPrefetch"
    private const val PROBE_BYTES = 64 * 1024

    // Largest tail after mdat that is fetched to read a trailing index.
    private const val MAX_TRAILING_INDEX_BYTES = 8L * 1024 * 1024

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Plain map, so every read and write of it is done under synchronized(inFlight).
     */
    private val inFlight = HashMap<String, Deferred<Unit>>()
    /**
     * Concurrent because videoCodecOf reads it without taking any lock.
     */
    private val codecs = ConcurrentHashMap<String, String>()

    fun videoCodecOf(url: String): String? = codecs[url]

    /**
     * Holds the file's index on disk and records its codec.
     *
     * Concurrent callers for the same URL share one running fetch.
     */
    suspend fun prefetch(url: String) {
        // URLs the disk cache will not take are never fetched, so they never get a codec.
        if (!VideoDiskCache.cacheable(url)) return

        val running =
            synchronized(inFlight) {
                inFlight.getOrPut(url) {
                    // Runs in this object's scope rather than the caller's. A caller that is
                    // cancelled does not cancel a fetch others are waiting on, and SupervisorJob
                    // keeps one failed fetch from cancelling the rest.
                    scope.async {
                        try {
                            fetchIndex(url)
                        } finally {
                            // Only after the fetch ends, so a retry meanwhile joins this one.
                            synchronized(inFlight) { inFlight.remove(url) }
                        }
                    }
                }
            }
        // An exception fetchIndex does not catch (anything but IOException) is rethrown here to
        // every waiter.
        running.await()
    }

    private fun fetchIndex(url: String) {
        try {
            // The probe: the file's first bytes, unless the cache already holds them.
            if ((VideoDiskCache.heldStart(url)?.first ?: 0L) < PROBE_BYTES && !fetch(url, 0, PROBE_BYTES - 1L)) return
            val head = VideoDiskCache.readStart(url, PROBE_BYTES) ?: return
            // Null covers both a trailing index and a probe that could not be walked. Both are
            // handed to readTrailingIndex.
            val end = endOfLeadingIndex(head)
            if (end == null) {
                readTrailingIndex(url, head)
                return
            }
            // A leading index this large is not worth holding just to learn the codec.
            if (end > 16 * 1024 * 1024) return

            // Fetch the part of the index the cache does not hold yet.
            val fetched = VideoDiskCache.heldStart(url)?.first ?: 0L
            // Only the missing range is asked for. For example, 65536 bytes held and end 200000
            // gives bytes=65536-199999.
            if (fetched < end) {
                val started = System.currentTimeMillis()
                if (!fetch(url, fetched, end - 1)) return
                Log.d(TAG) {
                    "Fetched the ${end / 1024} KiB index of $url in ${System.currentTimeMillis() - started} ms"
                }
            }

            // The toInt cannot overflow, since end is at most 16 MiB here.
            val index = VideoDiskCache.readStart(url, end.toInt()) ?: return
            videoCodec(index)?.let { codecs[url] = it }
        } catch (e: IOException) {
            Log.d(TAG) { "Could not fetch the index of $url: ${e.message}" }
        }
    }

    // Reads the codec from the index that follows mdat, fetched into memory.
    private fun readTrailingIndex(
        url: String,
        head: ByteArray,
    ) {
        // Only the mdat header has to lie in the probe. Its size gives the offset even when the
        // media runs far past the probe.
        val mdatStart = startOfTrailingIndex(head) ?: return

        // Total file size as recorded by the disk cache.
        val total = VideoDiskCache.heldStart(url)?.second ?: return
        // Everything after mdat is taken as the index; too large a tail is not fetched.
        if (mdatStart >= total || total - mdatStart > MAX_TRAILING_INDEX_BYTES) return

        // Also copied into memory so the codec can be read from it directly.
        val tail = ByteArrayOutputStream()
        if (!fetch(url, mdatStart, total - 1, into = tail)) return
        // The tail begins right after mdat, so videoCodec finds moov among the boxes at offset 0.
        videoCodec(tail.toByteArray())?.let { codecs[url] = it }
    }

    /**
     * Asks for one range and writes it to the cache entry and, if given, to [into].
     *
     * Returns `false` when the host does not answer with 206, or when there is nowhere to put the
     * bytes.
     */
    private fun fetch(
        url: String,
        first: Long,
        last: Long,
        into: OutputStream? = null,
    ): Boolean {
        val request =
            Request
                .Builder()
                .url(url)
                .header("Range", "bytes=$first-$last")
                .build()
        val started = System.currentTimeMillis()
        return MediaHttp.client(url).newCall(request).execute().use { response ->
            VideoTimeline.mark(url) {
                "prefetch bytes=$first-$last: host answered ${response.code} in ${System.currentTimeMillis() - started} ms"
            }
            // A 200 would carry the whole file instead of the asked range, so it is refused
            // unread.
            if (response.code != 206) {
                return false
            }

            val cache = VideoDiskCache.writerFor(url, response)
            // With neither a disk cache nor anywhere to keep the bytes, there is no point downloading them.
            if (cache == null && into == null) {
                return false
            }

            try {
                response.body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        cache?.write(buf, n)
                        into?.write(buf, 0, n)
                    }
                }
            } finally {
                // Closed even when reading fails. The IOException still propagates and fetchIndex
                // logs it.
                cache?.close()
            }
            VideoTimeline.mark(url) {
                "prefetch bytes=$first-$last: ${(last - first + 1) / 1024} KiB in ${System.currentTimeMillis() - started} ms"
            }
            true
        }
    }

    // --- box walking ----------------------------------------------------------------------------
    // Walks the top-level boxes of the probe's leading bytes. Returns null when it cannot.

    /** Offset just past the moov box when it comes before mdat in [head], else null. */
    internal fun endOfLeadingIndex(head: ByteArray): Long? {
        if (head.size < 8 || boxType(head, 4) != "ftyp") return null
        var i = 0L
        // i is a Long so adding a 64-bit box size cannot overflow. i.toInt() stays valid because i
        // is below head.size inside the loop.
        while (i + 8 <= head.size) {
            val size32 = u32(head, i.toInt())
            val hdr: Int
            val size: Long
            if (size32 == 1L) {
                // 64-bit size follows the type.
                if (i + 16 > head.size) return null
                hdr = 16
                size = u64(head, i.toInt() + 8)
            } else {
                hdr = 8
                size = size32
            }
            // Rejects size 0 (box runs to end of file) and sizes below the header, which would
            // otherwise loop forever. A u64 with its top bit set reads as negative and is rejected
            // here too.
            if (size < hdr) return null
            when (boxType(head, i.toInt() + 4)) {
                "moov" -> return i + size
                // The media comes first, so any index follows it.
                "mdat" -> return null
            }
            i += size
        }
        return null
    }

    /** Where `mdat` ends, leaving whatever follows it to be taken as the index. */
    internal fun startOfTrailingIndex(head: ByteArray): Long? {
        if (head.size < 8 || boxType(head, 4) != "ftyp") return null
        var i = 0L
        while (i + 8 <= head.size) {
            val size32 = u32(head, i.toInt())
            val hdr: Int
            val size: Long
            if (size32 == 1L) {
                // 64-bit size follows the type.
                if (i + 16 > head.size) return null
                hdr = 16
                size = u64(head, i.toInt() + 8)
            } else {
                hdr = 8
                size = size32
            }
            if (size < hdr) return null
            when (boxType(head, i.toInt() + 4)) {
                // moov precedes mdat, so the index is a leading one
                "moov" -> return null
                "mdat" -> return i + size
            }
            i += size
        }
        return null
    }

    /**
     * Four-character code of the first video track, or null if it cannot be read.
     */
    internal fun videoCodec(file: ByteArray): String? {
        val moov = children(file, 0, file.size).firstOrNull { it.type == "moov" } ?: return null
        for (trak in children(file, moov.body, moov.end).filter { it.type == "trak" }) {
            val mdia = children(file, trak.body, trak.end).firstOrNull { it.type == "mdia" } ?: continue
            val mdiaBoxes = children(file, mdia.body, mdia.end)
            // the handler type tells video tracks from the others
            val hdlr = mdiaBoxes.firstOrNull { it.type == "hdlr" } ?: continue
            // handler_type needs 12 body bytes: version+flags, pre_defined, then the type.
            if (hdlr.body + 12 > hdlr.end) continue
            if (boxType(file, hdlr.body + 8) != "vide") continue // handler_type after version+flags+pre_defined

            val minf = mdiaBoxes.firstOrNull { it.type == "minf" } ?: continue
            val stbl = children(file, minf.body, minf.end).firstOrNull { it.type == "stbl" } ?: continue
            val stsd = children(file, stbl.body, stbl.end).firstOrNull { it.type == "stsd" } ?: continue
            // version+flags, entry_count; the first entry is a full box whose type is the codec.
            val entry = stsd.body + 8
            // Needs the entry's size and type fields, 8 bytes.
            if (entry + 8 > stsd.end) continue
            return boxType(file, entry + 4)
        }
        return null
    }

    /**
     * body is the offset just past the header, end is exclusive; both are absolute offsets into
     * the array.
     */
    private class Box(
        val type: String,
        val body: Int,
        val end: Int,
    )

    private fun children(
        b: ByteArray,
        from: Int,
        until: Int,
    ): List<Box> {
        val out = ArrayList<Box>()
        var i = from
        while (i + 8 <= until) {
            var size = u32(b, i)
            var hdr = 8
            if (size == 1L) {
                if (i + 16 > until) break
                size = u64(b, i + 8)
                hdr = 16
            }
            // A box overrunning [until] ends the walk, so a truncated box and anything after it
            // are dropped. The sum is done in Long, so it cannot overflow.
            if (size < hdr || i + size > until) break
            out.add(Box(boxType(b, i + 4), i + hdr, (i + size).toInt()))
            i += size.toInt()
        }
        return out
    }

    private fun boxType(
        b: ByteArray,
        at: Int,
    ): String = String(b, at, 4, Charsets.ISO_8859_1)

    private fun u32(
        b: ByteArray,
        at: Int,
    ): Long =
        (0 until 4).fold(0L) { acc, k -> (acc shl 8) or (b[at + k].toLong() and 0xFFL) }

    private fun u64(
        b: ByteArray,
        at: Int,
    ): Long =
        (0 until 8).fold(0L) { acc, k -> (acc shl 8) or (b[at + k].toLong() and 0xFFL) }
}
