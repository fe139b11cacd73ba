package com.bririria.amethyst.commons.napplet.webxdc

import com.bririria.amethyst.commons.napplet.NappletDownloadProgress
import com.bririria.amethyst.commons.napplet.blobs.NappletBlobStore
import com.bririria.amethyst.commons.napplet.blobs.NappletFiles
import com.bririria.quartz.nip5aStaticWebsites.resolver.guessStaticContentType
import com.bririria.quartz.nip5aStaticWebsites.resolver.normalizeStaticPath
import com.bririria.quartz.nip5aStaticWebsites.resolver.sniffContentType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * One Webxdc bundle's files, served from its opened directory once the bundle is available, plus
 * the host's own runtime script.
 */
class WebxdcFiles(
    private val bundles: WebxdcBundles,
    private val client: OkHttpClient,
    private val url: String,
    private val hash: String?,
    private val servers: List<String>,
    runtimeJs: String,
) : NappletFiles {
    private val runtime = runtimeJs.encodeToByteArray()
    /**
     * The root is kept with a trailing separator so the prefix check in find rejects siblings:
     * with root "/b/app", "/b/appx/f" does not start with "/b/app/".
     */
    @Volatile private var dir: Pair<File, String>? = null
    private val opening = Mutex()
    /**
     * Holds the opened bundle until it is released. getAndSet(null) lets close and dir race, and
     * only one of them releases it.
     */
    private val retained = AtomicReference<File?>(null)
    @Volatile private var failed = false
    @Volatile private var closed = false

    // Progress of the bundle's download; null when none is running.
    private val downloading = MutableStateFlow<NappletDownloadProgress?>(null)
    override val download: StateFlow<NappletDownloadProgress?> = downloading.asStateFlow()

    // Progress arrives per chunk. It is shown on the first reading, when the total changes, when the
    // bytes go backwards, when the download completes, and otherwise at most once per interval.
    @Volatile private var lastShownAt = 0L

    /**
     * Passed to bundles.open as the per-chunk callback. With the 100 ms interval, a chunk 30 ms
     * after the last shown one is skipped unless its total changed, its bytes went backwards or it
     * reaches the total.
     */
    internal fun onProgress(bytes: Long, total: Long?) {
        val shown = downloading.value
        val now = System.nanoTime()
        if (
            shown == null ||
            shown.total != total ||
            bytes < shown.bytes ||
            (total != null && bytes == total) ||
            now - lastShownAt >= PROGRESS_INTERVAL_NANOS
        ) {
            lastShownAt = now
            downloading.value = NappletDownloadProgress(bytes, total)
        }
    }

    private suspend fun dir(): Pair<File, String>? {
        // Lock-free fast path. The same checks are repeated under the lock, since another caller
        // may have opened or failed meanwhile.
        dir?.let { return it }
        // A failed open is not retried, and a closed instance opens nothing new.
        if (failed || closed) return null
        return opening.withLock {
            dir?.let { return it }
            if (failed || closed) return null
            val opened =
                try {
                    bundles.open(url, hash, servers, client, { closed }, ::onProgress, true)
                } finally {
                    // However it ended — local, downloaded, failed — the bar is not a fact any more. A
                    // finish must not leave it running; a failure must not leave it at 40%.
                    downloading.value = null
                } ?: run {
                    // No bundle: that counts as a failure unless the instance was closed meanwhile.
                    if (!closed) failed = true
                    return null
                }
            // Set before closed is read. Close writes closed before taking retained, so either
            // close finds the bundle or this check sees closed.
            retained.set(opened)
            // The close may have run while the bundle was being opened: it found nothing to release,
            // so the bundle is released here.
            if (closed) {
                retained.getAndSet(null)?.let { bundles.release(it) }
                return null
            }
            // Containment is checked on canonical paths, so the root is canonical too.
            val canonical = opened.canonicalFile
            Pair(canonical, canonical.path + File.separator).also { dir = it }
        }
    }

    override fun close() {
        closed = true
        retained.getAndSet(null)?.let(bundles::release)
    }

    override suspend fun isAvailable(requestPath: String): Boolean = find(requestPath) != null

    override suspend fun find(requestPath: String): NappletBlobStore.Blob? {
        // Query and fragment are cut before decoding, so an encoded '?' or '#' stays part of the
        // file name.
        val path = normalizeStaticPath(NappletBlobStore.decodePath(requestPath.substringBefore('?').substringBefore('#')))
        // The host's own script never lives in the archive: it is served from memory.
        if (path == RUNTIME_PATH) {
            return NappletBlobStore.Blob("/$RUNTIME_PATH", "", "text/javascript", null, runtime)
        }
        val (root, base) = dir() ?: return null
        val entry = WebxdcArchive.entryPath(path) ?: return null
        // Canonicalising resolves ".." and links, so the prefix check below sees where the file
        // really is.
        val file = File(root, entry).canonicalFile
        // Directories, anything outside the root and the file named .amethyst-complete are never
        // served.
        if (!file.path.startsWith(base) || !file.isFile || entry == ".amethyst-complete") return null

        val fromName = guessStaticContentType(entry)
        // The extension tells nothing: sniff the first bytes instead.
        val contentType = if (fromName == "application/octet-stream") sniffContentType(head(file)) ?: fromName else fromName

        // With no hash, the blob carries an empty one.
        return NappletBlobStore.Blob("/$entry", hash ?: "", contentType, file, null)
    }

    /**
     * A single read of at most 64 bytes. It may return fewer, and an empty file gives an empty
     * array.
     */
    private fun head(file: File): ByteArray =
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64)
            val read = input.read(buffer)
            if (read <= 0) ByteArray(0) else buffer.copyOf(read)
        }

    /**
     * No path is ever listed.
     */
    override fun isListed(requestPath: String): Boolean = false

    companion object {
        const val RUNTIME_PATH = "webxdc.js"

        private const val PROGRESS_INTERVAL_NANOS = 100_000_000L // 100 ms

        /** A client for bundle downloads: a long call timeout, and a read timeout for stalls. */
        fun downloadClient(client: OkHttpClient): OkHttpClient =
            client.newBuilder().callTimeout(15, TimeUnit.MINUTES).readTimeout(60, TimeUnit.SECONDS).build()
    }
}
