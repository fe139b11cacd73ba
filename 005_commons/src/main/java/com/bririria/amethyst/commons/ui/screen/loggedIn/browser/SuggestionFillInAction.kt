/*
 * Binds one suggestion to a fill-in callback as a no-argument handler.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.browser.OmniboxSuggestions

internal class SuggestionFillInAction(
    private val onFillIn: (String) -> Unit,
    private val suggestion: OmniboxSuggestions.Suggestion,
) : () -> Unit {
    override fun invoke() = onFillIn(suggestion.url.removePrefix("https://"))
}
