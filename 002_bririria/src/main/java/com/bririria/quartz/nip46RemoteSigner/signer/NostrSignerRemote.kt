/*
 * Runs each NostrSigner operation as a round trip to a NIP-46 remote signer. request registers a
 * CompletableDeferred in waiting under a fresh random id, publishes the encrypted request and
 * suspends. The relay listener decrypts each incoming answer and completes the deferred with the
 * same id. openSubscription must run before any request; otherwise answers are never heard and
 * every call ends in TimedOutException. authPages carries an auth_url page from the listener to
 * the cleanup step in request, which reports it to onAuthSettled.
 */
package com.bririria.quartz.nip46RemoteSigner.signer

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.SignerExceptions
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip46RemoteSigner.BunkerClientMetadata
import com.bririria.quartz.nip46RemoteSigner.BunkerJson
import com.bririria.quartz.nip46RemoteSigner.BunkerRequest
import com.bririria.quartz.nip46RemoteSigner.BunkerResponse
import com.bririria.quartz.nip46RemoteSigner.NostrConnectEvent
import com.bririria.quartz.nip46RemoteSigner.NostrConnectURI
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * Signs through a NIP-46 remote signer: each request is a kind-24133 event, NIP-44-encrypted from
 * this app's [ephemeralSigner] key to the signer's [remotePubkey], sent on [relays]; the answer
 * comes back the same way. A signer that first wants the user to approve on a web page answers
 * `auth_url`: [onAuth] gets the page, and [onAuthSettled] once the real answer arrives.
 *
 * [pubKey] is the user's key once known (after `get_public_key`); before that it is the signer's.
 */
