/*
 * Connects the poll's text fields to one user-mention suggestion state and one emoji suggestion
 * state, both shared by every field. After each change, onEdited reads the word at the cursor.
 * pickUser and pickEmoji write the chosen item back into the field that was passed in. reset
 * clears both lists.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send

import androidx.compose.foundation.text.input.TextFieldState

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiPackState
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiSuggestionState
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.UserSuggestionState
import com.bririria.amethyst.commons.ui.text.currentWord

/**
 * The poll's @mention + :emoji: autocomplete for its [TextFieldState] fields.
 */
internal class PollSuggestions(
    val users: UserSuggestionState,
    val emojis: EmojiSuggestionState,
) {
    /** Recompute mention + emoji autocomplete after [state] was edited (only when the cursor is collapsed). */
    fun onEdited(state: TextFieldState) {
        // When text is selected, nothing is recomputed, so the previous suggestions stay as they
        // were.
        if (!state.selection.collapsed) return
        val word = state.currentWord()
        // Mentions are looked up only for words starting with "@", and any other word clears them.
        // The emoji state is given every word.
        if (word.startsWith("@")) users.processCurrentWord(word) else users.reset()
        emojis.processCurrentWord(word)
    }

    fun pickUser(
        state: TextFieldState,
        user: User,
    ) {
        // The current word is read again when the user is picked, so the replacement targets the
        // word the cursor is in at that moment.
        users.replaceCurrentWord(state, state.currentWord(), user)
        users.reset()
    }

    fun pickEmoji(
        state: TextFieldState,
        emoji: EmojiPackState.EmojiMedia,
    ) {
        emojis.autocompleteInto(state, emoji)
    }

    fun reset() {
        users.reset()
        emojis.reset()
    }
}
