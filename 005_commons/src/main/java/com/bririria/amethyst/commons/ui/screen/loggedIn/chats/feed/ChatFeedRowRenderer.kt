/*
 * Lets a chat hand row drawing to pluggable renderers: claims decides which renderer owns a note,
 * and Render draws it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.model.Note

/** Draws the chat rows of the notes it [claims]; a chat asks its renderers in order and uses the first that claims a note. */
interface ChatFeedRowRenderer {
    fun claims(note: Note): Boolean

    @Composable
    fun Render(note: Note)
}
