/*
 * Binds one suggestion to a history-removal callback as a no-argument handler.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.browser.OmniboxSuggestions

internal class SuggestionRemoveFromHistoryAction(
    private val onRemoveFromHistory: (String) -> Unit,
    private val suggestion: OmniboxSuggestions.Suggestion,
) : () -> Unit {
    override fun invoke() = onRemoveFromHistory(suggestion.url)
}
