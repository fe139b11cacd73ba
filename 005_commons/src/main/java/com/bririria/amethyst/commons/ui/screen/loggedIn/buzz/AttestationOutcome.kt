package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import com.bririria.quartz.buzz.oaOwnerAttestation.OwnerAttestation

/**
 * Typed outcome of signing an owner attestation: either the signed
 * attestation or a message explaining why none could be produced.
 */
private sealed interface AttestationOutcome {
    /** Success — `attestation` carries the signed attestation. */
    data class Success(
        val attestation: OwnerAttestation,
    ) : AttestationOutcome

    /** Failure — `message` describes why signing failed. */
    data class Failure(
        val message: String,
    ) : AttestationOutcome
}
