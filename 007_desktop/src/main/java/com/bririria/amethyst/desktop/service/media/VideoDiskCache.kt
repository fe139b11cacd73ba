package com.bririria.amethyst.desktop.service.media

import com.sun.net.httpserver.HttpExchange
import com.bririria.amethyst.commons.video.isHlsMedia
import com.bririria.amethyst.desktop.app.DesktopInstance
import com.bririria.quartz.utils.Log
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A disk cache for video byte ranges. Large clips keep only their first
 * [MAX_HEAD_BYTES]. An entry holds only the bytes that passed through it, so it
 * may have holes; `covers` tells whether a range is held whole.
 *
 * Writes go through a [FileChannel] at explicit positions; every read opens its
 * own [RandomAccessFile].
 */
object VideoDiskCache {
    private const val TAG = "VideoDiskCache"

    // Files larger than this keep only their first MAX_HEAD_BYTES.
    private const val MAX_FILE_BYTES = 256L * 1024 * 1024

    // The size the trim keeps the whole cache under.
    private const val MAX_DISK_BYTES = 2L * 1024 * 1024 * 1024
    private const val TRIM_EVERY_BYTES = 64L * 1024 * 1024
    private const val TRIM_EVERY_MILLIS = 60_000L

    // Large files keep only their start; writes beyond it are dropped.
    const val MAX_HEAD_BYTES = 16L * 1024 * 1024

    // One folder per app instance, readable only by its owner where POSIX
    // permissions are supported.
    private val dir: File by lazy {
        DesktopInstance.ownFolder(DesktopInstance.PerCopyFolder.VIDEOS).apply {
            mkdirs()
            try {
                Files.setPosixFilePermissions(toPath(), PosixFilePermissions.fromString("rwx------"))
            } catch (_: UnsupportedOperationException) {
            }
        }
    }

    // Entries opened so far, by URL.
    private val entries = ConcurrentHashMap<String, Entry>()

    // Shared by writers on different threads, so atomic.
    private val writtenSinceTrim = AtomicLong(0)
    private val lastTrimMillis = AtomicLong(0)

    // Only plain http(s) files: nothing via Tor, nothing encrypted, no HLS.
    fun cacheable(url: String): Boolean = (url.startsWith("https://") || url.startsWith("http://")) && !MediaHttp.viaTor(url) && !MediaHttp.isEncrypted(url) && !isHlsMedia(url)

    /**
     * Serves [url] from disk and returns true, or returns false for the caller to
     * go online. False also when the entry does not hold the whole requested range.
     */
    fun serve(
        exchange: HttpExchange,
        url: String,
        rangeHeader: String?,
    ): Boolean {
        val entry = entryFor(url) ?: return false
        val total = entry.total
        val range = parseRange(rangeHeader, total) ?: return false
        if (!entry.covers(range.first, range.last)) return false

        val length = range.last - range.first + 1
        exchange.responseHeaders.add("Content-Type", entry.contentType)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val partial = rangeHeader != null
        if (partial) {
            exchange.responseHeaders.add("Content-Range", "bytes ${range.first}-${range.last}/$total")
        }
        // The range is never empty, so length is at least 1. Zero would make HttpExchange send a
        // chunked body.
        exchange.sendResponseHeaders(if (partial) 206 else 200, length)
        entry.touch()
        try {
            RandomAccessFile(entry.data, "r").use { file ->
                file.seek(range.first)
                val buf = ByteArray(64 * 1024)
                var left = length
                exchange.responseBody.use { out ->
                    while (left > 0) {
                        val n = file.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // A data file shorter than its spans claim ends the body early instead of
                        // throwing, as the headers are out.
                        if (n < 0) break
                        out.write(buf, 0, n)
                        left -= n
                    }
                }
            }
        } catch (_: IOException) {
            // The headers are already sent; the response simply ends early.
        }
        return true
    }

    /**
     * A writer for bytes arriving from [start], or null when none of them would
     * be kept.
     */
    fun writer(
        url: String,
        start: Long,
        total: Long,
        contentType: String?,
    ): Writer? {
        // A start outside the file, or an unknown or zero length, keeps nothing.
        if (total <= 0 || start < 0 || start >= total) return null
        // With a 300MiB total only 0 to 16MiB is kept; with 100MiB the whole file may be kept.
        val limit = if (total > MAX_FILE_BYTES) MAX_HEAD_BYTES else total
        if (start >= limit) return null
        val entry = entryFor(url, create = true, total = total, contentType = contentType) ?: return null
        // A length that moved means the file behind this URL changed. The bytes we
        // kept are of a different file, and nothing reassembles them.
        if (entry.total != total) {
            entry.discard()
            entries.remove(url)
            // The discard deleted both files, so the retry creates a fresh entry with the new
            // length.
            return writer(url, start, total, contentType)
        }
        return Writer(entry, start, limit)
    }

