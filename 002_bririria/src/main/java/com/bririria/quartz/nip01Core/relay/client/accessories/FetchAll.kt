/*
 * Runs one subscription until every target relay is accounted for. Listener callbacks, which may
 * come from relay threads, only push signals into an unbounded channel. The loop drains that
 * channel in the caller's coroutine and keeps one idle timestamp per relay. A relay leaves the
 * wait set when it sends EOSE, is closed, drops, or passes its idle deadline. The subscription is
 * closed on every exit path.
 */
package com.bririria.quartz.nip01Core.relay.client.accessories

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.commands.toClient.MachineReadablePrefix
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * How a [fetchAllWithHooks] round ended, per relay. [doneReasons] holds `"eose"` for a relay that
 * sent all it had, `"closed: <message>"` for one that ended the subscription, `"auth-refused: <message>"`
 * for one that wanted an authentication it did not get, and `"offline: <error>"` for one whose
 * socket failed ([dead]). [stalled] relays went quiet for the idle timeout before finishing.
 */
class FetchAllResult(
    val doneReasons: Map<NormalizedRelayUrl, String>,
    val stalled: Set<NormalizedRelayUrl>,
    val dead: Set<NormalizedRelayUrl>,
)

/**
 * What the listener hands to the loop. Done.dead marks a socket failure, as opposed to a relay
 * that ended the round normally.
 */
private sealed interface FetchSignal {
    class Received(
        val relay: NormalizedRelayUrl,
        val event: Event,
    ) : FetchSignal

    class Done(
        val relay: NormalizedRelayUrl,
        val reason: String,
        val dead: Boolean = false,
    ) : FetchSignal
}

/**
 * Asks each relay of [filters] for its stored events and returns once every relay has finished,
 * dropped or stayed idle for [timeout] milliseconds. [onEvent] runs for each event received, one
 * at a time in the caller's coroutine; returning true counts the event as progress, which starts
 * that relay's idle timeout over.
 */
suspend fun INostrClient.fetchAllWithHooks(
    filters: Map<NormalizedRelayUrl, List<Filter>>,
    timeout: Long,
    onEvent: (NormalizedRelayUrl, Event) -> Boolean,
): FetchAllResult {
    // Relays with empty filter lists are left out and appear in no result set.
    val targets = filters.filterValues { it.isNotEmpty() }
    if (targets.isEmpty()) return FetchAllResult(emptyMap(), emptySet(), emptySet())

    // Unlimited, so trySend from the callbacks never fails for lack of room and never blocks the
    // relay's thread.
    val signals = Channel<FetchSignal>(Channel.UNLIMITED)
    val listener =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                // isLive is ignored. An event after EOSE arrives once its relay has already left
                // the wait set, so the loop drops it.
                signals.trySend(FetchSignal.Received(relay, event))
            }

            override fun onEose(relay: NormalizedRelayUrl) {
                signals.trySend(FetchSignal.Done(relay, "eose"))
            }

            override fun onClosed(
                relay: NormalizedRelayUrl,
                message: String,
            ) {
                // A CLOSED whose machine-readable prefix is auth-required gets its own reason
                // text, so callers can tell it apart from other refusals.
                val refusedAuth = MachineReadablePrefix.parse(message) == MachineReadablePrefix.AUTH_REQUIRED
                signals.trySend(FetchSignal.Done(relay, if (refusedAuth) "auth-refused: $message" else "closed: $message"))
            }

            override fun onCannotConnect(
                relay: NormalizedRelayUrl,
                message: String,
            ) {
                signals.trySend(FetchSignal.Done(relay, "offline: $message", dead = true))
            }
        }

    val doneReasons = HashMap<NormalizedRelayUrl, String>()
    val dead = HashSet<NormalizedRelayUrl>()
    val stalled = HashSet<NormalizedRelayUrl>()
    val idleSince = HashMap<NormalizedRelayUrl, Long>()
    val start = TimeUtils.nowMillis()
    // Every relay's idle clock starts at the same moment, before the REQ is sent.
    targets.keys.forEach { idleSince[it] = start }

    val subId = newSubId()
    // openReqSubscription stores the listener before sending, so even the earliest answers reach
    // the channel.
    openReqSubscription(subId, targets, listener)
    try {
        while (idleSince.isNotEmpty()) {
            val now = TimeUtils.nowMillis()
            // The earliest deadline among waiting relays decides how long to block. For example,
            // with timeout 10000, relays idle since 0 and 4000, and now 6000, the wait is 4000 ms.
            val nextDeadline = idleSince.values.min() + timeout
            val signal =
                if (nextDeadline > now) withTimeoutOrNull(nextDeadline - now) { signals.receive() } else null
            when (signal) {
                is FetchSignal.Received ->
                    if (signal.relay in idleSince && onEvent(signal.relay, signal.event)) {
                        idleSince[signal.relay] = TimeUtils.nowMillis()
                    }

                is FetchSignal.Done ->
                    if (idleSince.remove(signal.relay) != null) {
                        doneReasons[signal.relay] = signal.reason
                        if (signal.dead) dead += signal.relay
                    }

                null -> {
                    val at = TimeUtils.nowMillis()
                    // Sweeps every relay past its deadline, not only the earliest one, so several
                    // can be marked stalled at once.
                    idleSince.entries.removeAll { (relay, since) ->
                        (at - since >= timeout).also { if (it) stalled += relay }
                    }
                }
            }
        }
    } finally {
        // Also runs on cancellation or when onEvent throws, so the relay is always told to close
        // the subscription.
        close(subId)
    }
    return FetchAllResult(doneReasons, stalled, dead)
}
