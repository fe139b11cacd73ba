/*
 * Two suspending callbacks through which the signer asks the user: one when an app connects, which
 * returns an AppConnectResult, and one for each signer operation, which returns a SignerOpGrant.
 * Being fun interfaces, both can be given as lambdas.
 */
package com.bririria.amethyst.commons.connectedApps.signers

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.NappletIdentity
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest

/** Asks the user whether an app may connect with the capabilities it declared. */
fun interface NostrConnectPrompt {
    suspend fun request(
        app: NappletIdentity,
        declared: Set<NappletCapability>,
    ): AppConnectResult
}

/** Asks the user whether an app may have the signer do [op] for [request]. */
fun interface NostrSignerConsentPrompt {
    suspend fun request(
        app: NappletIdentity,
        op: NostrSignerOp,
        request: NappletRequest,
    ): SignerOpGrant
}