    fun writerFor(
        url: String,
        response: Response,
    ): Writer? {
        val type = response.header("Content-Type")
        return when {
            response.code == 206 -> {
                val header = response.header("Content-Range") ?: return null
                // From "bytes 100-199/1000", `first` is 100 and `total` is 1000. An unknown length
                // such as "*" gives null.
                val first = header.substringAfter("bytes ", "").substringBefore('-').toLongOrNull() ?: return null
                val total = header.substringAfter('/', "").toLongOrNull() ?: return null
                writer(url, first, total, type)
            }
            // A full response is kept only when its length is known.
            response.code == 200 -> {
                val length = response.body.contentLength()
                // OkHttp reports -1 when the length is unknown.
                if (length > 0) writer(url, 0, length, type) else null
            }
            else -> null
        }
    }

    /** The start of a requested range that is already on disk. */
    class HeldPrefix(
        val range: LongRange,
        /** One past the last held byte, never less than `range.first`. */
        val heldEnd: Long,
        val total: Long,
        val contentType: String,
    )

    /** The held start of the requested range, or null when none or all of it is held. */
    fun heldPrefix(
        url: String,
        rangeHeader: String?,
    ): HeldPrefix? {
        val entry = entryFor(url) ?: return null
        val range = parseRange(rangeHeader, entry.total) ?: return null
        val end = entry.heldThrough(range.first)
        /**
         * `end` past `range.last` means the whole range is held, which `serve` handles. With
         * 0..999 held and 500..1999 requested, `heldEnd` is 1000.
         */
        return if (end > range.first && end <= range.last) {
            HeldPrefix(range, end, entry.total, entry.contentType)
        } else {
            null
        }
    }

    /**
     * Copies the held bytes from [first] up to, not including, [end] to [out].
     */
    fun copyHeld(
        url: String,
        first: Long,
        end: Long,
        out: OutputStream,
    ) {
        val entry = entryFor(url) ?: throw IOException("$url is not on disk")
        entry.touch()
        RandomAccessFile(entry.data, "r").use { file ->
            file.seek(first)
            val buf = ByteArray(64 * 1024)
            var left = end - first
            while (left > 0) {
                val n = file.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                // Here the caller writes the body itself, so a short file is raised rather than
                // hidden.
                if (n < 0) throw IOException("$url is shorter on disk than its index says")
                out.write(buf, 0, n)
                left -= n
            }
        }
    }

    /**
     * Up to [max] bytes held from the start of [url], or null when none are held.
     */
    fun readStart(
        url: String,
        max: Int,
    ): ByteArray? {
        val entry = entryFor(url) ?: return null
        // Only a span starting at byte 0 counts, so a clip held only in its middle gives null.
        val length = minOf(entry.heldFromStart(), max.toLong()).toInt()
        if (length <= 0) return null
        return RandomAccessFile(entry.data, "r").use { file ->
            ByteArray(length).also { file.readFully(it) }
        }
    }

    fun heldStart(url: String): Pair<Long, Long>? =
        entryFor(url)?.let { entry ->
            entry.heldFromStart() to entry.total
        }

    fun copyStart(
        url: String,
        target: File,
        max: Long,
    ): Long = entryFor(url)?.copyStart(target, max) ?: 0

    internal fun parseRange(
        header: String?,
        total: Long,
    ): LongRange? {
        if (total <= 0) return null
        if (header == null) return 0 until total
        val spec =
            header.removePrefix("bytes=").takeIf { it != header && ',' !in it }
                ?: return null
        val dash = spec.indexOf('-').takeIf { it >= 0 } ?: return null
        val startText = spec.substring(0, dash).trim()
        val endText = spec.substring(dash + 1).trim()
        if (startText.isEmpty()) {
            // A suffix range of the last n bytes; a zero or invalid n is rejected.
            val n = endText.toLongOrNull() ?: return null
            if (n <= 0) return null
            // With total 1000, "bytes=-300" gives 700..999; n larger than the file gives the whole
            // of it.
            return maxOf(0, total - n) until total
        }
        val start = startText.toLongOrNull() ?: return null
        if (start < 0 || start >= total) return null
        val end =
            if (endText.isEmpty()) {
                total - 1
            } else {
                (endText.toLongOrNull() ?: return null).coerceAtMost(total - 1)
            }
        return if (end < start) null else start..end
    }

