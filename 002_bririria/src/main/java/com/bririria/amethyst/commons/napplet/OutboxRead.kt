package com.bririria.amethyst.commons.napplet

/** Result of one outbox-routed read demand. */
data class OutboxRead(
    val events: List<OutboxEvent>,
    /** True when the result is partial. */
    val incomplete: Boolean = false,
)
