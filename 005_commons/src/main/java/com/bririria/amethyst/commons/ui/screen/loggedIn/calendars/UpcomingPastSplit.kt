package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import com.bririria.amethyst.commons.model.Note

/**
 * Calendar events split into the ones still ahead and the ones already past.
 */
data class UpcomingPastSplit(
    val upcoming: List<Note>,
    val past: List<Note>,
)
