/*
 * Runs in two steps. generateUri makes a random secret and the address. awaitAndLogin subscribes
 * on the address's relays and waits for an encrypted answer whose result equals that secret. It
 * then builds a NostrSignerRemote for the answering key and asks it for the user's key. The
 * UriData from the first step is the only state passed between them. Its transport key pair must
 * hold a private key, because answers are decrypted with it.
 */
package com.bririria.amethyst.commons.domain.nip46

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip46RemoteSigner.BunkerClientMetadata
import com.bririria.quartz.nip46RemoteSigner.BunkerJson
import com.bririria.quartz.nip46RemoteSigner.NostrConnectEvent
import com.bririria.quartz.nip46RemoteSigner.NostrConnectURI
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The client-started NIP-46 login: this app shows a `nostrconnect://` address, the user's signer
 * app answers `connect` with the address's secret on its relays, and the signer's key is taken
 * from that answer.
 */
object NostrConnectLoginUseCase {
    /**
     * The default wait for the signer's answer: two minutes.
     */
    const val ANSWER_TIMEOUT_MS = 120_000L

    /** The address to show, with the relays and secret the answer must come with. */
    class UriData(
        val uri: String,
        val relays: List<NormalizedRelayUrl>,
        val secret: String,
        val transport: KeyPair,
        val metadata: BunkerClientMetadata?,
    )

    fun generateUri(
        transport: KeyPair,
        relays: List<String>,
        metadata: BunkerClientMetadata?,
    ): UriData {
        /**
         * Strings that fail to normalize are dropped and duplicates removed. If none remain, for
         * example when every string is malformed, require throws IllegalArgumentException.
         */
        val normalized = relays.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }.distinct()
        require(normalized.isNotEmpty()) { "A nostrconnect address needs at least one relay" }
        /**
         * An answer is accepted only if it echoes back this 16-character secret.
         */
        val secret = RandomInstance.randomChars(16)
        return UriData(NostrConnectURI.buildNostrConnect(transport.pubKey.toHexKey(), normalized, secret, metadata), normalized, secret, transport, metadata)
    }

    /** Waits for the signer's answer to [uriData], then asks it for the user's key. */
    suspend fun awaitAndLogin(
        uriData: UriData,
        client: INostrClient,
        authPrompts: RemoteSignerAuthPrompts? = null,
        timeoutMs: Long = ANSWER_TIMEOUT_MS,
    ): BunkerLoginResult {
        val transport = NostrSignerInternal(uriData.transport)
        val answered = CompletableDeferred<String>()
        val subId = client.newSubId()
        val listener =
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    if (event.kind != NostrConnectEvent.KIND) return
                    // The NIP-44 key is built from the transport private key and the sender's
                    // public key. The !! throws when the key pair has no private key.
                    val key = Nip44v2.conversationKey(uriData.transport.privKey!!, event.pubKey.hexToByteArray())
                    // Content that fails to decrypt or parse is skipped, so a stray event on the
                    // relay cannot end the wait.
                    val response = runCatching { BunkerJson.parseResponse(Nip44v2.decrypt(event.content, key)) }.getOrNull() ?: return
                    // An answer with any other result is ignored. complete has no effect once the
                    // deferred holds a value, so the first matching signer wins.
                    if (response.result == uriData.secret) answered.complete(event.pubKey)
                }
            }
        // Matches only NIP-46 events tagged to the transport key, created no earlier than 60
        // seconds before the subscription opens.
        val filter = Filter(kinds = listOf(NostrConnectEvent.KIND), tags = mapOf("p" to listOf(transport.pubKey)), since = TimeUtils.now() - 60)
        client.openReqSubscription(subId, uriData.relays.associateWith { listOf(filter) }, listener)
        val remotePubkey =
            try {
                // A timeout becomes an exception. The finally closes the subscription whether an
                // answer came, the wait timed out or the coroutine was cancelled.
                withTimeoutOrNull(timeoutMs) { answered.await() } ?: throw Exception("No signer answered the nostrconnect address")
            } finally {
                client.close(subId)
            }
        // pubKey starts as the answering signer's key; the user's key comes from getPublicKey
        // below. Auth callbacks are wired only when prompts were given.
        val signer =
            NostrSignerRemote(
                pubKey = remotePubkey,
                remotePubkey = remotePubkey,
                relays = uriData.relays,
                secret = null,
                ephemeralSigner = transport,
                client = client,
                clientMetadata = uriData.metadata,
                onAuth = authPrompts?.let { prompts -> { url: String -> prompts.report(url) } },
                onAuthSettled = authPrompts?.let { prompts -> { url: String -> prompts.settled(url) } },
            )
        // The signer's subscription is opened before asking for the key. If getPublicKey throws,
        // the subscription is closed again and the error rethrown, so a failed login leaves no
        // subscription open.
        signer.openSubscription()
        try {
            return BunkerLoginResult(signer, signer.getPublicKey())
        } catch (t: Throwable) {
            signer.closeSubscription()
            throw t
        }
    }
}
