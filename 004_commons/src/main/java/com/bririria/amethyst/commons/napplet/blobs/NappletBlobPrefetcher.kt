package com.bririria.amethyst.commons.napplet.blobs

import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolver
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Warms the shared napplet blob cache **before** a card is tapped, so the napplet
 * can open from local disk instead of paying a network fetch on open.
 *
 * Every blob is verified against its hash before storage; only `https` origins from
 * the given servers are used; downloads are bounded per file, per card and per rolling
 * window. Prefetched bytes seed a [NappletBlobCache] partitioned per site.
 */
object NappletBlobPrefetcher {
    /** Most files prefetched for a single card. */
    const val MAX_FILES_PER_CARD = 16

    /** Bound `K` for the number-of-servers multiplier — only `https` servers, capped here. */
    const val MAX_SERVERS = 4

    /** Per-file ceiling for a *speculative* fetch. */
    const val MAX_PREFETCH_BLOB_BYTES: Long = 4L * 1024 * 1024

    /** Per-card ceiling — the most we'll pull for one card's page. */
    const val MAX_CARD_BYTES: Long = 8L * 1024 * 1024

    /** Global ceiling across all cards in a window. */
    const val MAX_WINDOW_BYTES: Long = 64L * 1024 * 1024

    /** Rolling window the global budget resets over. */
    private const val WINDOW_MS: Long = 10L * 60 * 1000

    /** At most this many blobs download at once (device guard). */
    private const val MAX_PARALLEL = 5

    private val gate = Semaphore(MAX_PARALLEL)

    private val windowStart = AtomicLong(0L)
    private val windowBytes = AtomicLong(0L)

    /** When more clients than this are cached, all but the current proxy port's are dropped. */
    private const val MAX_CLIENTS = 3

    /** Blobs currently downloading, keyed by partition and hash, so overlapping re-emits don't double-fetch. */
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** HTTP clients per proxy port. */
    private val clients = ConcurrentHashMap<Int, OkHttpClient>()

    /**
     * Prefetch the files of a card's site. No-ops when there are no paths or no
     * allowed servers.
     */
    suspend fun prefetch(
        paths: List<PathTag>,
        servers: List<String>,
        cacheDir: File,
        proxyPort: Int,
        partition: String,
    ) {
        // Returns before switching to IO or touching the cache directory when there is nothing to
        // fetch.
        val allowed = prefetchServers(servers)
        if (paths.isEmpty() || allowed.isEmpty()) return
        withContext(Dispatchers.IO) {
            val cache = NappletBlobCache(NappletBlobCache.dirFor(cacheDir)).forSite(partition)
            val client = clients.getOrPut(proxyPort) { NappletBlobHttp.client(proxyPort, true) }
            if (clients.size > MAX_CLIENTS) {
                // When more than 3 clients are cached, every client except this port's is dropped,
                // so the map stays small when the proxy port changes.
                clients.keys.removeIf { it != proxyPort }
            }
            val downloaded = prefetchWith(paths, allowed, cache, client, partition)
            if (downloaded) trimNowAndThen(cache)
        }
    }

    /** Only `https` servers, at most [MAX_SERVERS] of them. */
    internal fun prefetchServers(servers: List<String>): List<String> =
        servers
            .filter { it.toHttpUrlOrNull()?.scheme == "https" }
            .take(MAX_SERVERS)

    /** Prioritizes `/` and `/index.html`, drops duplicate hashes, and keeps at most [MAX_FILES_PER_CARD]. */
    internal fun plan(paths: List<PathTag>): List<PathTag> =
        paths
            .sortedByDescending { it.path == "/" || it.path == "/index.html" }
            .distinctBy { it.hash.lowercase() }
            .take(MAX_FILES_PER_CARD)

