/*
 * Downloads a URL for a napplet on the IO dispatcher, choosing a plain or Tor client for each URL.
 * The result is Fetched, or Failed with a short code such as `http-404`, `too-large` or `network`.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletResourceResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches http(s) URLs for the account's napplets, each over the client [useTor] picks for it;
 * bodies past [maxBytes] are refused.
 */
class NappletResourceFetcher(
    private val account: Account,
    private val httpClient: (Boolean) -> OkHttpClient,
    private val useTor: suspend (String) -> Boolean,
    private val maxBytes: Long = MAX_BYTES,
) {
    suspend fun fetch(
        url: String,
        coordinate: String,
    ): NappletResourceResult {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return NappletResourceResult.Failed("unsupported-scheme", url.substringBefore(':'))
        val client = httpClient(useTor(url))
        return withContext(Dispatchers.IO) {
            runCatching {
                // Any thrown error ends as `network`, including the one raised while building the
                // request for a malformed URL.
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@use NappletResourceResult.Failed("http-${response.code}", "$coordinate could not fetch $url")
                    val body = response.body
                    // A declared length over the cap fails early. An unknown length reads as -1,
                    // so it passes this check and is caught by the bounded read below.
                    if (body.contentLength() > maxBytes) return@use NappletResourceResult.Failed("too-large")
                    // At most maxBytes + 1 bytes are buffered, and no more than that is taken from
                    // the buffer. A body longer than the cap therefore yields maxBytes + 1 bytes
                    // and is refused without reading the rest.
                    val bytes = body.source().let { source -> source.request(maxBytes + 1); source.buffer.readByteArray(minOf(source.buffer.size, maxBytes + 1)) }
                    // When the header is missing, the content type defaults to
                    // `application/octet-stream`.
                    if (bytes.size > maxBytes) NappletResourceResult.Failed("too-large") else NappletResourceResult.Fetched(bytes, response.header("Content-Type") ?: "application/octet-stream")
                }
            }.getOrElse { NappletResourceResult.Failed("network", it.message) }
        }
    }

    companion object {
        /**
         * 10 MiB.
         */
        const val MAX_BYTES = 10L * 1024 * 1024
    }
}
