package com.bririria.amethyst.commons.search

import androidx.compose.runtime.Immutable

/** One event kind the search field offers under a short [alias], e.g. `kind:article`. */
@Immutable
data class KindCandidate(
    val alias: String,
    val kind: Int,
    val label: String,
)

/**
 * The event kinds a query can name by alias. `kind:` tokens take an alias or a kind number;
 * the kind picker lists the aliases that start with what was typed.
 */
object KindRegistry {
    val all: List<KindCandidate> =
        listOf(
            KindCandidate("profile", 0, "Profiles"),
            KindCandidate("note", 1, "Notes"),
            KindCandidate("follows", 3, "Follow lists"),
            KindCandidate("dm", 4, "Direct messages"),
            KindCandidate("repost", 6, "Reposts"),
            KindCandidate("reaction", 7, "Reactions"),
            KindCandidate("picture", 20, "Pictures"),
            KindCandidate("video", 21, "Videos"),
            KindCandidate("comment", 1111, "Comments"),
            KindCandidate("zap", 9735, "Zaps"),
            KindCandidate("highlight", 9802, "Highlights"),
            KindCandidate("article", 30023, "Articles"),
        )

    /** Candidates whose alias (or kind number) starts with [partial], ignoring case; all of them when it is blank. */
    fun candidates(partial: String): List<KindCandidate> {
        val p = partial.trim().lowercase()
        if (p.isEmpty()) return all
        return all.filter { it.alias.startsWith(p) || it.kind.toString().startsWith(p) }
    }

    /** The kind an alias or a decimal kind number names, or null. */
    fun kindOf(token: String): Int? {
        val t = token.trim().lowercase()
        return all.firstOrNull { it.alias == t }?.kind ?: t.toIntOrNull()?.takeIf { it >= 0 }
    }

    /** The alias of [kind] when it has one, else its number. */
    fun aliasOf(kind: Int): String = all.firstOrNull { it.kind == kind }?.alias ?: kind.toString()
}
