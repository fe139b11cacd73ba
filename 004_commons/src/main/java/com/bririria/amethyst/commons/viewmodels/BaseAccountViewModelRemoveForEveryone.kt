package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.rooms.roomFor

/**
 * Delete a message for everyone in its room. Does nothing if the note has no room.
 */
internal fun BaseAccountViewModel.removeForEveryone(note: Note) {
    launchSigner {
        val room = note.roomFor(account)
        // A note without a room is skipped; unlike report, there is no account-level fallback.
        if (room != null) room.removeForEveryone(account, note)
    }
}
