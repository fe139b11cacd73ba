package com.bririria.amethyst.commons.napplet.protocol

/**
 * Intent request payloads.
 *
 * - [Available] / [Handlers] are "is there a handler" probes and carry
 *   no arguments.
 * - [Invoke] dispatches an intent with an optional handler address,
 *   hint address and payload.
 * - [Ready] is the handler-side handshake.
 */
sealed interface NappletIntentRequest {
    /** Is there an active handler for [archetype]? */
    data class Available(
        val id: String,
        val archetype: String,
    ) : NappletIntentRequest

    /** List the active handlers. */
    data class Handlers(
        val id: String,
    ) : NappletIntentRequest

    /** Dispatch an intent, optionally to a specific handler. */
    data class Invoke(
        val id: String,
        val archetype: String,
        val action: String,
        val convention: String,
        val payload: String?,
        val handler: String?,
        val hintAddress: String?,
    ) : NappletIntentRequest

    /** Handler-side "ready" signal. */
    data object Ready : NappletIntentRequest
}
