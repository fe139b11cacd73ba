package com.bririria.amethyst.commons.ui.note.creators.userSuggestions

import androidx.compose.foundation.text.input.TextFieldState
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.cache.LocalCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The known users whose name holds the `@word` being typed, and the way to put one in a field as a `nostr:` mention. */
class UserSuggestionState(
    private val cache: LocalCache = LocalCache,
) {
    private val found = MutableStateFlow<List<User>>(emptyList())

    val results: StateFlow<List<User>> = found

    fun processCurrentWord(word: String) {
        val query = word.removePrefix("@").lowercase()
        found.value = if (query.isEmpty()) emptyList() else cache.users.filter { _, user -> query in user.toBestDisplayName().lowercase() || user.pubkeyHex.startsWith(query) }.take(20)
    }

    fun reset() {
        found.value = emptyList()
    }

    /** Replaces [word], which ends at the cursor of [state], with `nostr:npub… `. */
    fun replaceCurrentWord(
        state: TextFieldState,
        word: String,
        user: User,
    ) {
        val end = state.selection.start
        state.edit { replace((end - word.length).coerceAtLeast(0), end, "nostr:${user.pubkeyNpub()} ") }
    }
}
