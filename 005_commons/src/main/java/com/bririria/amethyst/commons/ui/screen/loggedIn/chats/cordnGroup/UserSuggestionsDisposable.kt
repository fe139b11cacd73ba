/*
 * Resets shared user suggestions when a Compose disposable effect ends.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.DisposableEffectResult
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.UserSuggestionState

internal class UserSuggestionsDisposable(
    private val userSuggestions: UserSuggestionState,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = userSuggestions.reset()
}
