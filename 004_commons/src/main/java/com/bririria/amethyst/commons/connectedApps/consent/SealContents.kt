package com.bririria.amethyst.commons.connectedApps.consent

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate

/**
 * The opened contents of a sealed direct message: its recipient, the inner rumor if it could be
 * read, and the rumor's JSON.
 */
class SealContents(
    val recipient: String,
    val rumor: EventTemplate<Event>?,
    /** The inner event as JSON. */
    val rumorJson: String,
)
