/*
 * Holds the drawer's state in Compose state objects, so every reader recomposes when it changes.
 * open() resets the search text and highlight before showing the drawer; close() leaves both as
 * they were.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The app drawer: open or closed, its search text and the highlighted result row. */
@Stable
class AppDrawerState {
    var isOpen by mutableStateOf(false)
        private set
    var query by mutableStateOf("")
    var selectedIndex by mutableIntStateOf(0)

    fun open() {
        query = ""
        selectedIndex = 0
        isOpen = true
    }

    fun close() {
        isOpen = false
    }

    /** Moves the highlight by [delta] rows among [count], wrapping at both ends. */
    fun moveSelection(
        delta: Int,
        count: Int,
    ) {
        // Kotlin's % keeps the sign of the left operand, so count is added back before the last %.
        // At row 0 of 5 with delta -1, (-1 % 5 + 5) % 5 = 4, which is the last row. A count of 0
        // leaves the index unchanged.
        if (count > 0) selectedIndex = ((selectedIndex + delta) % count + count) % count
    }
}
