package com.bririria.amethyst.commons.napplet.fs

/**
 * Synthetic paths are absolute and slash separated; display names are leaves,
 * not path fragments.
 */
object NappletFsPaths {
    const val PICKED_ROOT = "/picked"
    const val MAX_NAME_LENGTH = 120
    private const val FALLBACK_NAME = "file"

    /**
     * Only the bare root may end in a slash. "/a/" and "/a//b" fail on the empty segment, and so
     * do dot segments and backslashes.
     */
    fun isValid(path: String): Boolean {
        if (!path.startsWith("/")) return false
        if (path == "/") return true
        return path
            .substring(1)
            .split('/')
            .all { segment -> segment.isNotEmpty() && segment != "." && segment != ".." && segment.none { it == '\\' || it.isForbidden() } }
    }

    /**
     * Makes an arbitrary platform display name a safe leaf: separators, controls,
     * and invisible formatting characters become `_`; the result is trimmed and
     * truncated to 120 UTF-16 units while preserving a short extension.
     */
    fun sanitizeName(displayName: String): String {
        val cleaned = displayName.map { if (it == '/' || it == '\\' || it.isForbidden()) '_' else it }.joinToString("").trim()
        val name = cleaned.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: FALLBACK_NAME
        if (name.length <= MAX_NAME_LENGTH) return name

        // An extension of 16 or more units counts as part of the stem and is cut like the rest.
        // For example, a 130-unit stem plus ".jpg" gets a budget of 116, giving 116 + 1 + 3 = 120
        // units.
        val extension = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length < 16 }
        if (extension == null) return name.take(MAX_NAME_LENGTH)
        val stemBudget = MAX_NAME_LENGTH - extension.length - 1
        return name.take(stemBudget).trimEnd() + "." + extension
    }

    /**
     * The collision-free `picked` path for [displayName]. A duplicate is
     * uniquified with ` (2)`, ` (3)`, … before the final extension, so
     * `photo.jpg` becomes `photo (2).jpg`. Matching is case-insensitive, while
     * the returned path preserves the sanitized selected case.
     */
    fun pickedPath(
        displayName: String,
        taken: Set<String>,
    ): String {
        val name = sanitizeName(displayName)
        val occupied = taken.map { it.lowercase() }.toHashSet()
        val first = "$PICKED_ROOT/$name"
        if (first.lowercase() !in occupied) return first

        // With no dot, the stem is the whole name. A leading-dot name like ".env" has an empty
        // stem, giving " (2).env".
        val stem = name.substringBeforeLast('.', name)
        val extension = if (stem.length < name.length) name.substring(stem.length) else ""
        var ordinal = 2
        // This always ends, because taken is finite and each ordinal yields a new candidate.
        while (true) {
            val candidate = "$PICKED_ROOT/$stem ($ordinal)$extension"
            if (candidate.lowercase() !in occupied) return candidate
            ordinal++
        }
    }

    /** The final path component. */
    fun nameOf(path: String): String = path.substringAfterLast('/')

    /**
     * These are C0/C1 controls plus zero-width, bidi-mark and BOM code points, none of which shows
     * when a name is displayed.
     */
    private fun Char.isForbidden(): Boolean {
        val code = this.code
        return code < 0x20 ||
            code in 0x7F..0x9F ||
            code == 0x061C ||
            code in 0x200B..0x200F ||
            code in 0x202A..0x202E ||
            code in 0x2060..0x2069 ||
            code == 0xFEFF
    }
}
