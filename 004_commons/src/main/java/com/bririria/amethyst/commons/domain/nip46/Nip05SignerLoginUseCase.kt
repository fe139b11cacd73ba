/*
 * Gets the bunker address from the NIP-05 signer and passes it to BunkerLoginUseCase, with the
 * transport key pair wrapped as a local signer that speaks to the remote one. The address is
 * returned beside the result exactly as the login used it.
 */
package com.bririria.amethyst.commons.domain.nip46

import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip05DnsIdentifiers.Nip05RemoteSigner
import com.bririria.quartz.nip46RemoteSigner.BunkerClientMetadata

/**
 * The NIP-05 signer login: connects, as a bunker login does, to the remote signer a NIP-05
 * address named, and reads the user's key from it.
 */
object Nip05SignerLoginUseCase {
    /** The answered signer and the address (with no secret) to keep for it. */
    class Nip05SignerLogin(
        val result: BunkerLoginResult,
        val bunkerUri: String,
    )

    suspend fun execute(
        signer: Nip05RemoteSigner,
        transport: KeyPair,
        client: INostrClient,
        clientMetadata: BunkerClientMetadata? = null,
        authPrompts: RemoteSignerAuthPrompts? = null,
    ): Nip05SignerLogin {
        /**
         * bunkerUri is read once and used both for the login and for the returned record, so the
         * two always match.
         */
        val bunkerUri = signer.bunkerUri()
        val result = BunkerLoginUseCase.execute(bunkerUri, NostrSignerInternal(transport), client, clientMetadata, authPrompts)
        return Nip05SignerLogin(result, bunkerUri)
    }
}
