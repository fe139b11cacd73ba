package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Outbox-batch publish with a two-tier wait.
 *
 * Some outbox relays are slow or intermittent: the fast relays accept quickly while the publish to another relay
 * can stall indefinitely. Waiting for EVERY relay's answer would let that one laggard hold up the caller.
 *
 * So we wait, but only as long as it is sensible:
 *   - the first wait ends as soon as ANY relay accepts, or once every relay has answered;
 *   - we then give the stragglers a short [graceMs] grace, so success rounds stay complete in the common case;
 *   - if nothing settles within [capMs], we report what we have. Any [send] still running at that point is
 *     cancelled.
 *
 * If relays reject and none accepts, the first wait only ends when all of them have answered or [capMs] runs out.
 */
class NappletOutboxPublish(
    private val graceMs: Long = GRACE_MS,
    private val capMs: Long = CAP_MS,
) {
    /**
     * @param send publishes to one relay and reports its accept/reject via the callback; that call may arrive
     *   immediately, later, or never.
     * @return per-relay acceptance for every target; a relay that had not answered by the time the wait closed
     *   is treated as a reject (it is not known to have persisted the event).
     */
    suspend fun publish(
        targets: Set<NormalizedRelayUrl>,
        send: suspend (NormalizedRelayUrl, (Boolean) -> Unit) -> Unit,
    ): Map<NormalizedRelayUrl, Boolean> {
        // update is atomic, so concurrent callbacks never drop each other's entries.
        val answers = MutableStateFlow<Map<NormalizedRelayUrl, Boolean>>(emptyMap())
        coroutineScope {
            val sends =
                targets.map { relay ->
                    launch { send(relay) { accepted -> answers.update { it + (relay to accepted) } } }
                }
            withTimeoutOrNull(capMs) {
                // Map keys are relays, so a repeated callback overwrites rather than inflating the
                // count. Empty targets satisfy this at once.
                val first = answers.first { it.size == targets.size || it.containsValue(true) }
                if (first.size < targets.size) {
                    // The grace runs inside the cap, so the total never exceeds capMs: a first
                    // accept at 5000 ms leaves only 1000 ms of grace.
                    withTimeoutOrNull(graceMs) { answers.first { it.size == targets.size } }
                }
            }
            // Cancelling is required because coroutineScope waits for its children, so one stalled
            // send would otherwise hold the return past capMs.
            sends.forEach { it.cancel() }
        }
        // Relays with no answer count as false.
        return targets.associateWith { answers.value[it] == true }
    }

    companion object {
        /** Grace after the first accept, so slightly slower relays still land in the success round. */
        const val GRACE_MS = 1500L

        /** Hard cap on the whole round. */
        const val CAP_MS = 6_000L
    }
}
