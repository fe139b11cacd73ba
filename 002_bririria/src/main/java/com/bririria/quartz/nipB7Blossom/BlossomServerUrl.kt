package com.bririria.quartz.nipB7Blossom

/** A Blossom server's base URL, as a kind-10063 `server` tag names it, and the URLs of its blobs. */
object BlossomServerUrl {
    /** The URL of the blob [hash] on the server at [baseUrl] (BUD-01 `GET /<sha256>`). */
    fun blob(
        baseUrl: String,
        hash: String,
        extension: String? = null,
    ): String = baseUrl.trimEnd('/') + "/" + hash + (extension?.takeIf { it.isNotBlank() }?.let { ".$it" } ?: "")
}