    private fun entryFor(
        url: String,
        create: Boolean = false,
        total: Long = 0,
        contentType: String? = null,
    ): Entry? {
        entries[url]?.let { return it }
        // The SHA-256 hex of the URL gives a 64-character name for any URL.
        val key = url.sha256Hex()
        val data = File(dir, "$key.data")
        val meta = File(dir, "$key.meta")
        val loaded = Entry.load(data, meta)
        // Two threads may load the same URL at once; putIfAbsent makes both use whichever Entry
        // landed first.
        if (loaded != null) return entries.putIfAbsent(url, loaded) ?: loaded
        // New entries default to video/mp4 when the server named no type.
        if (!create) return null
        return Entry(data, meta, total, contentType ?: "video/mp4").let { entries.putIfAbsent(url, it) ?: it }
    }

    // Called when a writer closes. Trims once 64MiB were written or a minute has
    // passed, and only one thread runs the trim.
    private fun trimNowAndThen() {
        val now = System.currentTimeMillis()
        val last = lastTrimMillis.get()
        if (writtenSinceTrim.get() < TRIM_EVERY_BYTES && now - last < TRIM_EVERY_MILLIS) return
        // Only the thread whose compare-and-set wins runs the trim; the others see a changed time
        // and return.
        if (!lastTrimMillis.compareAndSet(last, now)) return
        writtenSinceTrim.set(0)
        trim()
    }

    private fun trim() {
        // listFiles gives null when the folder cannot be read, and then nothing is trimmed.
        val files = dir.listFiles { f -> f.name.endsWith(".meta") } ?: return
        // meta is touched on every read, so newest first keeps what was watched last.
        var used = 0L
        // `used` keeps counting files already deleted, so once the sum passes MAX_DISK_BYTES every
        // older clip goes too. With 1.9GiB used, a 200MiB clip and all older ones are removed.
        for (meta in files.sortedByDescending { it.lastModified() }) {
            val data = File(meta.path.removeSuffix(".meta") + ".data")
            used += data.length()
            if (used > MAX_DISK_BYTES) {
                // Out of the live map too, or its entry would still claim the
                // deleted bytes.
                entries.values.removeIf { it.data == data }
                data.delete()
                meta.delete()
            }
        }
    }

    private fun String.sha256Hex(): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(toByteArray())
            .joinToString("") { "%02x".format(it) }

