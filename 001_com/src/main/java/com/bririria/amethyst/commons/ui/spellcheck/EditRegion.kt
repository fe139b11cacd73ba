package com.bririria.amethyst.commons.ui.spellcheck

/**
 * What one edit changed: the text from [start] until [oldEnd] in the old text became the text from
 * [start] until [newEnd] in the new one; all before and after it is the same.
 */
internal data class EditRegion(
    val start: Int,
    val oldEnd: Int,
    val newEnd: Int,
) {
    companion object {
        /** The changed stretch between [old] and [new]: what is left once their common start and end are taken off. */
        fun between(
            old: String,
            new: String,
        ): EditRegion {
            val shorter = minOf(old.length, new.length)
            var prefix = 0
            while (prefix < shorter && old[prefix] == new[prefix]) prefix++
            var suffix = 0
            while (suffix < shorter - prefix && old[old.length - 1 - suffix] == new[new.length - 1 - suffix]) suffix++
            return EditRegion(prefix, old.length - suffix, new.length - suffix)
        }
    }
}
