package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.rooms.roomFor
import com.bririria.quartz.nip56Reports.ReportType

/**
 * Report a note as the given [type]. Goes through the note's room when it has one,
 * otherwise reports directly through the account.
 */
internal fun BaseAccountViewModel.report(
    note: Note,
    type: ReportType,
    content: String,
) {
    launchSigner {
        val room = note.roomFor(account)
        // The room path takes precedence. Only notes that resolve to no room fall back to
        // reporting through the account.
        if (room != null) {
            room.report(account, note, type, content)
        } else {
            account.report(note, type, content)
        }
    }
}