    // One cached clip. The data file is opened only at the first write.
    class Entry internal constructor(
        val data: File,
        private val meta: File,
        // The full length the server reported.
        val total: Long,
        val contentType: String,
        initialSpans: List<LongRange> = emptyList(),
    ) {
        private val spans = ArrayList(initialSpans)
        private var file: FileChannel? = null

        /**
         * One span must hold the whole range; spans that touch are merged, so a range spread over
         * two spans has a gap.
         */
        @Synchronized fun covers(
            first: Long,
            last: Long,
        ): Boolean = spans.any { first >= it.first && last <= it.last }

        /**
         * Returns `first` itself when that byte is not held, which `heldPrefix` reads as nothing
         * held.
         */
        @Synchronized fun heldThrough(first: Long): Long =
            spans.firstOrNull { first in it.first..it.last }?.last?.plus(1) ?: first

        @Synchronized fun heldFromStart(): Long =
            spans.firstOrNull()?.takeIf { it.first == 0L }?.last?.plus(1) ?: 0

        fun copyStart(
            target: File,
            max: Long,
        ): Long {
            val length = minOf(heldFromStart(), max)
            if (length <= 0) return 0
            // transferTo may move fewer bytes than asked; a zero stops the loop at the end of the
            // source rather than spinning. The result is the bytes actually copied.
            return FileChannel.open(data.toPath(), StandardOpenOption.READ).use { src ->
                FileChannel
                    .open(
                        target.toPath(),
                        StandardOpenOption.WRITE,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                    ).use { dst ->
                        var at = 0L
                        while (at < length) {
                            val n = src.transferTo(at, length - at, dst)
                            if (n <= 0) break
                            at += n
                        }
                        at
                    }
            }
        }

        @Synchronized
        fun write(
            position: Long,
            buf: ByteArray,
            count: Int,
        ) {
            // Bytes past the declared length are dropped.
            if (position + count > total) return
            val f =
                file ?: run {
                    val path = data.toPath()
                    (
                        if (Files.exists(path)) {
                            // An existing file is opened without truncation, so bytes held from
                            // earlier writers survive.
                            FileChannel.open(path, StandardOpenOption.WRITE)
                        } else {
                            // SPARSE lets the holes between spans take no disk space where the
                            // file system supports it.
                            FileChannel.open(
                                path,
                                StandardOpenOption.CREATE_NEW,
                                StandardOpenOption.WRITE,
                                StandardOpenOption.SPARSE,
                            )
                        }
                    ).also { file = it }
                }
            // A single write may come up short, so loop until the buffer is drained.
            val b = ByteBuffer.wrap(buf, 0, count)
            var at = position
            // FileChannel.write at an explicit position leaves the channel's own position alone,
            // so each pass advances `at` by what it wrote.
            while (b.hasRemaining()) at += f.write(b, at)
            // Record the span only after all its bytes are on disk, so `covers` never claims bytes
            // still being written.
            add(position, position + count - 1)
        }

        private fun add(
            first: Long,
            last: Long,
        ) {
            // Fold in every span this touches, so that their union is their cover.
            var lo = first
            var hi = last
            spans.removeAll { r ->
                if (r.last + 1 < lo || r.first > hi + 1) {
                    false
                } else {
                    lo = minOf(lo, r.first)
                    hi = maxOf(hi, r.last)
                    true
                }
            }
            spans.add(lo..hi)
            // Kept in order of `first`, so `heldFromStart` finds the span at 0 first, if there is
            // one.
            if (spans.size > 1) spans.sortBy { it.first }
        }

        // Closes the data file and saves the length, type and spans to the meta file.
        @Synchronized
        fun persist() {
            // A bookkeeping file going unwritten is only logged.
            runCatching {
                // Closing here lets a later write reopen the file, which then exists.
                file?.close()
                file = null
                val out =
                    buildString {
                        append(total).append('\n')
                        append(contentType).append('\n')
                        for (span in spans) append("${span.first} ${span.last}").append('\n')
                    }
                // Written whole and renamed, not truncated and written, so that a
                // crash between the two cannot leave us with neither.
                val tmp = File(meta.path + ".tmp")
                tmp.writeText(out)
                if (!tmp.renameTo(meta)) {
                    tmp.copyTo(meta, overwrite = true)
                    tmp.delete()
                }
            }.onFailure { Log.w(TAG, "Could not save ${meta.name}", it) }
        }

        fun touch() {
            // Trim orders clips by this time, so reads keep a clip from being dropped.
            meta.setLastModified(System.currentTimeMillis())
        }

        @Synchronized
        fun discard() {
            runCatching { file?.close() }
            file = null
            data.delete()
            meta.delete()
        }

        companion object {
            fun load(
                data: File,
                meta: File,
            ): Entry? {
                // Both files must exist; a meta without its data, or the reverse, is not loaded.
                if (!meta.isFile || !data.isFile) return null
                return runCatching {
                    val lines = meta.readLines()
                    val total = lines[0].trim().toLong()
                    val type = lines[1].trim()
                    val spans =
                        lines.drop(2).mapNotNull { line ->
                            val parts = line.trim().split(' ')
                            // Span lines of the wrong shape are skipped, while a bad length or
                            // type line fails the whole load to null.
                            if (parts.size == 2) parts[0].toLong()..parts[1].toLong() else null
                        }
                    // A .data longer than its total, or a span past the end of the
                    // .data, does not match its meta and is not loaded.
                    if (data.length() > total || spans.any { it.last >= data.length() }) {
                        null
                    } else {
                        Entry(data, meta, total, type, spans)
                    }
                }.getOrNull()
            }
        }
    }

    /**
     * Keeps what the server sends from its start position, up to [limit].
     */
    class Writer internal constructor(
        private val entry: Entry,
        private var position: Long,
        private val limit: Long,
    ) {
        fun write(
            buf: ByteArray,
            count: Int,
        ) {
            if (count <= 0) return
            // Negative when `position` is already past `limit`, and then nothing is written. With
            // 10 bytes left before the limit and 64KiB arriving, 10 are kept.
            val kept = minOf(count.toLong(), limit - position).toInt()
            if (kept > 0) {
                entry.write(position, buf, kept)
                writtenSinceTrim.addAndGet(kept.toLong())
            }
            // `position` advances by everything received, kept or not.
            position += count
        }

        fun close() {
            entry.persist()
            trimNowAndThen()
        }
    }
}
