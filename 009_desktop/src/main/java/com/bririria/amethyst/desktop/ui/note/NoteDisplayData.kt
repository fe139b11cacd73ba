/*
 * Carries a note's id, author key as hex and display text, optional picture URL, content,
 * createdAt and tags, which default to an empty list.
 */
package com.bririria.amethyst.desktop.ui.note

import com.bririria.amethyst.commons.model.ImmutableListOfLists
import com.bririria.amethyst.commons.model.emptyTagList

data class NoteDisplayData(
    val id: String,
    val pubKeyHex: String,
    val pubKeyDisplay: String,
    val profilePictureUrl: String? = null,
    val content: String,
    val createdAt: Long,
    val tags: ImmutableListOfLists<String> = emptyTagList,
)
