package com.bririria.amethyst.commons.connectedApps.consent

import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp

/**
 * The texts the consent descriptions show the person, supplied by the app.
 *
 * [opLabel] describes a signer operation, and [allowAlwaysFor] builds the "Allow always for ..."
 * text from a string.
 */
class Nip46ConsentStrings(
    val opLabel: suspend (NostrSignerOp) -> String,
    val allowAlwaysFor: suspend (String) -> String,
    /** Message shown when decryption fails. */
    val decryptFailed: String,
)
