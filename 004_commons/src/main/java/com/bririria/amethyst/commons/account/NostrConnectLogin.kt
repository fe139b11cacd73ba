package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.domain.nip46.NostrConnectLoginUseCase
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip46RemoteSigner.NostrConnectURI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Generates a nostrconnect URI, hands it to the host through [onUri] and waits on the
 * generated relays for the remote signer to answer. Once it does, the signer is stored
 * as the default account with a bunker URI built from the same relays.
 */
internal suspend fun AccountSessionManager.loginWithNostrConnect(
    relays: List<String>,
    onUri: (String) -> Unit,
    transientAccount: Boolean,
) {
    withContext(Dispatchers.IO) {
        // A fresh key pair for each attempt; it signs the connect traffic and is stored with the
        // account, so later requests use the same key.
        val transport = KeyPair()
        val uriData = NostrConnectLoginUseCase.generateUri(transport, relays, remoteSignerMetadata)

        // Relays come from uriData, not the raw argument, so listening, the URI and the stored
        // bunker URI all share one list.
        withSignerRelays(uriData.relays) {
            // Show the URI before awaiting so the host can render a QR code or open the signer app.
            onUri(uriData.uri)

            val result = NostrConnectLoginUseCase.awaitAndLogin(uriData, clientBuilder(), remoteSignerAuthPrompts)
            // Only the pubkey and relays are kept from this signer, so its subscription is closed.
            result.signer.closeSubscription()

            val bunkerUri = NostrConnectURI.buildBunker(result.signer.remotePubkey, uriData.relays, null)
            startUI(localPreferences.setDefaultAccount(remoteSignerSettings(result.pubKeyHex, bunkerUri, transport, transientAccount)))
        }
    }
}
