/*
 * Finds a blob named by a blossom: URI by asking candidate servers whether they hold it, and
 * remembers the first server that does.
 */
package com.bririria.amethyst.commons.service

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nipB7Blossom.BlossomServerUrl
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent
import com.bririria.quartz.nipB7Blossom.BlossomUri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Turns a `blossom:` URI into the URL of a server that holds the blob: the servers its `xs`
 * names, then those of its `as` authors' kind-10063 lists in the cache, each asked with
 * `HEAD /<sha256>.<ext>`. Found URLs are remembered.
 */
class BlossomServerFinder(
    private val http: OkHttpClient = OkHttpClient(),
    private val cache: LocalCache = LocalCache,
) {
    /**
     * Keyed by the full URI string. Only hits are stored.
     */
    private val found = ConcurrentHashMap<String, String>()

    fun cachedServerUrl(blossomUri: String): String? = found[blossomUri]

    suspend fun findServerUrl(blossomUri: String): String? {
        found[blossomUri]?.let { return it }
        val uri = BlossomUri.parse(blossomUri) ?: return null
        // Authors with no kind-10063 list in the cache add no servers; nothing is fetched from
        // relays here.
        val authorServers = uri.pubKeys.flatMap { (cache.getAddressableNoteIfExists(BlossomServersEvent.createAddressTag(it))?.event as? BlossomServersEvent)?.servers().orEmpty() }
        // The URI's own servers come first, and distinct drops repeats so each server is asked
        // once. A miss on every server returns null without remembering it, so the next call asks
        // again.
        for (server in (uri.xs + authorServers).distinct()) {
            val url = BlossomServerUrl.blob(server, uri.sha256, uri.extension)
            if (holds(url)) return url.also { found[blossomUri] = it }
        }
        return null
    }

    private suspend fun holds(url: String): Boolean =
        withContext(Dispatchers.IO) {
            // Any exception, such as a network failure or a URL that OkHttp rejects, counts as the
            // server not holding the blob.
            runCatching { http.newCall(Request.Builder().url(url).head().build()).execute().use { it.isSuccessful } }.getOrDefault(false)
        }
}
