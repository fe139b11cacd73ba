/*
 * Gathers the steps for serving a site file. normalizeStaticPath turns a request path into a
 * manifest key, candidateUrls lists the Blossom URLs for a hash, and verify checks fetched bytes
 * against that hash. guessStaticContentType and sniffContentType give a type from the name or from
 * the first bytes. StaticSiteResolution names the outcomes: a path not in the manifest, a hash
 * left unresolved, or a file with its bytes, type and serving server.
 */
package com.bririria.quartz.nip5aStaticWebsites.resolver

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey

/** The outcome of resolving a request path of a static site. */
sealed interface StaticSiteResolution {
    data object PathNotInManifest : StaticSiteResolution

    data class Unresolvable(
        val hash: String,
    ) : StaticSiteResolution

    /**
     * This is a plain class, not a data class, so equality is by reference and the byte array is
     * never compared by content.
     */
    class Resolved(
        val path: String,
        val hash: String,
        val contentType: String,
        val bytes: ByteArray,
        val servedBy: String,
    ) : StaticSiteResolution
}

/** Finds a site's files on Blossom servers (`<server>/<sha256>`) and checks their bytes. */
object StaticSiteResolver {
    /**
     * Matches exactly 64 lowercase hex digits, so callers must lowercase before matching.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /** One URL per distinct http(s) server, in the given order. */
    fun candidateUrls(
        servers: List<String>,
        hash: String,
    ): List<String> {
        val h = hash.lowercase()
        // A malformed hash gives no URLs at all, so no request is built from it.
        if (!HEX64.matches(h)) return emptyList()
        return servers
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") || it.startsWith("http://") }
            .distinct()
            .map { "$it/$h" }
    }

    /** Whether [bytes] hash to [hash]. */
    fun verify(
        bytes: ByteArray,
        hash: String,
    ): Boolean = sha256(bytes).toHexKey() == hash.lowercase()
}

/**
 * The manifest key a request path names: no leading `/` or `./`, `.` and `..` segments resolved
 * (never above the root), and a directory (or the root) names its `index.html`.
 */
fun normalizeStaticPath(path: String): String {
    // Segments go onto a stack. `..` pops the last one, and on an empty stack it does nothing,
    // which keeps the result at or below the root.
    val segments = ArrayDeque<String>()
    // Backslashes count as separators, and empty and `.` segments are dropped, so leading `/`,
    // `./` and doubled slashes disappear.
    for (segment in path.replace('\\', '/').split('/')) {
        when (segment) {
            "", "." -> Unit
            ".." -> segments.removeLastOrNull()
            else -> segments.addLast(segment)
        }
    }
    val joined = segments.joinToString("/")
    // An empty result, such as `/` or `..`, gives `index.html`. A path ending in `/` gets
    // `/index.html` appended. For example, `/docs/../a/./b/` gives `a/b/index.html`, and
    // `/docs/x.css` gives `docs/x.css`.
    return if (joined.isEmpty() || path.endsWith("/")) (if (joined.isEmpty()) "index.html" else "$joined/index.html") else joined
}

/**
 * The keys are lowercase extensions, and guessStaticContentType lowercases the extension before
 * looking it up.
 */
private val TYPES =
    mapOf(
        "html" to "text/html; charset=utf-8",
        "htm" to "text/html; charset=utf-8",
        "css" to "text/css; charset=utf-8",
        "js" to "text/javascript; charset=utf-8",
        "mjs" to "text/javascript; charset=utf-8",
        "json" to "application/json",
        "txt" to "text/plain; charset=utf-8",
        "svg" to "image/svg+xml",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "ico" to "image/x-icon",
        "wasm" to "application/wasm",
        "woff" to "font/woff",
        "woff2" to "font/woff2",
        "mp3" to "audio/mpeg",
        "mp4" to "video/mp4",
        "webm" to "video/webm",
        "xml" to "application/xml",
    )

/** The content type a file's extension gives, else `application/octet-stream`. */
fun guessStaticContentType(path: String): String = TYPES[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

/** The content type a file's first bytes show, or null when they show none. */
fun sniffContentType(head: ByteArray): String? {
    // True only when head is at least as long as the signature and every byte matches. Each Int is
    // converted to a byte before comparing, so 0xFF matches the byte -1.
    fun starts(vararg b: Int) = head.size >= b.size && b.indices.all { head[it] == b[it].toByte() }
    return when {
        starts(0x89, 0x50, 0x4E, 0x47) -> "image/png"
        starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        starts(0x47, 0x49, 0x46, 0x38) -> "image/gif"
        starts(0x00, 0x61, 0x73, 0x6D) -> "application/wasm"
        starts(0x50, 0x4B, 0x03, 0x04) -> "application/zip"
        else -> {
            // No binary signature matched, so the bytes are decoded as UTF-8 text, with leading
            // whitespace and case ignored, and checked for markup.
            val text = head.decodeToString().trimStart().lowercase()
            when {
                text.startsWith("<!doctype html") || text.startsWith("<html") -> "text/html; charset=utf-8"
                // && binds tighter than ||, so this means `<svg` at the start, or an XML
                // declaration with `<svg` anywhere after it. Other XML gives null.
                text.startsWith("<svg") || text.startsWith("<?xml") && "<svg" in text -> "image/svg+xml"
                else -> null
            }
        }
    }
}
