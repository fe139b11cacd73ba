package com.bririria.amethyst.commons.actions

import com.bririria.amethyst.commons.model.Note

/** One pinned message: the [rumorId] of the inner message, when the pin ends ([until], 0 for never), and its [note] once held. */
class ConcordPinnedMessage(
    val rumorId: String,
    val until: Long,
    val note: Note?,
)
