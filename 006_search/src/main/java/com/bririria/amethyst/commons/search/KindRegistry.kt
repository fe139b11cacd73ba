/*
 * Maps short aliases to event kinds in both directions for the search field. QuerySerializer.parse
 * reads a kind: value through kindOf, serialize writes it back through aliasOf, and the kind
 * picker filters the list with candidates.
 */
package com.bririria.amethyst.commons.search

import androidx.compose.runtime.Immutable
import com.bririria.quartz.kinds.KindNames

/** One event kind the search field offers under a short [alias], e.g. `kind:article`; [label] is its NIP name. */
@Immutable
data class KindCandidate(
    val alias: String,
    val kind: Int,
) {
    /**
     * Falls back to the alias when KindNames has no entry for the kind.
     */
    val label: String get() = KindNames.infoFor(kind)?.name ?: alias
}

/**
 * The event kinds a query can name by alias. `kind:` tokens take an alias or a kind number;
 * the kind picker lists the aliases that start with what was typed.
 */
object KindRegistry {
    val all: List<KindCandidate> =
        listOf(
            KindCandidate("profile", 0),
            KindCandidate("note", 1),
            KindCandidate("follows", 3),
            KindCandidate("dm", 4),
            KindCandidate("repost", 6),
            KindCandidate("reaction", 7),
            KindCandidate("picture", 20),
            KindCandidate("video", 21),
            KindCandidate("comment", 1111),
            KindCandidate("zap", 9735),
            KindCandidate("highlight", 9802),
            KindCandidate("article", 30023),
        )

    /** Candidates whose alias (or kind number) starts with [partial], ignoring case; all of them when it is blank. */
    fun candidates(partial: String): List<KindCandidate> {
        val p = partial.trim().lowercase()
        if (p.isEmpty()) return all
        // Digits match kind numbers too, so "2" gives picture (20) and video (21), in list order.
        return all.filter { it.alias.startsWith(p) || it.kind.toString().startsWith(p) }
    }

    /** The kind an alias or a decimal kind number names, or null. */
    fun kindOf(token: String): Int? {
        val t = token.trim().lowercase()
        // An exact alias wins. Otherwise a non-negative number is taken as it is, so "Note" gives
        // 1, "7" gives 7, and "-1" or an unknown word gives null.
        return all.firstOrNull { it.alias == t }?.kind ?: t.toIntOrNull()?.takeIf { it >= 0 }
    }

    /** The alias of [kind] when it has one, else its number. */
    fun aliasOf(kind: Int): String = all.firstOrNull { it.kind == kind }?.alias ?: kind.toString()
}
