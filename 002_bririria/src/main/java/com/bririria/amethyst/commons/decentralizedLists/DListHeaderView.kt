package com.bririria.amethyst.commons.decentralizedLists

import androidx.compose.runtime.Immutable
import com.bririria.quartz.experimental.decentralizedLists.header.FieldDeclaration
import com.bririria.quartz.experimental.decentralizedLists.header.tags.DisplayHint

/**
 * A concept header's display-relevant fields.
 */
@Immutable
data class DListHeaderView(
    val singular: String,
    val plural: String,
    val description: String?,
    val image: String?,
    val fields: List<FieldDeclaration>,
    val hints: List<DisplayHint>,
    /** The page's links, in header order. */
    val links: List<LinkRef> = emptyList(),
    /** The header's `a` coordinates in order. */
    val pointers: List<String> = emptyList(),
    val unaffiliated: Boolean,
) {
    /**
     * The first hint with the role wins and later duplicates are ignored; null when no hint has
     * it.
     */
    fun hint(role: String): String? = hints.firstOrNull { it.role == role }?.field

    /**
     * A null name gives null without searching; for a repeated name the first declaration wins.
     */
    fun field(name: String?): FieldDeclaration? = if (name != null) fields.firstOrNull { it.name == name } else null

    /** Whether this header's `a` set carries [coordinate]. */
    fun pointsAt(coordinate: String) = pointers.contains(coordinate)
}
