/*
 * Builds OkHttp clients for fetching napplet blobs and performs GETs that return the body or null.
 * One of them counts bytes as it reads, so an oversized body is abandoned partway.
 */
package com.bririria.amethyst.commons.napplet.blobs

import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** Plain GETs of napplet blobs. */
object NappletBlobHttp {
    /** What a counted download received: [bytes] is null when the body failed or passed the limit. */
    class Counted(
        val bytes: ByteArray?,
        val received: Long,
    )

    /** A client over the SOCKS proxy at [proxyPort] (none when negative). */
    fun client(
        proxyPort: Int,
        followRedirects: Boolean,
    ): OkHttpClient =
        OkHttpClient
            .Builder()
            .followRedirects(followRedirects)
            .callTimeout(60, TimeUnit.SECONDS)
            .apply { if (proxyPort > 0) proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", proxyPort))) }
            .build()

    /**
     * Any error becomes null, whether a non-success status or a thrown network failure.
     */
    fun download(
        client: OkHttpClient,
        url: String,
    ): ByteArray? =
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body.bytes() else null }
        }.getOrNull()

    fun downloadCounted(
        client: OkHttpClient,
        url: String,
        maxBytes: Long,
    ): Counted =
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@use Counted(null, 0)
                val input = response.body.byteStream()
                val out = java.io.ByteArrayOutputStream()
                // Reads in 16 KiB chunks and counts before writing, so at most one chunk past the
                // limit is ever read.
                val buffer = ByteArray(16 * 1024)
                var received = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    received += n
                    // With maxBytes of 20000, the second 16384-byte chunk brings received to
                    // 32768, and the download stops and reports 32768.
                    if (received > maxBytes) return@use Counted(null, received)
                    out.write(buffer, 0, n)
                }
                Counted(out.toByteArray(), received)
            }
        }.getOrElse { Counted(null, 0) }
}
