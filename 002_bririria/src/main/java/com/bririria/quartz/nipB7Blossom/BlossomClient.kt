/*
 * Sends Blossom requests through one OkHttp client on the IO dispatcher; upload and list go
 * through call, which reads the body as text, download reads it as bytes, and every path passes
 * the response through checked first, so a body is read only after a 2xx status.
 */
package com.bririria.quartz.nipB7Blossom

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Talks to Blossom servers over HTTP: `PUT /upload` (BUD-02), `GET /list/<pubkey>` and
 * `GET /<sha256>` (BUD-01), each with an `Authorization: Nostr …` header where it needs one. A
 * refusal throws an [IOException] that carries the status and the server's `X-Reason`.
 */
class BlossomClient(
    private val http: OkHttpClient = OkHttpClient(),
) {
    /** Uploads [bytes] to [server]; the descriptor the server answers. */
    suspend fun upload(
        server: String,
        bytes: ByteArray,
        contentType: String?,
        authHeader: String,
    ): BlossomUploadResult {
        // Trailing slashes are cut before the path is added; the body has no media type of its
        // own, so Content-Type is sent only when contentType is given.
        val request =
            Request
                .Builder()
                .url(server.trimEnd('/') + "/upload")
                .header("Authorization", authHeader)
                .put(bytes.toRequestBody(null))
                .apply { if (contentType != null) header("Content-Type", contentType) }
                .build()
        // A body that is no descriptor makes BlossomUploadResult.parse throw.
        return BlossomUploadResult.parse(call(request))
    }

    /** The blobs [server] holds for [pubkey]. */
    suspend fun list(
        server: String,
        pubkey: String,
        authHeader: String?,
    ): List<BlossomUploadResult> {
        // The Authorization header is added only when authHeader is non-null.
        val request =
            Request
                .Builder()
                .url(server.trimEnd('/') + "/list/" + pubkey)
                .apply { if (authHeader != null) header("Authorization", authHeader) }
                .build()
        return BlossomUploadResult.parseList(call(request))
    }

    /** The bytes at [url]. */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) { http.newCall(Request.Builder().url(url).build()).execute().use { it.checked().body.bytes() } }

    /**
     * execute blocks, hence the IO dispatcher; use closes the response once the body is read.
     */
    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) { http.newCall(request).execute().use { it.checked().body.string() } }

    private fun Response.checked(): Response {
        // A 413 with `X-Reason: too large` throws `HTTP 413: too large`; without the header, just
        // `HTTP 413`.
        if (!isSuccessful) throw IOException("HTTP $code" + (header("X-Reason")?.let { ": $it" } ?: ""))
        return this
    }
}
