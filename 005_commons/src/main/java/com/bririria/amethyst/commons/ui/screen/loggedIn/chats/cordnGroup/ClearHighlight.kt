/*
 * Wraps a Compose state in a no-argument callback; invoking it sets that state to null, removing
 * any highlight.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

// Clears the currently highlighted message.
private class ClearHighlight(
    private val highlighted: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        highlighted.value = null
    }
}
