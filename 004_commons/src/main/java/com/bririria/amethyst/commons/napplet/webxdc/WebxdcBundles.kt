package com.bririria.amethyst.commons.napplet.webxdc

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolver
import com.bririria.quartz.utils.Log
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * On-disk cache of unpacked webxdc `.xdc` apps: [open] returns a bundle directory,
 * downloading + unpacking on miss.
 *
 * Layout: `<cacheDir>/webxdc-apps/<key>/` containing `index.html` plus the app's assets;
 * [COMPLETE] is the completion marker whose mtime doubles as the LRU timestamp.
 * The key is the lowercased hash when one is given and otherwise a hash of the URL.
 *
 * @param root the cache root; created on first use.
 * @param maxBytes soft ceiling on the cache's total size, enforced by LRU-evicting older bundles
 *   after each install (the bundle just installed is kept even if it alone exceeds the cap).
 */
class WebxdcBundles(
    root: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    /**
     * Absolute so that File(root, key).path in open and the root.listFiles() entries in trimToSize
     * yield the same strings for the path-keyed locks, inUse and deleting maps.
     */
    private val root = root.absoluteFile

    /**
     * Returns the unpacked bundle directory for [url] — downloading and unpacking it first
     * if it isn't cached — or `null` on any download/validation failure. Concurrent calls for
     * the same key share a per-key [Mutex], so only the first miss does the work; later
     * callers find the `.amethyst-complete` marker directly. Bumps the bundle's mtime so
     * LRU eviction keeps recently used apps. Each miss downloads to a `*.download` temp file in
     * [root] that is deleted whether the open succeeds or not. [retain] additionally holds a
     * [release]-paired claim that keeps the bundle from being evicted; [retain] applies to
     * cache hits too.
     *
     * @param servers server hints, turned into candidate URLs that are tried after the direct [url].
     * @param cancelled forwarded to [WebxdcArchive.download].
     * @param onProgress forwarded to [WebxdcArchive.download].
     */
    suspend fun open(
        url: String,
        hash: String?,
        servers: List<String>,
        client: OkHttpClient,
        cancelled: () -> Boolean = { false },
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
        retain: Boolean = false,
    ): File? =
        withContext(Dispatchers.IO) {
            // Hashed bundles key by content hash; unhashed ones by a hash of the URL.
            val key = hash?.lowercase() ?: ("u" + sha256(url.encodeToByteArray()).toHexKey())
            // A URL key is "u" plus 64 hex digits of SHA-256, 65 characters in all. A given hash
            // is used as-is apart from lowercasing, so it may contain separators or "..".
            val dir = File(root, key)
            // The key must name a direct child of the cache root.
            if (!isDirectChildOfRoot(dir)) {
                Log.w(TAG) { "Invalid bundle key for $url" }
                return@withContext null
            }
            // Lock-free path for bundles that are already complete.
            if (claim(dir, retain)) {
                if (File(dir, COMPLETE).isFile) {
                    markUsed(dir)
                    return@withContext dir
                }
                // The claim was counted but the bundle isn't usable, so it is dropped here. The
                // locked path claims again once the bundle is there, so the count never leaks.
                if (retain) release(dir)
            }

            // Mutexes are never removed, so one exists per key ever opened. They live in the
            // companion, so instances sharing a root also share locks.
            val lock = locks.getOrPut(dir.path) { Mutex() }
            lock.withLock {
                // Recheck under the lock: a racing caller may have just installed the bundle.
                if (File(dir, COMPLETE).isFile) {
                    // Holding this key's mutex means trimToSize cannot be deleting this dir, so
                    // the claim cannot be refused here.
                    if (retain) claim(dir, true)
                    markUsed(dir)
                    return@withContext dir
                }
                if (!root.isDirectory && !root.mkdirs()) {
                    Log.w(TAG) { "Could not create $root" }
                    return@withContext null
                }
                // createTempFile gives unique names, so concurrent installs of different keys
                // never share temp paths.
                val archive = File.createTempFile("$key.", ".download", root)
                val staging = File.createTempFile("$key.", ".unpacking", root)
                try {
                    // Turn the staging temp file into an empty directory.
                    if (!(staging.delete() && staging.mkdirs())) return@withContext null
                    // The direct URL first, then the server hints for the hash.
                    val urls = listOf(url) + hash?.let { StaticSiteResolver.candidateUrls(servers, it) }.orEmpty()
                    WebxdcArchive.download(client, urls, hash, archive, cancelled, onProgress) ?: return@withContext null
                    if (!WebxdcArchive.unpack(archive, staging)) {
                        return@withContext null
                    }
                    if (!File(staging, INDEX).isFile) {
                        Log.w(TAG) { "$url has no $INDEX" }
                        return@withContext null
                    }
                    // Stamp the marker with the bundle's size, then move the staged tree into place.
                    val marker = File(staging, COMPLETE)
                    // The archive may ship its own entry under the marker name. It is replaced so
                    // the marker holds this install's size.
                    if (marker.exists() && !marker.deleteRecursively()) return@withContext null
                    if (!marker.createNewFile()) return@withContext null
                    // The size is measured while the marker is still empty, so the recorded value
                    // counts only the app's files.
                    marker.writeText(sizeOf(staging).toString())
                    // A failed clear is only a warning: the rename below reports the failure.
                    if (dir.exists() && !dir.deleteRecursively()) {
                        Log.w(TAG) { "Could not clear $dir" }
                    }
                    if (!staging.renameTo(dir)) {
                        Log.w(TAG) { "Could not move $staging into place" }
                        return@withContext null
                    }
                    if (retain) claim(dir, true)
                    // Runs while holding this key's mutex. [keep] is skipped before its tryLock,
                    // which would otherwise fail because Mutex is not reentrant.
                    trimToSize(maxBytes, keep = dir)
                    dir
                } finally {
                    // The download and staging leftovers are removed on every path.
                    if (archive.exists() && !archive.delete()) Log.w(TAG) { "Could not delete $archive" }
                    if (staging.exists() && !staging.deleteRecursively()) {
                        Log.w(TAG) { "Could not delete $staging" }
                    }
                }
            }
        }

    /** Whether [dir] resolves to an immediate subdirectory of [root]. */
    private fun isDirectChildOfRoot(dir: File): Boolean =
        runCatching { dir.canonicalFile.parentFile == root.canonicalFile }.getOrDefault(false)

    /** Bumps the bundle's LRU timestamp by updating the completion marker's mtime. */
    private fun markUsed(dir: File) {
        if (!File(dir, COMPLETE).setLastModified(System.currentTimeMillis())) {
            Log.d(TAG) { "Could not mark $dir used" }
        }
    }

    /**
     * Evicts least-recently-used *complete* bundles (oldest marker mtime first) until the
     * cache is at or under [maxBytes]. Skips [keep], markerless dirs, retained bundles, and any
     * bundle whose mutex is held by another coroutine — hence "soft".
     */
    fun trimToSize(
        maxBytes: Long,
        keep: File? = null,
    ) {
        // listFiles returns null when root is missing, which yields an empty list and no eviction.
        val bundles =
            root
                .listFiles()
                .orEmpty()
                .mapNotNull { dir ->
                    val marker = File(dir, COMPLETE)
                    if (!marker.isFile) return@mapNotNull null
                    // The marker holds the size recorded at install; recompute it if unreadable.
                    Triple(
                        dir,
                        marker.lastModified(),
                        runCatching { marker.readText().trim().toLong() }.getOrNull() ?: sizeOf(dir),
                    )
                }.sortedBy { it.second } // least recently used first

        // Total bytes of the bundles, decremented as they are evicted.
        var total = bundles.sumOf { it.third }
        for ((dir, _, size) in bundles) {
            // Entries are sorted oldest first, so the loop stops as soon as the remaining total
            // fits.
            if (total <= maxBytes) break
            // Never evict the bundle that was just installed.
            if (dir == keep) continue
            // The mutex guard keeps eviction off dirs mid-install *and* serializes against
            // a same-key install's delete+rename.
            val lock = locks.getOrPut(dir.path) { Mutex() }
            // trimToSize is not suspending, so it cannot wait. Busy bundles are skipped rather
            // than blocked on.
            if (!lock.tryLock()) continue
            try {
                // A bundle with live retain claims is skipped. `continue` still runs the finally
                // that unlocks.
                if (!startDeleting(dir)) continue
                try {
                    if (dir.deleteRecursively()) {
                        // Only a successful delete lowers the total, so a failure makes the loop
                        // try the next-oldest bundle.
                        total -= size
                    } else {
                        Log.w(TAG) { "Could not delete $dir" }
                    }
                } finally {
                    // Until this runs, claim refuses the path, so the lock-free hit path in open
                    // cannot serve a half-deleted dir.
                    doneDeleting(dir)
                }
            } finally {
                lock.unlock()
            }
        }
    }

    /** Drops one [retain] claim on [dir]. */
    fun release(dir: File) {
        synchronized(usage) {
            // An unmatched release computes 0 - 1 = -1 and removes the entry, so counts never go
            // negative.
            val left = (inUse[dir.path] ?: 0) - 1
            if (left > 0) inUse[dir.path] = left else inUse.remove(dir.path)
        }
    }

    /**
     * Whether [dir] may be served — false while it is being evicted. With [retain], also counts
     * a claim that keeps it from eviction until [release].
     */
    private fun claim(
        dir: File,
        retain: Boolean,
    ): Boolean {
        synchronized(usage) {
            if (dir.path in deleting) return false
            if (retain) inUse[dir.path] = (inUse[dir.path] ?: 0) + 1
            return true
        }
    }

    /** Whether eviction may take [dir] — no claims on it — and marks it as being deleted if so. */
    private fun startDeleting(dir: File): Boolean =
        synchronized(usage) {
            // A missing entry counts as zero claims.
            if ((inUse[dir.path] ?: 0) <= 0) {
                deleting += dir.path
                true
            } else {
                false
            }
        }

    private fun doneDeleting(dir: File) = synchronized(usage) { deleting -= dir.path }

    /**
     * Only regular files are counted; directory entries add nothing.
     */
    private fun sizeOf(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    companion object {
        /** Default cache ceiling: 1 GiB across every cached bundle. */
        const val DEFAULT_MAX_BYTES = 1024L * 1024L * 1024L

        /** Per-directory locks, shared process-wide and keyed by the bundle path. */
        private val locks = ConcurrentHashMap<String, Mutex>()

        // Retain counts and in-progress evictions, keyed by bundle path.
        // Guarded by [usage].
        private val usage = Any()
        private val inUse = HashMap<String, Int>()
        private val deleting = HashSet<String>()

        /**
         * Completion marker inside the bundle directory. Written before the staged tree is moved
         * into place; its presence (and its mtime, as the LRU clock) is the bundle's validity stamp.
         */
        internal const val COMPLETE = ".amethyst-complete"
        const val INDEX = "index.html"
        private const val TAG = "WebxdcBundles"

        /** The directory under the app's cache dir where every bundle lives. */
        fun dirFor(cacheDir: File): File = File(cacheDir, "webxdc-apps")
    }
}