class NostrSignerRemote(
    pubKey: HexKey,
    val remotePubkey: HexKey,
    val relays: List<NormalizedRelayUrl>,
    private val secret: String?,
    private val ephemeralSigner: NostrSignerInternal,
    private val client: INostrClient,
    /** How this app names itself to the signer. */
    val clientMetadata: BunkerClientMetadata? = null,
    private val onAuth: ((String) -> Unit?)? = null,
    private val onAuthSettled: ((String) -> Unit)? = null,
    private val timeoutMs: Long = REQUEST_TIMEOUT_MS,
) : NostrSigner(pubKey) {
    /**
     * Computed on first use and then kept. It needs ephemeralSigner to hold a private key, and the
     * same key both encrypts requests and decrypts answers.
     */
    private val conversationKey by lazy { Nip44v2.conversationKey(ephemeralSigner.keyPair.privKey!!, remotePubkey.hexToByteArray()) }
    /**
     * Maps request ids to their pending answers. Because an entry is removed when it completes, a
     * second copy of an answer arriving from another relay finds nothing and is dropped.
     */
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<BunkerResponse>>()
    private val authPages = ConcurrentHashMap<String, String>()
    /**
     * There is one subscription id per instance, so repeated calls to openSubscription use the
     * same id.
     */
    private val subId = client.newSubId()

    override fun isWriteable(): Boolean = true

    /** Starts listening on [relays] for the signer's answers. */
    fun openSubscription() {
        // Matches only kind-24133 events p-tagged to the ephemeral key. since reaches 60 seconds
        // back, so an answer stamped just before the subscription opened still matches.
        val filter = Filter(kinds = listOf(NostrConnectEvent.KIND), tags = mapOf("p" to listOf(ephemeralSigner.pubKey)), since = TimeUtils.now() - 60)
        client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, listener)
    }

    fun closeSubscription() = client.close(subId)

    private val listener =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                // Events from any key other than the signer's are ignored, even when they are
                // tagged to this app.
                if (event.kind != NostrConnectEvent.KIND || event.pubKey != remotePubkey) return
                val response =
                    try {
                        BunkerJson.parseResponse(Nip44v2.decrypt(event.content, conversationKey))
                    } catch (e: IllegalArgumentException) {
                        null
                    } ?: return
                // An auth_url answer carries the page in error. The page is recorded and shown,
                // but the request keeps waiting, so the real answer with the same id completes it
                // later within the same timeout.
                if (response.result == "auth_url" && response.error != null) {
                    authPages[response.id] = response.error
                    onAuth?.invoke(response.error)
                    return
                }
                waiting.remove(response.id)?.complete(response)
            }
        }

    /** Sends [method] with [params] and waits for the signer's result. */
    private suspend fun request(
        method: String,
        vararg params: String,
    ): String {
        // The id is 16 random characters. The deferred is registered before publishing so that an
        // answer arriving at once is not missed.
        val request = BunkerRequest(RandomInstance.randomChars(16), method, arrayOf(*params))
        val answer = CompletableDeferred<BunkerResponse>()
        waiting[request.id] = answer
        try {
            val template = NostrConnectEvent.build(Nip44v2.encrypt(KiteWriter.toJson(request), conversationKey), remotePubkey)
            val event = ephemeralSigner.signSync<NostrConnectEvent>(template.createdAt, template.kind, template.tags, template.content)
            client.publish(event, relays.toSet())
            // A null from withTimeoutOrNull means no answer came within timeoutMs (30_000 ms by
            // default), and that time includes any time spent on an auth page.
            val response = withTimeoutOrNull(timeoutMs) { answer.await() } ?: throw SignerExceptions.TimedOutException()
            // Error text containing "reject" or "denied" in any case, such as "User Rejected",
            // means the user refused; any other error is a failure to perform.
            response.error?.let { error ->
                if (error.contains("reject", ignoreCase = true) || error.contains("denied", ignoreCase = true)) throw SignerExceptions.ManuallyUnauthorizedException(error)
                throw SignerExceptions.CouldNotPerformException(error)
            }
            return response.result ?: throw SignerExceptions.CouldNotPerformException("The signer sent no result for $method")
        } finally {
            waiting.remove(request.id)
            authPages.remove(request.id)?.let { onAuthSettled?.invoke(it) }
        }
    }

    /** Introduces this app to the signer, with the address's single-use secret if it has one. */
    suspend fun connect() {
        // The params are the signer's key, then the secret when the address had one.
        request("connect", *listOfNotNull(remotePubkey, secret).toTypedArray())
    }

    /** The user's public key, as the signer holds it. */
    suspend fun getPublicKey(): HexKey = request("get_public_key")

    /** Asks the signer to forget this app. */
    suspend fun logout() {
        request("logout")
    }

    override suspend fun <T : Event> sign(
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
    ): T {
        val signed = request("sign_event", KiteWriter.toJson(EventTemplate<Event>(createdAt, kind, tags, content)))
        val event = Event.fromJsonOrNull(signed) ?: throw SignerExceptions.CouldNotPerformException("The signer sent back no event")
        // The answer is compared on pubKey, kind and content. pubKey is the signer's key until the
        // user's key is supplied, so a signer whose user key differs fails here.
        if (event.pubKey != pubKey || event.kind != kind || event.content != content) throw SignerExceptions.CouldNotPerformException("The signer signed a different event")
        @Suppress("UNCHECKED_CAST")
        return event as T
    }

    /**
     * For both NIP-44 calls, the peer's key goes before the text.
     */
    override suspend fun nip44Encrypt(
        plaintext: String,
        toPublicKey: HexKey,
    ): String = request("nip44_encrypt", toPublicKey, plaintext)

    override suspend fun nip44Decrypt(
        ciphertext: String,
        fromPublicKey: HexKey,
    ): String = request("nip44_decrypt", fromPublicKey, ciphertext)

    companion object {
        const val REQUEST_TIMEOUT_MS = 30_000L

        /** A signer for the `bunker://` address [bunkerUri]; [userPubKey] when already known. */
        fun fromBunkerUri(
            bunkerUri: String,
            ephemeralSigner: NostrSignerInternal,
            client: INostrClient,
            clientMetadata: BunkerClientMetadata? = null,
            onAuth: ((String) -> Unit?)? = null,
            onAuthSettled: ((String) -> Unit)? = null,
            userPubKey: HexKey? = null,
        ): NostrSignerRemote {
            val uri = NostrConnectURI.parseBunker(bunkerUri)
            // The default timeout is used, and no subscription is opened here, so call
            // openSubscription before connect.
            return NostrSignerRemote(userPubKey ?: uri.remotePubkey, uri.remotePubkey, uri.relays, uri.secret, ephemeralSigner, client, clientMetadata, onAuth, onAuthSettled)
        }
    }
}
