package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.domain.nip46.BunkerLoginUseCase
import com.bririria.amethyst.commons.domain.nip46.stripBunkerSecret
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal

/**
 * Logs in through a bunker URI. The stored settings keep the URI without its
 * single-use `secret`, so the secret is never persisted.
 */
internal suspend fun AccountSessionManager.remoteSignerLogin(
    bunkerUri: String,
    transport: KeyPair,
    transientAccount: Boolean,
) {
    addAccount {
        // Wraps the same transport key pair that is stored below, so the bunker sees one client
        // key before and after login.
        val result =
            BunkerLoginUseCase.execute(
                bunkerUri,
                NostrSignerInternal(transport),
                clientBuilder(),
                remoteSignerMetadata,
                remoteSignerAuthPrompts,
            )
        // Only the pubkey is kept from this signer, so its subscription is closed.
        result.signer.closeSubscription()
        remoteSignerSettings(result.pubKeyHex, bunkerUri.stripBunkerSecret(), transport, transientAccount)
    }
}
