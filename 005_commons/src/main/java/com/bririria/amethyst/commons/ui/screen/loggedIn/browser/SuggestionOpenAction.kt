/*
 * Binds one suggestion to an open callback as a no-argument handler, passing the whole suggestion
 * object.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import com.bririria.amethyst.commons.browser.OmniboxSuggestions

internal class SuggestionOpenAction(
    private val onOpen: (OmniboxSuggestions.Suggestion) -> Unit,
    private val suggestion: OmniboxSuggestions.Suggestion,
) : () -> Unit {
    override fun invoke() = onOpen(suggestion)
}
