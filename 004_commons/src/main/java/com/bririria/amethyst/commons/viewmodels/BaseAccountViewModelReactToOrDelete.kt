package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.rooms.MessageRoom
import com.bririria.amethyst.commons.model.rooms.reactionsOfAuthorLike

/**
 * Toggle a reaction on a note: if this user already has reactions like [reaction] on it, remove them;
 * otherwise react in [room].
 */
internal fun BaseAccountViewModel.reactToOrDelete(note: Note, reaction: String, room: MessageRoom) {
    launchSigner {
        val mine = note.reactionsOfAuthorLike(userProfile(), reaction)
        // Any existing reaction matching this one counts as already reacted, and all matches are
        // deleted together, so duplicates clear in one toggle.
        if (mine.isNotEmpty()) {
            room.delete(account, mine)
        } else {
            room.react(account, note, reaction, notices)
        }
    }
}
