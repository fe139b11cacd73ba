/*
 * A note callback that accepts any note and does nothing.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import com.bririria.amethyst.commons.model.Note

private object MinichatNoOpNoteCallbackB : (Note) -> Unit {
    override fun invoke(it: Note) = Unit
}
