package com.bririria.amethyst.commons.ui.note.types.dlists

import com.bririria.quartz.experimental.decentralizedLists.header.FieldDeclaration
import com.bririria.quartz.experimental.decentralizedLists.header.tags.DisplayHint

/**
 * Everything a surface needs to render a decentralized-list header.
 *
 * Pure data — no parsing happens at render time.
 *
 * @param singular the group's singular ("episode").
 * @param plural the group's plural ("episodes").
 * @param description the list's description, or null.
 * @param image the list's image URL, or null when unset.
 * @param fields all declared fields, in declaration order.
 * @param hints all display hints, in declaration order. Read by role through [hint].
 * @property unaffiliated whether this header is unaffiliated.
 */
data class DListHeaderView(
    val singular: String,
    val plural: String,
    val description: String?,
    val image: String?,
    val fields: List<FieldDeclaration>,
    val hints: List<DisplayHint>,
    val unaffiliated: Boolean,
) {
    /**
     * The field name carried by the FIRST hint with [role], or null when no
     * such hint exists or that hint carries no field.
     */
    fun hint(role: String): String? = hints.firstOrNull { it.role == role }?.field
}
