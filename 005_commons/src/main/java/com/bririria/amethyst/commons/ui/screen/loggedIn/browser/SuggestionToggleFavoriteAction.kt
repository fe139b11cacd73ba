/*
 * Binds one suggestion to a favorite-toggle callback as a no-argument handler that passes the
 * whole suggestion on each call.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.browser.OmniboxSuggestions

internal class SuggestionToggleFavoriteAction(
    private val onToggleFavorite: (OmniboxSuggestions.Suggestion) -> Unit,
    private val suggestion: OmniboxSuggestions.Suggestion,
) : () -> Unit {
    override fun invoke() = onToggleFavorite(suggestion)
}
