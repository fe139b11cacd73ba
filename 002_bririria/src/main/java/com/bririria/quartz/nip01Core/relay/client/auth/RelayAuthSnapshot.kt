/*
 * Holds one relay's NIP-42 state as a value that [BasicRelayClient] replaces on every change and
 * passes to its owner whole. The challenge is kept even in IDLE, so a signer supplied later can
 * still answer it.
 */
package com.bririria.quartz.nip01Core.relay.client.auth

import androidx.compose.runtime.Immutable

/**
 * Where a relay's NIP-42 authentication stands: [challenge] is the last one it sent, if any.
 */
@Immutable
data class RelayAuthSnapshot(
    val phase: Phase,
    val challenge: String? = null,
) {
    /**
     * BasicRelayClient drops back to IDLE on every new socket. It moves through AUTHENTICATING to
     * one of the two outcomes only when a signer is set.
     */
    enum class Phase {
        /** No challenge answered yet. */
        IDLE,

        /** A signed AUTH event was sent; the relay's OK has not come. */
        AUTHENTICATING,

        /** The relay accepted the AUTH event. */
        AUTHENTICATED,

        /** The relay refused the AUTH event, or it could not be signed. */
        AUTH_FAILED,
    }
}
