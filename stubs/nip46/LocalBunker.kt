// Stands in for a NIP-46 remote signer app (a "bunker"): it holds its own user key, listens on a relay
// for kind-24133 requests addressed to it, and answers connect, get_public_key, sign_event, logout,
// nip44_encrypt and nip44_decrypt for real (NIP-44 encrypted), signing and encrypting with that key.
// Used by the tests; see the README, "Stand-ins".
package com.bririria.stubs.nip46

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.JsonMapper
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip46RemoteSigner.BunkerJson
import com.bririria.quartz.nip46RemoteSigner.BunkerRequest
import com.bririria.quartz.nip46RemoteSigner.BunkerResponse
import com.bririria.quartz.nip46RemoteSigner.NostrConnectEvent
import com.bririria.quartz.nip46RemoteSigner.NostrConnectURI
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A remote signer on [relay] through [client], signing as [user]. [secret] is the single-use
 * secret of its bunker address: a `connect` must bring it. [requests] lists the methods asked.
 */
class LocalBunker(
    private val client: INostrClient,
    private val relay: NormalizedRelayUrl,
    val user: NostrSignerInternal = NostrSignerInternal(KeyPair()),
    private val secret: String? = "s3cret",
) {
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val subId = client.newSubId()

    fun bunkerUri(): String = NostrConnectURI.buildBunker(user.pubKey, listOf(relay), secret)

    fun start(): LocalBunker {
        // Requests are heard on [relay] alone.
        val filter = Filter(kinds = listOf(NostrConnectEvent.KIND), tags = mapOf("p" to listOf(user.pubKey)), since = TimeUtils.now() - 60)
        client.openReqSubscription(subId, mapOf(relay to listOf(filter)), listener)
        return this
    }

    fun stop() = client.close(subId)

    /** Answers a client's `nostrconnect://` address as a signer app does once the user accepts it. */
    fun acceptNostrConnect(uri: String) {
        val address = NostrConnectURI.parseNostrConnect(uri)
        val key = Nip44v2.conversationKey(user.keyPair.privKey!!, address.remotePubkey.hexToByteArray())
        val answer = BunkerResponse(com.bririria.crypto.random.RandomInstance.randomChars(16), address.secret, null)
        val template = NostrConnectEvent.build(Nip44v2.encrypt(KiteWriter.toJson(answer), key), address.remotePubkey)
        // The reply goes to the relays the address names, but the subscription from start stays on
        // [relay], so requests sent only to other relays go unheard; a NIP-46 signer listens on
        // the relays the client's address names.
        client.publish(user.signSync<NostrConnectEvent>(template.createdAt, template.kind, template.tags, template.content), address.relays.toSet())
    }

    private val listener =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                if (event.kind != NostrConnectEvent.KIND) return
                val key = Nip44v2.conversationKey(user.keyPair.privKey!!, event.pubKey.hexToByteArray())
                val request = runCatching { BunkerJson.parseRequest(Nip44v2.decrypt(event.content, key)) }.getOrNull() ?: return
                requests += request.method
                val response = answer(request)
                val template = NostrConnectEvent.build(Nip44v2.encrypt(KiteWriter.toJson(response), key), event.pubKey)
                client.publish(user.signSync<NostrConnectEvent>(template.createdAt, template.kind, template.tags, template.content), setOf(relay))
            }
        }

    private fun answer(request: BunkerRequest): BunkerResponse =
        when (request.method) {
            "connect" ->
                if (secret == null || request.params.getOrNull(1) == secret) {
                    BunkerResponse(request.id, "ack", null)
                } else {
                    BunkerResponse(request.id, null, "connection rejected: wrong secret")
                }
            "get_public_key" -> BunkerResponse(request.id, user.pubKey, null)
            "logout" -> BunkerResponse(request.id, "ack", null)
            "sign_event" ->
                try {
                    val obj = JsonMapper.jsonInstance.parseToJsonElement(request.params[0]).jsonObject
                    val signed =
                        user.signSync<Event>(
                            obj.getValue("created_at").jsonPrimitive.long,
                            obj.getValue("kind").jsonPrimitive.long.toInt(),
                            JsonMapper.toTagArray(obj["tags"] ?: kotlinx.serialization.json.JsonArray(emptyList())),
                            obj.getValue("content").jsonPrimitive.content,
                        )
                    BunkerResponse(request.id, signed.toJson(), null)
                } catch (e: Exception) {
                    BunkerResponse(request.id, null, "could not sign: ${e.message}")
                }
            "nip44_encrypt", "nip44_decrypt" ->
                try {
                    val key = Nip44v2.conversationKey(user.keyPair.privKey!!, request.params[0].hexToByteArray())
                    val result = if (request.method == "nip44_encrypt") Nip44v2.encrypt(request.params[1], key) else Nip44v2.decrypt(request.params[1], key)
                    BunkerResponse(request.id, result, null)
                } catch (e: IllegalArgumentException) {
                    BunkerResponse(request.id, null, "could not ${request.method.removePrefix("nip44_")}: ${e.message}")
                }
            else -> BunkerResponse(request.id, null, "unsupported method ${request.method}")
        }
}
