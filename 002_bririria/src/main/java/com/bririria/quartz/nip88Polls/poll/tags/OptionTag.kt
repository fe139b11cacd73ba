/*
 * Holds one poll answer as parse reads it from a tag.
 */
package com.bririria.quartz.nip88Polls.poll.tags

import androidx.compose.runtime.Immutable

/** One answer of a poll (NIP-88): `["option", <option id>, <label>]`. */
@Immutable
data class OptionTag(
    val code: String,
    val label: String,
) {
    companion object {
        const val TAG_NAME = "option"

        /**
         * Needs three or more elements and a non-blank id; a blank label is kept, and further
         * elements are ignored.
         */
        fun parse(tag: Array<String>): OptionTag? = if (tag.size > 2 && tag[0] == TAG_NAME && tag[1].isNotBlank()) OptionTag(tag[1], tag[2]) else null
    }
}
