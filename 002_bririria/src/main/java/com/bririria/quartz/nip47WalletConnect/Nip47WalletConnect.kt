/*
 * Handles Nostr Wallet Connect end to end: parse checks an address and yields a Nip47URINorm,
 * build and toUri write one back, and send runs one request over it. send signs with a key derived
 * from the address's secret, encrypts with conversationKey, listens for an answer that references
 * the request event, and only then publishes. The answer's plaintext goes to Response.parse. Each
 * call to send opens and closes its own subscription, so calls share no state.
 */
package com.bririria.quartz.nip47WalletConnect

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import com.bririria.quartz.nip47WalletConnect.rpc.Response
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Nostr Wallet Connect (NIP-47): a wallet service's address, and one request and its answer over
 * the address's relays (kind 23194 to the wallet, kind 23195 back, both NIP-44 encrypted between
 * the address's secret key and the wallet service's key).
 */
object Nip47WalletConnect {
    const val REQUEST_KIND = 23194
    const val RESPONSE_KIND = 23195
    const val ENCRYPTION = "nip44_v2"
    /**
     * Case is ignored when this prefix is parsed, but addresses are always written in this
     * lower-case form.
     */
    private const val SCHEME = "nostr+walletconnect://"

    /**
     * A parsed `nostr+walletconnect://<wallet pubkey>?relay=…&secret=…&lud16=…` address: the wallet
     * service's key, its relays, the client's secret key and the wallet's lightning address.
     */
    data class Nip47URINorm(
        val pubKeyHex: HexKey,
        val relays: List<NormalizedRelayUrl>,
        val secret: HexKey,
        val lud16: String? = null,
    ) {
        /** The client's key pair, made from [secret]: it signs the requests and reads the answers. */
        val clientKeyPair: KeyPair get() = KeyPair(privKey = secret.hexToByteArray())

        fun toUri(): String = build(pubKeyHex, relays, secret, lud16)
    }

    /** Reads a wallet connect address; throws [IllegalArgumentException] when it is not a whole one. */
    fun parse(uri: String): Nip47URINorm {
        val text = uri.trim()
        require(text.startsWith(SCHEME, ignoreCase = true)) { "Not a nostr+walletconnect:// address" }
        val rest = text.substring(SCHEME.length)
        // A slash before the '?' is dropped and the key is lowercased, so an address written as
        // key/?relay=… still yields a valid key.
        val pubKey = rest.substringBefore('?').removeSuffix("/").lowercase()
        require(isValid(pubKey)) { "The address names no wallet service key" }
        val params =
            rest.substringAfter('?', "").split('&').filter { '=' in it }.map {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
        val relays = params.filter { it.first == "relay" }.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it.second) }.distinct()
        // At least one relay must survive normalization; duplicates are removed first.
        require(relays.isNotEmpty()) { "The address names no relay" }
        val secret = params.firstOrNull { it.first == "secret" }?.second?.lowercase()
        // The first secret is lowercased before the check and must be a valid hex key. A blank
        // lud16 reads as null.
        require(secret != null && isValid(secret)) { "The address has no secret key" }
        return Nip47URINorm(pubKey, relays, secret, params.firstOrNull { it.first == "lud16" }?.second?.ifBlank { null })
    }

    fun build(
        walletPubKey: HexKey,
        relays: List<NormalizedRelayUrl>,
        secret: HexKey,
        lud16: String? = null,
    ): String {
        // A hex secret needs no URL encoding, so it goes in as it is. With no relays, the address
        // still carries ?secret=….
        val params = relays.map { "relay=" + URLEncoder.encode(it.url, Charsets.UTF_8) } + "secret=$secret" + listOfNotNull(lud16?.let { "lud16=" + URLEncoder.encode(it, Charsets.UTF_8) })
        return SCHEME + walletPubKey + params.joinToString("&", prefix = "?")
    }

    /** The NIP-44 key shared by [privKey]'s owner and [pubKey]'s. */
    fun conversationKey(
        privKey: ByteArray,
        pubKey: HexKey,
    ): ByteArray = Nip44v2.conversationKey(privKey, pubKey.hexToByteArray())

    /**
     * Sends [request] to the wallet of [connection] through [client] and waits for its answer;
     * null when none came within [timeoutMs]. An answer that can't be read is an [Response]
     * of the request's method with no result.
     */
    suspend fun send(
        client: INostrClient,
        connection: Nip47URINorm,
        request: Request,
        timeoutMs: Long = 30_000L,
    ): Response? {
        // clientKeyPair is a getter, so each read builds a new KeyPair from the secret.
        val signer = NostrSignerInternal(connection.clientKeyPair)
        val key = conversationKey(connection.clientKeyPair.privKey!!, connection.pubKeyHex)
        val template =
            eventTemplate<Event>(REQUEST_KIND, Nip44v2.encrypt(request.toJson(), key)) {
                add(PTag.assemble(connection.pubKeyHex, null))
                // The encryption tag tells the wallet that the content is nip44_v2.
                add(arrayOf("encryption", ENCRYPTION))
            }
        val event = signer.signSync<Event>(template.createdAt, template.kind, template.tags, template.content)
        val answer = CompletableDeferred<Response>()
        val subId = client.newSubId()
        // Filtering on an e tag with this request's id keeps answers to other requests out. since
        // reaches 60 seconds back, which lets through an answer stamped just before subscribing.
        val filter =
            Filter(
                kinds = listOf(RESPONSE_KIND),
                authors = listOf(connection.pubKeyHex),
                tags = mapOf("e" to listOf(event.id)),
                since = TimeUtils.now() - 60,
            )
        val listener =
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    if (event.kind != RESPONSE_KIND || event.pubKey != connection.pubKeyHex) return
                    // Content that fails to decrypt is ignored and the wait goes on. Decrypted
                    // text that Response.parse rejects becomes Unreadable under the request's own
                    // method.
                    val json = runCatching { Nip44v2.decrypt(event.content, key) }.getOrNull() ?: return
                    // Only the first answer counts; later copies from other relays complete
                    // nothing.
                    answer.complete(Response.parse(json) ?: Response.Unreadable(request.method))
                }
            }
        // The subscription opens before publishing so that an immediate answer is not missed.
        client.openReqSubscription(subId, connection.relays.associateWith { listOf(filter) }, listener)
        try {
            client.publish(event, connection.relays.toSet())
            return withTimeoutOrNull(timeoutMs) { answer.await() }
        } finally {
            // Runs on answer, timeout and cancellation alike.
            client.close(subId)
        }
    }
}
