/*
 * Logs in through a remote signer reached from a NIP-05 identifier: inside addAccount, the use
 * case connects using the transport key pair, then the signer's subscription is closed and
 * settings are built from the returned pubkey and bunker URI.
 */
package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.domain.nip46.Nip05SignerLoginUseCase
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip05DnsIdentifiers.Nip05RemoteSigner

internal suspend fun AccountSessionManager.nip05SignerLogin(
    signer: Nip05RemoteSigner,
    transport: KeyPair,
    transientAccount: Boolean,
) {
    addAccount {
        val login =
            Nip05SignerLoginUseCase.execute(
                signer,
                transport,
                clientBuilder(),
                remoteSignerMetadata,
                remoteSignerAuthPrompts,
            )
        login.result.signer.closeSubscription()
        // These settings are the lambda's last expression, so they are what addAccount receives.
        remoteSignerSettings(
            login.result.pubKeyHex,
            login.bunkerUri,
            transport,
            transientAccount,
        )
    }
}
