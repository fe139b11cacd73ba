package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.runtime.Immutable

/**
 * A single chip in the reaction row.
 *
 * @param type        Raw reaction type string.
 * @param count       How many reactions this chip represents.
 * @param includesMe  True if the currently-logged-in user reacted with this type.
 */
@Immutable
public data class ReactionChip(
    val type: String,
    val count: Int,
    val includesMe: Boolean,
)
