package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.protocol.NappletIncRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.toHexKey

/**
 * The inter-pane IPC bus for `napplet.inc`.
 *
 * Lets one running napplet reach another instance, keyed by a per-instance endpoint
 * id. It offers two peer-to-peer idioms over the same surface:
 *
 *  - **Pub/sub** — opaque topics; [NappletIncRequest.Subscribe] then
 *    [NappletIncRequest.Emit] fans one publication out to every other subscriber of
 *    that topic (everyone but the emitter) as an event envelope.
 *  - **Channels** — a direct, addressable 1:1 link by endpoint id.
 *    [NappletIncRequest.ChannelOpen] names a target endpoint id and returns a fresh
 *    channel id the target is notified of; each side then
 *    [NappletIncRequest.ChannelEmit]s opaque payloads to the other.
 *
 * The bus holds no coroutines or scheduler. It mutates state under a lock, computes
 * the deliveries for one event, and invokes each peer's delivery sink after leaving
 * the lock. Lifecycle notifications (channel closed on peer teardown) go out the
 * same way.
 *
 * @param K the identity of a peer that [remove] keys on. Compared by equality.
 *
 * Every endpoint also carries an opaque `partition` (see [endpointId]); emits and
 * channel opens only reach peers in the **same** partition.
 */
class NappletIncBus<K>(
  private val newEndpointId: () -> String = { RandomInstance.bytes(16).toHexKey() },
  private val newChannelId: () -> String = { RandomInstance.bytes(16).toHexKey() },
  private val maxTopicsPerEndpoint: Int = MAX_TOPICS_PER_ENDPOINT,
  private val maxChannelsPerEndpoint: Int = MAX_CHANNELS_PER_ENDPOINT,
) {
  private class Endpoint<K>(
    val key: K,
    val partition: String,
    val id: String,
    val deliver: (String) -> Unit,
  ) {
    val topics = HashSet<String>()
    /**
     * Insertion order makes channel-list and broadcast follow the order the channels were opened.
     */
    val channels = LinkedHashSet<String>()
  }

  private class Channel<K>(
    val id: String,
    val opener: Endpoint<K>,
    val target: Endpoint<K>,
  ) {
    /**
     * Compared by identity. open never pairs an endpoint with itself, so opener and target are
     * always distinct.
     */
    fun peerOf(endpoint: Endpoint<K>): Endpoint<K> = if (endpoint === opener) target else opener
  }

  private class Delivery(
    val to: (String) -> Unit,
    val payload: String,
  )

  private val lock = Any()

  // keyed by the caller's K (stable per peer); insertion-ordered emit fan-out.
  private val endpoints = HashMap<K, Endpoint<K>>()
  private val endpointsById = HashMap<String, Endpoint<K>>()
  // Per-topic sets keep subscribe order, which sets the order of emit fan-out; empty sets are
  // removed by unsubscribe.
  private val subscribers = HashMap<String, LinkedHashSet<Endpoint<K>>>()
  private val channels = HashMap<String, Channel<K>>()

  /**
   * The endpoint id for [key], registering the endpoint if it does not exist yet so a
   * peer can open/emit to it immediately. [deliver] is the endpoint's delivery sink.
   *
   * [partition] is the peer's partition; every emit and channel-open of this endpoint
   * is scoped to it.
   */
  internal fun endpointId(
    key: K,
    partition: String,
    deliver: (String) -> Unit,
  ): String = synchronized(lock) { endpointOf(key, partition, deliver).id }

  /**
   * Applies one `napplet.inc` request from [key] (registering an endpoint with
   * [partition] and [deliver] if absent).
   * Returns the response envelope for [NappletIncRequest.Subscribe],
   * [NappletIncRequest.ChannelOpen] and [NappletIncRequest.ChannelList],
   * and `null` for the fire-and-forget frames (emit / channel-emit / broadcast /
   * unsubscribe / close). Deliveries to other peers happen inline (their sinks are invoked).
   */
  fun handle(
    key: K,
    partition: String,
    deliver: (String) -> Unit,
    request: NappletIncRequest,
  ): String? {
    val out = ArrayList<Delivery>()
    val reply =
      synchronized(lock) {
        decide(endpointOf(key, partition, deliver), request, out)
      }
    // Sinks run only after the lock is released, so no peer's code runs while the bus is locked
    // and every sink sees the state already fully updated.
    out.forEach { it.to(it.payload) }
    return reply
  }

  /** Drops [key]'s endpoint, unsubscribing it and closing its channels. */
  fun remove(key: K) = removeAll { it == key }

  /**
   * Drops every endpoint whose key matches [matches], in a single sweep under the
   * bus lock.
   *
   * Each drop closes its channels and notifies the surviving peers; an all-`false`
   * predicate removes nothing and sends nothing.
   */
  fun removeAll(matches: (K) -> Boolean) {
    val out = ArrayList<Delivery>()
    synchronized(lock) {
      // filter copies the matches into a new list first, so removing from endpoints inside the
      // loop does not disturb the iteration.
      endpoints.values.filter { matches(it.key) }.forEach { endpoint ->
        // Close this endpoint's channels and tell each surviving peer it has closed.
        endpoint.channels.toList().forEach { channelId ->
          val channel = channels.remove(channelId) ?: return@forEach
          // The dropped endpoint's channels are closed only on the surviving side here; the
          // dropped endpoint itself gets no closed notice.
          val peer = channel.peerOf(endpoint)
          peer.channels.remove(channelId)
          out +=
            Delivery(
              peer.deliver,
              NappletProtocolJson.encodeIncChannelClosed(channelId, PEER_DESTROYED),
            )
        }
        endpoint.topics.forEach { topic -> unsubscribe(endpoint, topic) }
        endpoints.remove(endpoint.key)
        endpointsById.remove(endpoint.id)
      }
    }
    out.forEach { it.to(it.payload) }
  }

  // partition and deliver take effect only when the key is first registered; later calls for the
  // same key keep the original values.
  private fun endpointOf(
    key: K,
    partition: String,
    deliver: (String) -> Unit,
  ): Endpoint<K> =
    endpoints.getOrPut(key) {
      // Mint an id unique across all live endpoints.
      var id = newEndpointId()
      // Draw again until the id is unused, so endpointsById never maps one id to two endpoints.
      while (endpointsById.containsKey(id)) id = newEndpointId()
      Endpoint(key, partition, id, deliver).also { endpointsById[id] = it }
    }

  private fun decide(
    from: Endpoint<K>,
    request: NappletIncRequest,
    out: MutableList<Delivery>,
  ): String? =
    when (request) {
      is NappletIncRequest.Subscribe -> {
        // Re-subscribing to a topic already held is allowed at the cap and changes nothing, since
        // both collections are sets.
        if (request.topic !in from.topics && from.topics.size >= maxTopicsPerEndpoint) {
          NappletProtocolJson.encodeIncSubscribeResult("too many topics")
        } else {
          from.topics.add(request.topic)
          subscribers.getOrPut(request.topic) { LinkedHashSet() }.add(from)
          NappletProtocolJson.encodeIncSubscribeResult()
        }
      }
      is NappletIncRequest.Unsubscribe -> {
        // subscribers is touched only if the topic was actually held, so unknown topics are a
        // no-op.
        if (from.topics.remove(request.topic)) unsubscribe(from, request.topic)
        null
      }
      is NappletIncRequest.Emit -> {
        val set = subscribers[request.topic]
        if (set != null) {
          // The event envelope is encoded at most once and shared by every recipient; nothing is
          // encoded if no subscriber qualifies.
          var envelope: String? = null
          set.forEach { subscriber ->
            // A publication reaches only other subscribers in the emitter's own partition.
            if (subscriber === from || subscriber.partition != from.partition) return@forEach
            val e =
              envelope ?: NappletProtocolJson
                .encodeIncEvent(request.topic, request.payload, from.id)
                .also { envelope = it }
            out += Delivery(subscriber.deliver, e)
          }
        }
        null
      }
      is NappletIncRequest.ChannelOpen -> open(from, request.target, out)
      is NappletIncRequest.ChannelEmit -> {
        val channel = channels[request.channelId]
        // Knowing a channel id is not enough; the sender must be one of the channel's two ends.
        if (channel != null && request.channelId in from.channels) {
          val peer = channel.peerOf(from)
          out +=
            Delivery(
              peer.deliver,
              NappletProtocolJson.encodeIncChannelEvent(channel.id, from.id, request.payload),
            )
        }
        null
      }
      is NappletIncRequest.ChannelBroadcast -> {
        // Each open channel gets its own event carrying that channel's id, so a peer reached by
        // two channels receives two copies.
        from.channels.forEach { channelId ->
          val channel = channels[channelId] ?: return@forEach
          out +=
            Delivery(
              channel.peerOf(from).deliver,
              NappletProtocolJson.encodeIncChannelEvent(channelId, from.id, request.payload),
            )
        }
        null
      }
      is NappletIncRequest.ChannelList ->
        NappletProtocolJson.encodeIncChannelListResult(
          from.channels.mapNotNull { channelId ->
            channels[channelId]?.let { channelId to it.peerOf(from).id }
          },
        )
      is NappletIncRequest.ChannelClose -> {
        val channel = channels[request.channelId]
        // Either end may close; both ends, the closer included, get the same closed notice with no
        // reason.
        if (channel != null && request.channelId in from.channels) {
          channels.remove(channel.id)
          channel.opener.channels.remove(channel.id)
          channel.target.channels.remove(channel.id)
          val closed = NappletProtocolJson.encodeIncChannelClosed(channel.id)
          out += Delivery(from.deliver, closed)
          out += Delivery(channel.peerOf(from).deliver, closed)
        }
        null
      }
    }

  private fun open(
    from: Endpoint<K>,
    target: String,
    out: MutableList<Delivery>,
  ): String {
    // A channel is addressed by endpoint id only within the same partition:
    // an unknown target and a cross-partition attempt both get "target not found".
    val peer = endpointsById[target]?.takeIf { it.partition == from.partition }
    val error =
      when {
        peer == null -> "target not found"
        peer === from -> "cannot open a channel to itself"
        // The cap is checked on both ends: with the default 64, opening fails if either side
        // already has 64 channels.
        from.channels.size >= maxChannelsPerEndpoint || peer.channels.size >= maxChannelsPerEndpoint -> "too many channels"
        else -> null
      }
    if (error != null || peer == null) return NappletProtocolJson.encodeIncChannelOpenResult(null, null, error)
    // Draw again until unused, so one channel id never names two channels.
    var channelId = newChannelId()
    while (channels.containsKey(channelId)) channelId = newChannelId()
    channels[channelId] = Channel(channelId, from, peer)
    from.channels.add(channelId)
    peer.channels.add(channelId)
    out += Delivery(peer.deliver, NappletProtocolJson.encodeIncChannelOpened(channelId, from.id))
    return NappletProtocolJson.encodeIncChannelOpenResult(channelId, peer.id)
  }

  private fun unsubscribe(
    endpoint: Endpoint<K>,
    topic: String,
  ) {
    val set = subscribers[topic] ?: return
    set.remove(endpoint)
    if (set.isEmpty()) subscribers.remove(topic)
  }

  companion object {
    /** Reason carried on a channel-closed notification when a peer is torn down. */
    const val PEER_DESTROYED = "peer destroyed"

    /** Default per-endpoint cap on topic subscriptions. */
    const val MAX_TOPICS_PER_ENDPOINT = 256

    /** Default per-endpoint cap on open channels. */
    const val MAX_CHANNELS_PER_ENDPOINT = 64
  }
}