    /**
     * Core bounded, verifying fill. Prefetches the [plan] within the per-card byte cap,
     * in parallel under [gate]. Returns true if at least one blob was downloaded.
     */
    internal suspend fun prefetchWith(
        paths: List<PathTag>,
        servers: List<String>,
        cache: NappletBlobCache,
        client: OkHttpClient,
        partition: String,
        now: () -> Long = System::currentTimeMillis,
    ): Boolean {
        val cardBytes = AtomicLong(0L)
        val downloaded =
            coroutineScope {
                // Sorting descending on a boolean puts `/` and `/index.html` first. Then
                // distinctBy keeps the first tag for each hash, so those entries win over
                // duplicates.
                plan(paths)
                    .map { tag ->
                        async {
                            gate.withPermit {
                                fetchOne(
                                    tag.hash.lowercase(),
                                    servers,
                                    cache,
                                    client,
                                    partition,
                                    { cardBytes.get() < MAX_CARD_BYTES && windowHasRoom(now()) },
                                    { bytes ->
                                        cardBytes.addAndGet(bytes)
                                        windowBytes.addAndGet(bytes)
                                    },
                                )
                            }
                        }
                    }.awaitAll()
            }
        return downloaded.any { it }
    }

    /** Global bounded-cache trim, at most once per [TRIM_INTERVAL_MS]. */
    private fun trimNowAndThen(cache: NappletBlobCache) {
        val t = System.currentTimeMillis()
        val last = lastTrim.get()
        // The compare-and-set lets only one concurrent caller trim per interval. Since lastTrim
        // starts at 0, the first download triggers a trim.
        if (t - last >= TRIM_INTERVAL_MS && lastTrim.compareAndSet(last, t)) {
            // The whole shared cache is trimmed to 256 MiB.
            cache.trimToSize(256L * 1024 * 1024)
        }
    }

    /** Reset the rolling global budget. */
    internal fun resetBudget() {
        windowStart.set(0L)
        windowBytes.set(0L)
    }

    /** Returns true if there is budget room for another byte right now. */
    private fun windowHasRoom(now: Long): Boolean {
        val start = windowStart.get()
        if (now - start >= WINDOW_MS) {
            // Only the caller that wins the compare-and-set zeroes the counter. Losers just read
            // the fresh window. A start of 0 means the first call always opens a new window.
            if (windowStart.compareAndSet(start, now)) windowBytes.set(0L)
        }
        return windowBytes.get() < MAX_WINDOW_BYTES
    }

    /**
     * Download + verify + admit one blob, trying the candidate servers one after another
     * until one verifies. Skips when already cached or already in flight.
     * Returns true if the blob was stored.
     */
    private suspend fun fetchOne(
        hash: String,
        servers: List<String>,
        cache: NappletBlobCache,
        client: OkHttpClient,
        partition: String,
        hasRoom: () -> Boolean,
        onReceived: (Long) -> Unit,
    ): Boolean {
        val key = "$partition|$hash"
        // The cache check comes first, and the in-flight add doubles as a claim. Only one caller
        // per partition and hash proceeds. The same hash under two partitions is fetched
        // separately.
        if (cache.has(hash) || !inFlight.add(key)) return false
        try {
            for (url in StaticSiteResolver.candidateUrls(servers, hash)) {
                // Room is checked before each attempt, not during it. With 5 permits and 4 MiB per
                // file, a card that passes the check near 8 MiB can end up around 28 MiB.
                if (!hasRoom()) return false
                val res = NappletBlobHttp.downloadCounted(client, url, MAX_PREFETCH_BLOB_BYTES)
                // Received bytes are charged even when the body is rejected or fails verification,
                // so wasted transfers still count toward both budgets.
                onReceived(res.received)
                // No body from this server, so the next candidate URL is tried.
                val bytes = res.bytes ?: continue
                if (StaticSiteResolver.verify(bytes, hash)) {
                    cache.putVerified(hash, bytes)
                    return true
                }
            }
            return false
        } finally {
            // Runs on success, failure and cancellation, so a blob that was not stored can be
            // retried by a later call.
            inFlight.remove(key)
        }
    }

    private const val TRIM_INTERVAL_MS = 10L * 60 * 1000
    private val lastTrim = AtomicLong(0L)
}
