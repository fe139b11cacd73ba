/*
 * Adapts onBrowserValueChange into a value-change callback that carries its own field state,
 * ranking cache, candidates and ghost range.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.browser

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.bririria.amethyst.commons.browser.OmniboxSuggestions

/**
 * Implementing (TextFieldValue) -> Unit lets an instance be passed wherever that function type is
 * expected.
 */
internal class BrowserLauncherValueChange(
    private val fieldDelegate: MutableState<TextFieldValue>,
    private val lastRanking: Array<Pair<String, List<OmniboxSuggestions.Suggestion>>?>,
    private val candidates: List<OmniboxSuggestions.Candidate>?,
    private val ghostDelegate: MutableState<TextRange?>,
) : (TextFieldValue) -> Unit {
    /**
     * lastRanking is an array passed by reference, so any element writes made by
     * onBrowserValueChange persist across calls on this instance.
     */
    override fun invoke(value: TextFieldValue) = onBrowserValueChange(fieldDelegate, lastRanking, candidates, ghostDelegate, value)
}
