/*
 * Parses and writes `path` tags, and toTagArray produces the same three-element layout that parse
 * reads.
 */
package com.bririria.quartz.nip5aStaticWebsites.tags

import androidx.compose.runtime.Immutable

/** A NIP-5A `path` tag: an absolute file path of the site and the sha256 (hex) of its bytes. */
@Immutable
data class PathTag(
    val path: String,
    val hash: String,
) {
    fun toTagArray() = arrayOf(TAG_NAME, path, hash)

    companion object {
        const val TAG_NAME = "path"

        // Rejects paths that do not start with `/` and blank hashes. The hash is lowercased so it
        // compares equal to computed hex, while the path is kept exactly as written.
        fun parse(tag: Array<String>): PathTag? =
            if (tag.size >= 3 && tag[0] == TAG_NAME && tag[1].startsWith("/") && tag[2].isNotBlank()) PathTag(tag[1], tag[2].lowercase()) else null
    }
}
