/*
 * Asks a set of relays for coordinator announcements and collects one offer per signing key.
 * discover opens one subscription across all the relays. Its listener fills a shared map keyed by
 * pubkey and removes each relay from a shared set once that relay sends EOSE or cannot connect.
 * When the last relay leaves the set, a deferred completes. discover waits on that deferred for at
 * most timeoutMs, closes the subscription and returns whatever arrived.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap

/** A coordinator that announced itself on a relay. */
data class DiscoveredCoordinator(
    val pubKey: String,
    val relays: List<NormalizedRelayUrl>,
    val name: String?,
) {
    /**
     * The announced name becomes the config's third argument, the label that the coordinator store
     * saves.
     */
    fun toConfig(): CoordinatorConfig = CoordinatorConfig(pubKey, relays, name)
}

/**
 * Finds coordinators by their announcements on relays: a replaceable event of [ANNOUNCEMENT_KIND]
 * (chosen here) signed by the coordinator, one `relay` tag per relay it listens on, content its
 * server info as JSON.
 */
class CordnCoordinatorDiscovery(
    private val client: INostrClient,
    private val timeoutMs: Long = 5_000,
) {
    /**
     * relaysAsked counts the relays that were asked, not the ones that answered, so a caller can
     * tell "nothing found" apart from "nobody asked".
     */
    data class Result(
        val offers: List<DiscoveredCoordinator>,
        val relaysAsked: Int,
    )

    suspend fun discover(relays: Set<NormalizedRelayUrl>): Result {
        /**
         * With no relays, nothing would ever empty the waiting set, and the call would sit out the
         * whole timeout; it returns at once instead.
         */
        if (relays.isEmpty()) return Result(emptyList(), 0)
        /**
         * Keyed by the announcing pubkey, so a coordinator seen on several relays, or announced
         * twice, keeps only the event that arrived last.
         */
        val found = ConcurrentHashMap<String, DiscoveredCoordinator>()
        val waiting = ConcurrentHashMap.newKeySet<NormalizedRelayUrl>().also { it.addAll(relays) }
        val done = CompletableDeferred<Unit>()
        val subId = client.newSubId()
        client.openReqSubscription(
            subId,
            relays.associateWith { listOf(Filter(kinds = listOf(ANNOUNCEMENT_KIND), limit = 100)) },
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    val listed = event.tags.filter { it.size > 1 && it[0] == "relay" }.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it[1]) }
                    // The name is optional: content that is not a JSON object, or has no name,
                    // gives null instead of discarding the announcement.
                    val name = runCatching { Json.parseToJsonElement(event.content).jsonObject["name"]?.jsonPrimitive?.content }.getOrNull()
                    // An announcement with no usable relay tag falls back to the relay it was read
                    // from.
                    found[event.pubKey] = DiscoveredCoordinator(event.pubKey, listed.ifEmpty { listOf(relay) }, name)
                }

                override fun onEose(relay: NormalizedRelayUrl) = finished(relay)

                override fun onCannotConnect(
                    relay: NormalizedRelayUrl,
                    message: String,
                ) = finished(relay)

                // Shared by EOSE and connection failure, so an unreachable relay does not hold up
                // the wait. Removing a relay twice changes nothing, and completing an already
                // completed deferred is ignored.
                private fun finished(relay: NormalizedRelayUrl) {
                    waiting.remove(relay)
                    if (waiting.isEmpty()) done.complete(Unit)
                }
            },
        )
        /**
         * A timeout is not an error: relays that never finished simply add nothing, and the result
         * holds what arrived before it.
         */
        withTimeoutOrNull(timeoutMs) { done.await() }
        /**
         * Reached after the wait, whether it ended because every relay finished or because the
         * timeout passed.
         */
        client.close(subId)
        /**
         * Ordered by name, or by pubkey when there is no name, so repeated calls list offers in
         * the same order.
         */
        return Result(found.values.sortedBy { it.name ?: it.pubKey }, relays.size)
    }

    companion object {
        /**
         * Kind 11450 lies in the replaceable range (10000 to 19999), so a relay keeps only the
         * latest announcement of each coordinator.
         */
        const val ANNOUNCEMENT_KIND = 11450
    }
}
