/*
 * Supplies OkHttp clients for media, with a shared lazy image client that has a 30 s read timeout,
 * and classifies urls by host and scheme.
 */
package com.bririria.amethyst.desktop.service.media

import com.bririria.amethyst.desktop.network.DesktopHttpClient
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The HTTP clients media is fetched with. This program reaches media directly (no Tor proxy), and
 * plain http(s) links are never encrypted, so every address takes the shared client; pictures get
 * shorter timeouts than video ranges.
 */
object MediaHttp {
    /**
     * Built once, on first use, from the shared client as it was at that moment.
     */
    private val images: OkHttpClient by lazy {
        DesktopHttpClient.currentClient().newBuilder().readTimeout(30, TimeUnit.SECONDS).build()
    }

    /** The client for video and audio bytes at [url]. */
    fun client(url: String): OkHttpClient = DesktopHttpClient.currentClient()

    /** The client for a picture at [url]. */
    fun imageClient(url: String): OkHttpClient = images

    /** True when [url] is reached through Tor: a `.onion` host (which this program can't reach otherwise). */
    fun viaTor(url: String): Boolean = hostOf(url)?.endsWith(".onion") == true

    /** True when the bytes at [url] are encrypted and only their reader can open them: a `blossom:` or `nostr:` reference, not a plain link. */
    fun isEncrypted(url: String): Boolean = !(url.startsWith("https://") || url.startsWith("http://"))

    /**
     * Lowercases the host, so ".ONION" matches too; an unparsable url or one without a host gives
     * null, and viaTor is then false.
     */
    private fun hostOf(url: String): String? = runCatching { java.net.URI(url).host?.lowercase() }.getOrNull()
}
