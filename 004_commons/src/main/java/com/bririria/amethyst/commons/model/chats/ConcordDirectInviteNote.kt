package com.bririria.amethyst.commons.model.chats

import com.bririria.amethyst.commons.model.concord.ConcordDirectInviteView

/** A direct invite as a row of the Concord home. */
class ConcordDirectInviteNote(
    val view: ConcordDirectInviteView,
)
