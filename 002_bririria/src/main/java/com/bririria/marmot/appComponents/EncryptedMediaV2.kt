/*
 * Parses one MIP-04 v2 imeta tag into a reference. Each entry after "imeta" is split at its first
 * space into a name and a value. The version, x, n, m and filename fields and at least one url are
 * required, so any gap yields null.
 */
package com.bririria.marmot.appComponents

/** One place an encrypted blob can be fetched from: its [kind] (`blossom-v1` for an HTTP Blossom URL) and [value]. */
data class MediaLocator(
    val kind: String,
    val value: String,
)

/** A MIP-04 (`mip04-v2`) encrypted media attachment, as one `imeta` tag of a group message describes it. */
data class EncryptedMediaReferenceV2(
    val locators: List<MediaLocator>,
    val mimeType: String,
    val filename: String,
    /** SHA-256 of the plaintext, lowercase hex. */
    val plaintextHash: String,
    /** The 12-byte nonce, 24 hex characters. */
    val nonce: String,
    val dim: String? = null,
    val blurhash: String? = null,
)

/** The MIP-04 v2 `imeta` codec. */
object EncryptedMediaV2 {
    const val VERSION = "mip04-v2"

    /** The reference of an `imeta` tag (`["imeta", "url …", "m …", …]`); null unless it is a complete `mip04-v2` one. */
    fun parseImetaTagOrNull(tag: Array<String>): EncryptedMediaReferenceV2? {
        if (tag.firstOrNull() != "imeta") return null
        val fields = tag.drop(1).mapNotNull { entry -> entry.indexOf(' ').takeIf { it > 0 }?.let { entry.substring(0, it) to entry.substring(it + 1) } }
        // The first entry with a repeated name wins.
        fun one(name: String) = fields.firstOrNull { it.first == name }?.second
        if (one("v") != VERSION) return null
        // Every url entry is kept in order; only http(s) values are marked blossom-v1.
        val locators = fields.filter { it.first == "url" }.map { MediaLocator(if (it.second.startsWith("https://") || it.second.startsWith("http://")) "blossom-v1" else "url", it.second) }
        // Only lowercase hex passes; an uppercase hash rejects the whole tag.
        val hash = one("x")?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } } ?: return null
        val nonce = one("n")?.takeIf { it.length == 24 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } } ?: return null
        if (locators.isEmpty()) return null
        return EncryptedMediaReferenceV2(locators, one("m") ?: return null, one("filename") ?: return null, hash, nonce, one("dim"), one("blurhash"))
    }
}
