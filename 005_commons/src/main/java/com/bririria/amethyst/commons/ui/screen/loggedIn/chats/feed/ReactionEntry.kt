package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User

/**
 * One reaction.
 *
 * @param user          The user who sent the reaction.
 * @param reactionType  The raw reaction type.
 * @param reactionNote  The reaction note itself.
 */
@Immutable
@ConsistentCopyVisibility
private data class ReactionEntry(
    val user: User,
    val reactionType: String,
    val reactionNote: Note,
)
