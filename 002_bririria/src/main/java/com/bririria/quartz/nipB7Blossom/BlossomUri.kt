/*
 * Parses and prints `blossom:` URIs; parse checks the hash and splits path from query, and
 * toUriString rebuilds both, encoding the `xs` values that parse decoded.
 */
package com.bririria.quartz.nipB7Blossom

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A `blossom:` URI (BUD-10): `blossom:<sha256>.<ext>?as=<pubkey>&xs=<server>&sz=<bytes>`, `as` and
 * `xs` repeatable; the blob is found on the servers named in `xs` or on the `as` authors' lists.
 */
class BlossomUri(
    hash: String,
    val extension: String = "bin",
    val xs: List<String> = emptyList(),
    val pubKeys: List<String> = emptyList(),
    val size: Long? = null,
) {
    /**
     * Lowercased so that uppercase hashes, which parse accepts, print in one form.
     */
    val sha256: String = hash.lowercase()

    fun toUriString(): String {
        val query = pubKeys.map { "as=$it" } + xs.map { "xs=" + URLEncoder.encode(it, Charsets.UTF_8) } + listOfNotNull(size?.let { "sz=$it" })
        // A blank extension prints as `bin`; the `?` and query appear only when there is at least
        // one parameter.
        return "blossom:$sha256.${extension.ifBlank { "bin" }}" + (if (query.isEmpty()) "" else "?" + query.joinToString("&"))
    }

    override fun toString(): String = toUriString()

    companion object {
        private val hashPattern = Regex("^[0-9a-fA-F]{64}$")

        /** The URI [uri] holds, or null when it is no `blossom:` URI with a sha256. */
        fun parse(uri: String): BlossomUri? {
            if (!uri.startsWith("blossom:")) return null
            val rest = uri.removePrefix("blossom:").removePrefix("//")
            val path = rest.substringBefore('?')
            // The hash is everything before the first dot and must be 64 hex digits; the extension
            // is everything after that dot, so `<hash>.tar.gz` gives `tar.gz`.
            val hash = path.substringBefore('.')
            if (!hashPattern.matches(hash)) return null
            val params =
                rest.substringAfter('?', "").split('&').filter { '=' in it }.map {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
            return BlossomUri(
                hash = hash,
                extension = path.substringAfter('.', "").ifBlank { "bin" },
                xs = params.filter { it.first == "xs" }.map { it.second },
                pubKeys = params.filter { it.first == "as" }.map { it.second },
                size = params.firstOrNull { it.first == "sz" }?.second?.toLongOrNull(),
            )
        }
    }
}
