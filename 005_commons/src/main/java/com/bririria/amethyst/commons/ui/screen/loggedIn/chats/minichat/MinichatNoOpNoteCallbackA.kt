package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import com.bririria.amethyst.commons.model.Note

// Note callback that does nothing.
private object MinichatNoOpNoteCallbackA : (Note) -> Unit {
    /**
     * Declared as an object, so every caller shares one instance.
     */
    override fun invoke(it: Note) = Unit
}
