package com.bririria.amethyst.commons.napplet.fs

/**
 * Path rules for the NUB-FS virtual filesystem.
 *
 * Requested paths are absolute and POSIX-style (start with `/`, `/` is the
 * root):
 *
 * - paths are absolute and made of `/`-separated segments;
 * - `.`, `..` and empty segments are rejected (no traversal);
 * - backslashes, control characters and bidi/invisible format characters are rejected;
 * - grant rows live at `/picked/<name>`.
 */
object NappletFsPaths {
    /** Where every picked/granted file is materialized as a stat row. */
    const val PICKED_ROOT = "/picked"

    /** Maximum grant name length. */
    const val MAX_NAME_LENGTH = 120
    private const val FALLBACK_NAME = "file"

    /** True iff [path] is a well-formed absolute NUB-FS path. */
    fun isValid(path: String): Boolean {
        if (!path.startsWith("/")) return false
        if (path == "/") return true
        // A trailing slash or a doubled `//` yields an empty segment, so `/a/` and `/a//b` are
        // rejected.
        return path.substring(1).split('/').all { seg ->
            seg.isNotEmpty() && seg != "." && seg != ".." && seg.none { it == '\\' || isForbidden(it) }
        }
    }

    /**
     * Make a safe, single-segment grant name from an untrusted display name:
     * replace path separators, control characters and bidi overrides with `_`,
     * trim, and bound the length. Never returns empty (falls back to [FALLBACK_NAME]).
     */
    fun sanitizeName(displayName: String): String {
        val cleaned =
            displayName
                .map { c -> if (c == '/' || c == '\\' || isForbidden(c)) '_' else c }
                .joinToString("")
                .trim()
        val base =
            when {
                // Separators are already replaced, so only a whole name of `.` or `..` could
                // traverse; it falls back instead.
                cleaned.isEmpty() || cleaned == "." || cleaned == ".." -> FALLBACK_NAME
                else -> cleaned
            }
        if (base.length <= MAX_NAME_LENGTH) return base
        // A short extension (under 16 chars) survives truncation: a 130-char name ending `.pdf`
        // keeps 116 chars, then `.pdf`, 120 in total.
        val ext = base.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length < 16 }
        return if (ext == null) {
            base.take(MAX_NAME_LENGTH)
        } else {
            base.take(MAX_NAME_LENGTH - ext.length - 1).trimEnd() + "." + ext
        }
    }

    /**
     * The grant path for a picked file: `/picked/<sanitized name>` with a
     * numeric suffix on collision (`file.txt`, `file (2).txt`, ...). The
     * collision check is case-insensitive.
     */
    fun pickedPath(
        displayName: String,
        taken: Set<String>,
    ): String {
        val name = sanitizeName(displayName)
        val takenLower = taken.mapTo(HashSet()) { it.lowercase() }
        val candidate = "$PICKED_ROOT/$name"
        if (candidate.lowercase() !in takenLower) return candidate

        // Split extension for the "(n)" suffix.
        val dot = name.substringBeforeLast('.', name)
        val ext = if (dot.length < name.length) name.substring(dot.length) else ""
        // Numbering starts at 2 because the unsuffixed name is the first; taken is finite, so the
        // loop always ends.
        var n = 2
        while (true) {
            val next = "$PICKED_ROOT/$dot ($n)$ext"
            if (next.lowercase() !in takenLower) return next
            n++
        }
    }

    /** The final path segment of an absolute NUB-FS path (the stat-row name). */
    fun nameOf(path: String): String = path.substringAfterLast('/')

    private fun isForbidden(c: Char): Boolean {
        val code = c.code
        return code < 0x20 || code in 0x7F..0x9F || // C0/C1 controls, DEL
            code == 0x061C || // bidi mark
            code in 0x200B..0x200F || // zero-width / RTL marks
            code in 0x202A..0x202E || // bidi embedding/override
            code in 0x2060..0x2069 || // word joiner, invisible operators, bidi isolates
            code == 0xFEFF // BOM
    }
}
