/*
 * Decides which feed one back-to-top button acts on. Each feed holds a BackToTopEntry, calls
 * activate when it becomes current and remove when it leaves. The button reads isVisible and calls
 * sendToTop, and both look only at the last entry. The list and scrolledAway are Compose state, so
 * visibility recomposes when either changes.
 */
package com.bririria.amethyst.commons.ui.feeds

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One feed reporting to a [BackToTopState]: whether it is scrolled away, and how to send it back up. */
class BackToTopEntry(
    private val onSendToTop: () -> Unit,
) {
    var scrolledAway by mutableStateOf(false)

    fun sendToTop() = onSendToTop()
}

/**
 * The feeds on screen that report to one back-to-top button. The feed activated last is the one
 * the button serves; when it leaves, the one activated before it takes over.
 */
class BackToTopState {
    // In activation order, the active entry last.
    private val entries = mutableStateListOf<BackToTopEntry>()

    fun activate(entry: BackToTopEntry) {
        // Activating the current entry again changes nothing; any other entry is removed before it
        // is appended, so it is never listed twice.
        if (entries.lastOrNull() === entry) return
        entries.remove(entry)
        entries.add(entry)
    }

    fun remove(entry: BackToTopEntry) {
        entries.remove(entry)
    }

    /** The button shows while the active feed is scrolled away from its top. */
    fun isVisible(): Boolean = entries.lastOrNull()?.scrolledAway == true

    fun sendToTop() {
        entries.lastOrNull()?.sendToTop()
    }
}
