/*
 * Turns user-typed relay addresses into one canonical string, or null when they are unusable.
 */
package com.bririria.quartz.nip01Core.relay.normalizer

import java.net.URI

/**
 * Puts relay addresses into one form: a `ws`/`wss` scheme (`wss://` when none is given, `http(s)`
 * mapped to `ws(s)`), lowercase scheme and host, no default port, no fragment, and `/` for an
 * empty path.
 */
object RelayUrlNormalizer {
    /** The normal form of [url], or null when it is not a usable relay address. */
    fun normalizeOrNull(url: String): NormalizedRelayUrl? {
        val trimmed = url.trim()
        // Surrounding blanks are trimmed, but a blank inside the address rejects it.
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return null
        val withScheme = if ("://" in trimmed) trimmed else "wss://$trimmed"
        val uri =
            try {
                URI(withScheme)
            } catch (e: Exception) {
                return null
            }
        val scheme =
            when (uri.scheme?.lowercase()) {
                "wss", "https" -> "wss"
                "ws", "http" -> "ws"
                else -> return null
            }
        // A trailing dot on the host is dropped. A missing host gives null.
        val host = uri.host?.lowercase()?.removeSuffix(".")
        if (host.isNullOrEmpty()) return null
        val port = if (uri.port == -1 || (scheme == "wss" && uri.port == 443) || (scheme == "ws" && uri.port == 80)) "" else ":${uri.port}"
        val path = uri.rawPath.let { if (it.isNullOrEmpty()) "/" else it }
        // The query is kept but the fragment is not.
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        return NormalizedRelayUrl("$scheme://$host$port$path$query")
    }
}
