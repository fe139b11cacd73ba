package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.protocol.NappletIncRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.toHexKey

/**
 * In-memory routing state for INC topics and channels. Pure runtime, no persistence:
 * topics and channels live only as long as the connected endpoints hold them.
 *
 * It decides, it never parses: everything it speaks is the [NappletIncRequest] model and the
 * [NappletProtocolJson] INC codec. It returns the reply (if any) and pushes the event
 * deliveries the request triggers to the endpoints' sinks after releasing the single lock.
 *
 * Endpoints are partition-scoped: a topic or channel only ever reaches callers of the same
 * partition. An endpoint holds at most [maxTopicsPerEndpoint] subscriptions and
 * [maxChannelsPerEndpoint] open channels; a channel open may therefore fail.
 *
 * @param newEndpointId mints an endpoint id; retried until it is unused in this bus.
 * @param newChannelId mints a channel id; retried until it is unused in this bus.
 */
class NappletIncBus<K : Any>(
    private val newEndpointId: () -> String = { RandomInstance.bytes(16).toHexKey() },
    private val newChannelId: () -> String = { RandomInstance.bytes(16).toHexKey() },
    private val maxTopicsPerEndpoint: Int = MAX_TOPICS_PER_ENDPOINT,
    private val maxChannelsPerEndpoint: Int = MAX_CHANNELS_PER_ENDPOINT,
) {
    companion object {
        const val PEER_DESTROYED = "peer destroyed"

        /** Per-endpoint cap on subscriptions. */
        const val MAX_TOPICS_PER_ENDPOINT = 256

        /** Per-endpoint cap on open channels — also why a channel open may fail. */
        const val MAX_CHANNELS_PER_ENDPOINT = 64
    }

    private class Endpoint<K>(
        val key: K,
        val partition: String,
        id: String,
        val deliver: (String) -> Unit,
    ) {
        val id: String = id
        val topics = HashSet<String>()
        val channels = LinkedHashSet<String>()
    }

    private class Channel<K>(
        val id: String,
        val opener: Endpoint<K>,
        val target: Endpoint<K>,
    ) {
        /**
         * Any endpoint other than the opener gets the opener back, so callers check membership
         * first.
         */
        fun peerOf(endpoint: Endpoint<K>): Endpoint<K> = if (endpoint === opener) target else opener
    }

    /** A frame to push out-of-lock, fully encoded, addressed to one endpoint's sink. */
    private class Delivery(
        val to: (String) -> Unit,
        val payload: String,
    )

    private val lock = Any()
    private val endpoints = HashMap<K, Endpoint<K>>()
    private val endpointsById = HashMap<String, Endpoint<K>>()
    private val subscribers = HashMap<String, LinkedHashSet<Endpoint<K>>>()
    private val channels = HashMap<String, Channel<K>>()

    // -- inbound -------------------------------------------------------------------------

    /** The id the [key] endpoint is (or would be) known by, registering it on the way in. */
    internal fun endpointId(
        key: K,
        partition: String,
        deliver: (String) -> Unit,
    ): String =
        synchronized(lock) {
            endpointOf(key, partition, deliver).id
        }

    /** Decides one decoded INC request and returns the reply, if any. Delivers any events. */
    fun handle(
        key: K,
        partition: String,
        deliver: (String) -> Unit,
        request: NappletIncRequest,
    ): String? {
        val out = ArrayList<Delivery>()
        val reply =
            synchronized(lock) {
                // getOrPut keeps the first registration: later calls with the same key keep the
                // original partition and sink and ignore the ones passed here.
                decide(endpointOf(key, partition, deliver), request, out)
            }
        // Sinks run only after the lock is released, so a slow sink never stalls other callers,
        // and a sink that calls back into the bus cannot change the maps in the middle of a
        // decision.
        out.forEach { it.to(it.payload) }
        return reply
    }

    // -- cleanup -------------------------------------------------------------------------

    /** Drops [key]'s endpoint: its topics disappear, and every channel it holds closes,
     * its peer getting an unsolicited `inc.channel_closed("peer destroyed")`. */
    fun remove(key: K) = removeAll { it == key }

    /** Drops every endpoint whose key [matches], closing their channels likewise. */
    fun removeAll(matches: (K) -> Boolean) {
        val out = ArrayList<Delivery>()
        synchronized(lock) {
            // filter builds a separate list, so removing from endpoints below does not disturb the
            // iteration.
            endpoints.values.filter { matches(it.key) }.forEach { endpoint ->
                endpoint.channels.toList().forEach { channelId ->
                    val channel = channels.remove(channelId) ?: return@forEach
                    val peer = channel.peerOf(endpoint)
                    peer.channels.remove(channelId)
                    out.add(
                        Delivery(peer.deliver, NappletProtocolJson.encodeIncChannelClosed(channelId, PEER_DESTROYED)),
                    )
                }
                endpoint.topics.forEach { unsubscribe(endpoint, it) }
                endpoints.remove(endpoint.key)
                endpointsById.remove(endpoint.id)
            }
        }
        out.forEach { it.to(it.payload) }
    }

    // -- internals (held under lock) -----------------------------------------------------

    private fun endpointOf(
        key: K,
        partition: String,
        deliver: (String) -> Unit,
    ): Endpoint<K> =
        endpoints.getOrPut(key) {
            // Only returns once newEndpointId yields an id not already in use. With 16 random
            // bytes a retry is practically never needed.
            val id = generateSequence { newEndpointId() }.first { it !in endpointsById }
            Endpoint(key, partition, id, deliver).also { endpointsById[it.id] = it }
        }

    private fun decide(
        from: Endpoint<K>,
        request: NappletIncRequest,
        out: MutableList<Delivery>,
    ): String? =
        when (request) {
            is NappletIncRequest.Subscribe -> {
                // Subscribing again to a topic already held succeeds even at the cap, since both
                // sets ignore duplicates.
                if (request.topic !in from.topics && from.topics.size >= maxTopicsPerEndpoint) {
                    NappletProtocolJson.encodeIncSubscribeResult("too many topics")
                } else {
                    from.topics.add(request.topic)
                    subscribers.getOrPut(request.topic) { LinkedHashSet() }.add(from)
                    NappletProtocolJson.encodeIncSubscribeResult()
                }
            }

            is NappletIncRequest.Unsubscribe -> {
                // Pruning runs only when the endpoint actually held the topic.
                if (from.topics.remove(request.topic)) unsubscribe(from, request.topic)
                null
            }

            is NappletIncRequest.Emit -> {
                // Encoded lazily, once, and shared by every matching subscriber.
                var event: String? = null
                subscribers[request.topic]?.forEach { subscriber ->
                    if (subscriber !== from && subscriber.partition == from.partition) {
                        val envelope = event ?: NappletProtocolJson.encodeIncEvent(request.topic, request.payload, from.id).also { event = it }
                        out.add(Delivery(subscriber.deliver, envelope))
                    }
                }
                null
            }

            is NappletIncRequest.ChannelOpen -> {
                open(from, request.target, out)
            }

            is NappletIncRequest.ChannelEmit -> {
                val channel = channels[request.channelId]
                // Only an endpoint at either end may use the channel. Other ids are dropped
                // without any reply.
                if (channel != null && request.channelId in from.channels) {
                    val peer = channel.peerOf(from)
                    out.add(
                        Delivery(
                            peer.deliver,
                            NappletProtocolJson.encodeIncChannelEvent(channel.id, from.id, request.payload),
                        ),
                    )
                }
                null
            }

            is NappletIncRequest.ChannelBroadcast -> {
                // A peer joined to the sender by two channels gets one frame per channel.
                from.channels.forEach { channelId ->
                    val channel = channels[channelId] ?: return@forEach
                    out.add(
                        Delivery(
                            channel.peerOf(from).deliver,
                            NappletProtocolJson.encodeIncChannelEvent(channelId, from.id, request.payload),
                        ),
                    )
                }
                null
            }

            is NappletIncRequest.ChannelList -> {
                // Pairs come out in the order the channels were opened, because the set keeps
                // insertion order.
                NappletProtocolJson.encodeIncChannelListResult(
                    from.channels.mapNotNull { channelId ->
                        channels[channelId]?.let { channelId to it.peerOf(from).id }
                    },
                )
            }

            is NappletIncRequest.ChannelClose -> {
                val channel = channels[request.channelId]
                if (channel != null && request.channelId in from.channels) {
                    channels.remove(channel.id)
                    channel.opener.channels.remove(channel.id)
                    channel.target.channels.remove(channel.id)
                    val closed = NappletProtocolJson.encodeIncChannelClosed(channel.id)
                    // Both ends get the same frame with no reason, unlike the "peer destroyed"
                    // sent on removal.
                    out.add(Delivery(from.deliver, closed))
                    out.add(Delivery(channel.peerOf(from).deliver, closed))
                }
                null
            }
        }

    /** Opens a channel, replying with an error when the target is unknown, is in another
     * partition, is the opener itself, or either side is at its channel cap. */
    private fun open(
        from: Endpoint<K>,
        target: String,
        out: MutableList<Delivery>,
    ): String {
        // A target in another partition gets the same "target not found" as an unknown id, so one
        // partition cannot detect ids in another.
        val peer = endpointsById[target]?.takeIf { it.partition == from.partition }
        val error =
            when {
                peer == null -> "target not found"
                peer === from -> "cannot open a channel to itself"
                // The cap applies to both sides. A peer already holding 64 channels refuses new
                // ones even when the opener has none.
                from.channels.size >= maxChannelsPerEndpoint || peer.channels.size >= maxChannelsPerEndpoint -> "too many channels"
                else -> null
            }
        // The peer == null check repeats the first branch so Kotlin treats peer as non-null below.
        if (error != null || peer == null) return NappletProtocolJson.encodeIncChannelOpenResult(null, null, error)

        val id = generateSequence { newChannelId() }.first { it !in channels }
        channels[id] = Channel(id, from, peer)
        from.channels.add(id)
        peer.channels.add(id)
        // The opener learns the id from the reply, while the target gets an unsolicited opened
        // event.
        out.add(Delivery(peer.deliver, NappletProtocolJson.encodeIncChannelOpened(id, from.id)))
        return NappletProtocolJson.encodeIncChannelOpenResult(id, peer.id)
    }

    /** Drops the endpoint's subscription to [topic], pruning the topic when it empties. */
    private fun unsubscribe(
        endpoint: Endpoint<K>,
        topic: String,
    ) {
        val subscribed = subscribers[topic] ?: return
        subscribed.remove(endpoint)
        // Empty topics are removed so the map does not accumulate dead topics.
        if (subscribed.isEmpty()) subscribers.remove(topic)
    }
}
