/*
 * Talks to coordinators over Nostr relays. connect checks the config and returns a Link, which
 * opens one subscription when it is created, for response events from the coordinator tagged to
 * the account. Each call signs a request, registers a deferred under the request event's id in the
 * waiting map, publishes the event and waits. The listener matches a response's e tag to that id
 * and completes the deferred. close ends the subscription.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.crypto.random.RandomInstance
import com.bririria.cordn.client.CordnCoordinator
import com.bririria.cordn.client.CordnCoordinatorLink
import com.bririria.cordn.client.CordnCoordinatorLinkFactory
import com.bririria.cordn.client.CordnGroupException
import com.bririria.quartz.cordn.spec00Coordinator.CoordinatorServerInfo
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

/**
 * Reaches coordinators through Nostr relays: each request is an event signed by the account to the
 * coordinator's key on the coordinator's relays, and the answer an event back that names it.
 */
class NostrCordnCoordinatorLinks(
    private val client: INostrClient,
    private val signer: NostrSigner,
    private val timeoutMs: Long = 15_000,
) : CordnCoordinatorLinkFactory {
    override suspend fun connect(
        accountPubKey: String,
        config: CoordinatorConfig,
    ): CordnCoordinatorLink {
        // With no relay the coordinator cannot be reached, so connect fails at once; the message
        // shows only the first 8 characters of its key.
        if (config.relays.isEmpty()) throw CordnGroupException("the coordinator ${config.pubKey.take(8)}… names no relay")
        val relays = config.relays.toSet()
        // The client is asked to connect to the coordinator's relays before the Link opens its
        // subscription on them.
        client.connect(relays)
        return Link(config, relays)
    }

    private inner class Link(
        private val config: CoordinatorConfig,
        private val relays: Set<NormalizedRelayUrl>,
    ) : CordnCoordinatorLink {
        /**
         * Pending calls keyed by request event id. Each entry is removed by whichever finishes
         * first: the listener when an answer arrives, or the finally in call.
         */
        private val waiting = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
        private val subId = client.newSubId()

        init {
            // since is set 60 seconds before the link opened, so stored responses older than that
            // are not delivered.
            val filter = Filter(kinds = listOf(CordnCoordinator.RESPONSE_KIND), authors = listOf(config.pubKey), tags = mapOf("p" to listOf(signer.pubKey)), since = TimeUtils.now() - 60)
            client.openReqSubscription(
                subId,
                relays.associateWith { listOf(filter) },
                object : IRequestListener {
                    override fun onEvent(
                        relay: NormalizedRelayUrl,
                        event: Event,
                        isLive: Boolean,
                    ) {
                        // The e tag names the request being answered. Events without one, or whose
                        // content is not a JSON object, are dropped.
                        val request = event.tags.firstOrNull { it.size > 1 && it[0] == "e" }?.get(1) ?: return
                        val answer = runCatching { json.parseToJsonElement(event.content).jsonObject }.getOrNull() ?: return
                        // remove makes a second answer to the same request change nothing, and an
                        // answer to an unknown or finished request is ignored.
                        waiting.remove(request)?.complete(answer)
                    }
                },
            )
        }

        override val coordinator =
            object : CordnCoordinator() {
                override suspend fun call(
                    method: String,
                    params: JsonObject,
                ): JsonElement {
                    // The nonce keeps two equal requests in one second from being one event.
                    val content = buildJsonObject {
                        put("method", method)
                        put("params", params)
                        put("nonce", RandomInstance.randomChars(16))
                    }.toString()
                    // The p tag addresses the coordinator, and the signed event's id is the value
                    // that the answer's e tag will carry.
                    val event = signer.sign<Event>(TimeUtils.now(), CordnCoordinator.REQUEST_KIND, arrayOf(arrayOf("p", config.pubKey)), content)
                    val answer = CompletableDeferred<JsonObject>()
                    // Registered before publishing, so an answer that arrives at once still finds
                    // its deferred.
                    waiting[event.id] = answer
                    client.publish(event, relays)
                    val result =
                        try {
                            // Waits at most timeoutMs, 15 seconds by default; a timeout becomes a
                            // CordnGroupException that names the method.
                            withTimeout(timeoutMs) { answer.await() }
                        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                            throw CordnGroupException("the coordinator did not answer $method")
                        } finally {
                            // Runs on every path, so an answer that arrives after a timeout finds
                            // nothing to complete.
                            waiting.remove(event.id)
                        }
                    // An answer with an error throws its text; when that text is TOO_LARGE,
                    // oversizedTransfers is also incremented first.
                    result["error"]?.let {
                        val message = it.jsonPrimitive.content
                        if (message == CordnCoordinator.TOO_LARGE) oversizedTransfers++
                        throw CordnGroupException(message)
                    }
                    // An answer that has neither error nor result gives an empty object.
                    return result["result"] ?: JsonObject(emptyMap())
                }
            }

        /**
         * Calls the INFO method and decodes the result, ignoring unknown keys; a result that does
         * not fit CoordinatorServerInfo throws.
         */
        override suspend fun serverInfo(): CoordinatorServerInfo? = json.decodeFromJsonElement(CoordinatorServerInfo.serializer(), coordinator.call(CordnCoordinator.INFO))

        /**
         * Only the response subscription is closed; the relays are not disconnected and pending
         * deferreds are not completed.
         */
        override suspend fun close() = client.close(subId)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}
