/*
 * Models the outcome of inspecting an event: no input, a parse failure with its message, or a
 * parsed EventInspection; being sealed, a when over it can be exhaustive.
 */
package com.bririria.amethyst.commons.devtools

/** Result of inspecting an event. */
sealed interface EventInspectResult {
    data object Empty : EventInspectResult

    data class Unparseable(
        val message: String,
    ) : EventInspectResult

    data class Parsed(
        val inspection: EventInspection,
    ) : EventInspectResult
}
