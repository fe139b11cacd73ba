/*
 * Publishes events and waits for NIP-01 OK answers. A client-wide listener filters incoming
 * messages by relay and event id and hands the verdict to the waiting coroutine; it is removed in
 * finally. publishAndConfirm sends to several relays at once and needs a single acceptance.
 * publishStream sends a flow of events to one relay strictly one after another, so at most one
 * event is ever waiting for its OK.
 */
package com.bririria.quartz.nip01Core.relay.client.accessories

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRelayClientListener
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toClient.OkMessage
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull

/** A relay's answer to one published event: whether it [accepted] it, and its [message]. */
class PublishResult(
    val accepted: Boolean,
    val message: String,
)

/**
 * Publishes [event] to [relays] and waits until one of them accepts it (true), or every relay has
 * refused it or dropped, or [timeout] milliseconds have passed (false).
 */
suspend fun INostrClient.publishAndConfirm(
    event: Event,
    relays: Set<NormalizedRelayUrl>,
    timeout: Long = PUBLISH_TIMEOUT_MS,
): Boolean {
    /**
     * Returns before touching the listener set or sending anything.
     */
    if (relays.isEmpty()) return false
    val answers = Channel<Pair<NormalizedRelayUrl, Boolean>>(Channel.UNLIMITED)
    val listener =
        object : IRelayClientListener {
            override fun onIncomingMessage(
                relay: NormalizedRelayUrl,
                msg: Message,
            ) {
                // Only OKs for this event from the target relays count. The same relay may show up
                // in the channel more than once.
                if (relay in relays && msg is OkMessage && msg.eventId == event.id) answers.trySend(relay to msg.success)
            }

            override fun onDisconnected(
                relay: NormalizedRelayUrl,
                error: String?,
            ) {
                // A drop from a target relay counts as a refusal from it.
                if (relay in relays) answers.trySend(relay to false)
            }
        }
    /**
     * Registered before publish, so an OK that comes back quickly is not missed.
     */
    addConnectionListener(listener)
    try {
        publish(event, relays)
        return withTimeoutOrNull(timeout) {
            val refused = HashSet<NormalizedRelayUrl>()
            // Refusals are counted by distinct relay. For example, with 3 relays, "A refused, A
            // dropped, B refused" still leaves the loop waiting on C.
            while (refused.size < relays.size) {
                val (relay, accepted) = answers.receive()
                // The first acceptance returns at once, without waiting for the remaining relays.
                if (accepted) return@withTimeoutOrNull true
                refused += relay
            }
            false
        } ?: false
    } finally {
        removeConnectionListener(listener)
    }
}

/**
 * Publishes each event of [events] to [relay] in turn, waiting for the relay's OK for up to
 * [socketTimeoutPerRelay] milliseconds before [onResult] reports it; a drop or a wait that runs out
 * reports the event as not accepted.
 */
suspend fun INostrClient.publishStream(
    relay: NormalizedRelayUrl,
    events: Flow<Event>,
    socketTimeoutPerRelay: Long = PUBLISH_TIMEOUT_MS,
    onResult: (Event, PublishResult) -> Unit,
) {
    val target = relay
    // The id being waited on, paired with its deferred. It is written by the collecting coroutine
    // and read by listener callbacks on relay threads.
    val waiting = AtomicReference<Pair<String, CompletableDeferred<PublishResult>>?>(null)
    val listener =
        object : IRelayClientListener {
            override fun onIncomingMessage(
                relay: NormalizedRelayUrl,
                msg: Message,
            ) {
                val current = waiting.get()
                // OKs for other ids are ignored, including a late one for an event that already
                // timed out.
                if (relay == target && msg is OkMessage && current != null && msg.eventId == current.first) {
                    // complete does nothing on a deferred that is already completed, so only the
                    // first answer or drop counts.
                    current.second.complete(PublishResult(msg.success, msg.message))
                }
            }

            override fun onDisconnected(
                relay: NormalizedRelayUrl,
                error: String?,
            ) {
                // Fails whichever event is pending. With nothing pending, the drop leaves no
                // trace.
                if (relay == target) waiting.get()?.second?.complete(PublishResult(false, "offline: ${error ?: "disconnected"}"))
            }
        }
    addConnectionListener(listener)
    try {
        events.collect { event ->
            val answer = CompletableDeferred<PublishResult>()
            // Set before publish, so the answer to this event finds its deferred.
            waiting.set(event.id to answer)
            publish(event, setOf(relay))
            // A missing answer is reported as not accepted, with a message naming the relay.
            val result = withTimeoutOrNull(socketTimeoutPerRelay) { answer.await() } ?: PublishResult(false, "timeout: no answer from ${relay.url}")
            // Cleared before onResult, so an answer or drop arriving meanwhile completes no stale
            // deferred.
            waiting.set(null)
            onResult(event, result)
        }
    } finally {
        removeConnectionListener(listener)
    }
}

/** How long a publication waits for the relays' OK. */
const val PUBLISH_TIMEOUT_MS = 10_000L
