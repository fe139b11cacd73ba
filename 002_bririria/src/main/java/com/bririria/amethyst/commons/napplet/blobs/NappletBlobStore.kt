package com.bririria.amethyst.commons.napplet.blobs

import com.bririria.quartz.nip5aStaticWebsites.resolver.guessStaticContentType
import com.bririria.quartz.nip5aStaticWebsites.resolver.normalizeStaticPath
import com.bririria.quartz.nip5aStaticWebsites.resolver.sniffContentType
import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolution
import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolver
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.utils.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Serves a napplet site out of the verified blob cache, downloading whatever is missing from the
 * servers named in its manifest.
 *
 * Every download goes through [NappletBlobCache.putVerified]: the bytes that decide what runs in the
 * ephemeral origin are exactly the bytes whose hash the manifest names.
 */
class NappletBlobStore(
    private val cache: NappletBlobCache,
    private val client: OkHttpClient,
    paths: List<PathTag>,
    private val servers: List<String>,
) : NappletFiles {
    /** The manifest, indexed by the path a request names. `putIfAbsent` keeps the first hash listed for a path. */
    private val byPath: Map<String, PathTag> =
        HashMap<String, PathTag>(paths.size).also { index ->
            for (tag in paths) {
                index.putIfAbsent(tag.path.removePrefix("./").removePrefix("/"), tag)
            }
        }

    /** Downloads in progress, so two pages asking for one file share it instead of racing. Both join the winner's future. */
    private val inFlight = ConcurrentHashMap<String, CompletableDeferred<ByteArray?>>()

    /** Whether the manifest names the file, cached or not. */
    override fun isListed(requestPath: String): Boolean = lookup(requestPath) != null

    fun lookup(requestPath: String): PathTag? {
        // The origin hands this the raw request path, so a napplet requesting "fonts/My%20font.woff2"
        // names the manifest's "fonts/My font.woff2". A path we cannot decode is compared as it came.
        val decoded = decodePath(requestPath.substringBefore('?').substringBefore('#'))
        return byPath[normalizeStaticPath(decoded)]
    }

    override suspend fun isAvailable(requestPath: String): Boolean {
        val entry = lookup(requestPath) ?: return false
        // The cache check runs first, so a cached file never triggers a download.
        return cache.file(entry.hash) != null || download(entry) != null
    }

    override suspend fun find(requestPath: String): Blob? {
        val entry = lookup(requestPath) ?: return null
        val cached = cache.file(entry.hash)
        if (cached != null) {
            return Blob(entry.path, entry.hash, contentTypeOf(entry.path) { head(cached) }, file = cached, bytes = null)
        }
        val bytes = download(entry) ?: return null
        // A fresh download is served from the cache when it was stored there, and from memory otherwise.
        val stored = cache.file(entry.hash)
        // Exactly one of file and bytes is set: the cached copy when the store kept it, the
        // downloaded array otherwise.
        return Blob(entry.path, entry.hash, contentTypeOf(entry.path) { bytes }, file = stored, bytes = if (stored == null) bytes else null)
    }

    /**
     * Resolves a request path to the verified bytes of the file the manifest names for it.
     */
    suspend fun resolve(requestPath: String): StaticSiteResolution {
        val entry = lookup(requestPath) ?: return StaticSiteResolution.PathNotInManifest
        val blob = find(requestPath) ?: return StaticSiteResolution.Unresolvable(entry.hash)
        // Reported as served by the cache even when this call just downloaded it.
        return StaticSiteResolution.Resolved(
            path = blob.path,
            hash = blob.hash,
            contentType = blob.contentType,
            bytes = blob.readBytes(),
            servedBy = CACHE_SERVER,
        )
    }

    private suspend fun download(entry: PathTag): ByteArray? {
        // Lowercasing makes the in-flight key, the candidate URLs and the cache key agree, so one
        // hash written in two cases shares a single download.
        val hash = entry.hash.lowercase(Locale.ROOT)
        val mine = CompletableDeferred<ByteArray?>()
        // putIfAbsent is atomic, so exactly one caller per hash owns the download and every later
        // caller awaits that owner's future instead of fetching again.
        val running = inFlight.putIfAbsent(hash, mine)
        if (running != null) {
            return running.await()
        }
        // Network and disk calls block, hence the IO dispatcher.
        return withContext(NonCancellable + Dispatchers.IO) {
            val downloaded =
                try {
                    // Servers are tried in order; bytes that fail hash verification are dropped
                    // and the next candidate URL is tried, so only matching bytes ever leave this
                    // block.
                    StaticSiteResolver.candidateUrls(servers, hash).firstNotNullOfOrNull { url ->
                        NappletBlobHttp.download(client, url)?.takeIf { StaticSiteResolver.verify(it, hash) }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Downloading $hash failed", e)
                    null
                }
            try {
                if (downloaded != null) {
                    cache.putVerified(hash, downloaded)
                }
            } finally {
                // Handing the bytes to this call's waiters does not depend on the cache accepting
                // them: a full disk must not hang the requests that want this exact file.
                // NonCancellable: a cancelled winner must not strand the callers awaiting the future.
                mine.complete(downloaded)
                // Removing only if the entry is still this future keeps a newer download for the
                // same hash from being evicted; later callers then hit the cache or start afresh.
                inFlight.remove(hash, mine)
            }
            // Returned even when putVerified threw, so the caller is served from memory.
            downloaded
        }
    }

    /**
     * The extension decides the type; bytes decide it only when the extension cannot.
     * [firstBytes] is a closure so that extensions with a known type never read the file.
     */
    private inline fun contentTypeOf(
        path: String,
        firstBytes: () -> ByteArray,
    ): String {
        val byExtension = guessStaticContentType(path)
        // When sniffing recognises nothing, the type stays application/octet-stream.
        return if (byExtension != "application/octet-stream") byExtension else sniffContentType(firstBytes()) ?: byExtension
    }

    private fun head(file: File): ByteArray =
        runCatching {
            file.inputStream().use { input ->
                val buffer = ByteArray(SNIFF_BYTES)
                var read = 0
                while (read < buffer.size) {
                    val n = input.read(buffer, read, buffer.size - read)
                    if (n < 0) break
                    read += n
                }
                // A file shorter than SNIFF_BYTES yields only what it holds: a 10-byte file gives
                // a 10-byte array.
                buffer.copyOf(read)
            }
        }.getOrDefault(ByteArray(0))

    /**
     * A file the store holds, either on disk or in memory.
     */
    class Blob(
        val path: String,
        val hash: String,
        val contentType: String,
        private val file: File?,
        private val bytes: ByteArray?,
    ) {
        // Throws if a Blob holds neither file nor bytes.
        fun open(): InputStream = bytes?.inputStream() ?: FileInputStream(requireNotNull(file))

        fun readBytes(): ByteArray = bytes ?: requireNotNull(file).readBytes()

        val length: Long
            get() = bytes?.size?.toLong() ?: file?.length() ?: 0L
    }

    companion object {
        /** The server name reported for files this store resolves. */
        const val CACHE_SERVER = "cache"

        private const val TAG = "NappletBlobStore"

        /** The blob hash a URL names: its final path segment up to the first dot, lowercased. */
        fun blobHashOf(url: String): String =
            url
                .substringAfterLast('/')
                .substringBefore('.')
                .lowercase(Locale.ROOT)

        /**
         * The file name a request names: percent-escapes become UTF-8 bytes, and invalid UTF-8 comes
         * back as U+FFFD. A path with an escape that is not two hex digits comes back as it came.
         */
        fun decodePath(path: String): String {
            if ('%' !in path) {
                return path
            }
            val out = ByteArrayOutputStream(path.length)
            var i = 0
            while (i < path.length) {
                if (path[i] == '%') {
                    // An escape needs two more characters; "%4" at the end of the path returns the
                    // path unchanged.
                    if (i + 2 >= path.length) return path
                    val escape = path.substring(i + 1, i + 3).toIntOrNull(16) ?: return path
                    out.write(escape)
                    i += 3
                } else {
                    // Literal characters are re-encoded as UTF-8 so they join escaped bytes in one
                    // decode: "%C3%A9" becomes the bytes C3 A9, which decode to "é".
                    out.write(path[i].toString().toByteArray(Charsets.UTF_8))
                    i++
                }
            }
            return out.toByteArray().decodeToString()
        }

        /** How many leading bytes are read to sniff a file's type. */
        private const val SNIFF_BYTES = 64
    }
}
