package com.bririria.amethyst.commons.napplet

import com.bririria.quartz.nip01Core.core.Event

/**
 * One event surfaced to the napplet by the outbox read path,
 * plus its relay hints.
 */
data class OutboxEvent(
    val event: Event,
    /** Relay hints for this event. */
    val relayHints: List<String> = emptyList(),
)
