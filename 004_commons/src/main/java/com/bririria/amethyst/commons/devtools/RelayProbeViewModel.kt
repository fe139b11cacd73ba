package com.bririria.amethyst.commons.devtools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.defaults.Constants
import com.bririria.amethyst.commons.defaults.defaultIndexerRelayList
import com.bririria.amethyst.commons.defaults.defaultSearchRelayList
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.FetchAllResult
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllWithHooks
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Drives the developer "Relay Probe": a per-relay accounting of which relays currently hold the
 * events matching a filter.
 *
 * For every relay in the set it opens its own subscription, bounded by a per-relay deadline, and
 * records whether that relay answered, stayed empty, timed out, refused its auth challenge, or is
 * offline - keeping the newest copy of the event it did return. Relays are walked a limited number
 * at a time.
 *
 * Optionally, more relays are discovered from the kind 30166 reports published by NIP-66 monitors
 * and probed together with the seed relays.
 */
class RelayProbeViewModel(
    private val filter: Filter,
    private val seedRelays: Set<NormalizedRelayUrl>,
    private val clientBuilder: () -> INostrClient,
    private val canDial: (NormalizedRelayUrl) -> Boolean = { true },
) : ViewModel() {
    private val _state = MutableStateFlow(RelayProbeState())
    val state: StateFlow<RelayProbeState> = _state

    private var job: Job? = null

    /**
     * Starts the probe over [seedRelays], plus the NIP-66 monitor discovery when [includeDiscovered]
     * is set. Builds a dedicated client (used for both discovery and the per-relay queries) that is
     * closed as soon as the probe finishes.
     */
    fun start(includeDiscovered: Boolean) {
        // A restart cancels the previous run, whose finally block closes that run's own client.
        job?.cancel()
        job =
            viewModelScope.launch(Dispatchers.IO) {
                // Built per run so closing it cannot affect another run's client.
                val sharedClient = clientBuilder()
                try {
                    run(sharedClient, includeDiscovered)
                } finally {
                    sharedClient.close()
                }
            }
    }

    /** Stops the probe. Keeps whatever results have been reported so far. */
    fun cancel() {
        job?.cancel()
        // Set here because a cancelled run never reaches its own DONE update.
        _state.update { it.copy(phase = RelayProbePhase.DONE) }
    }

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }

    private suspend fun run(
        sharedClient: INostrClient,
        includeDiscovered: Boolean,
    ) {
        // Clears results from any previous run while discovery is still under way.
        _state.value = RelayProbeState(phase = RelayProbePhase.DISCOVERING)

        // The seed relays are probed for every run; discovered relays are only added when asked for.
        val targets =
            if (includeDiscovered) {
                // Set union, so a discovered relay that is also a seed is probed once.
                seedRelays + discoverRelays(sharedClient)
            } else {
                seedRelays
            }

        // Seed every target as WAITING up front so the screen lays out a stable list while relays
        // are still being worked through.
        _state.value =
            RelayProbeState(
                phase = RelayProbePhase.PROBING,
                results = targets.associateWith { RelayProbeResult(it, RelayProbeStatus.WAITING) }.toPersistentMap(),
            )

        // Walk the targets a limited number at a time; each finished relay reports immediately.
        val gate = Semaphore(PARALLEL_RELAYS)
        // Returns only after every launched probe finishes; probe turns ordinary failures into
        // OFFLINE, so one bad relay does not cancel its siblings.
        coroutineScope {
            targets.forEach { relay ->
                launch {
                    // At most PARALLEL_RELAYS probes hold a permit; with 100 targets, 24 query at
                    // once and the rest stay WAITING.
                    gate.withPermit { probe(sharedClient, relay) }
                }
            }
        }

        _state.update { it.copy(phase = RelayProbePhase.DONE) }
    }

    /**
     * Probes one relay and reports its result.
     *
     * A `CancellationException` is rethrown, not converted to OFFLINE, so a cancelled probe does not
     * stamp a still-in-flight relay as offline.
     */
    private suspend fun probe(
        sharedClient: INostrClient,
        relay: NormalizedRelayUrl,
    ) {
        // A relay the local policy would not dial is never handed to the client.
        if (!canDial(relay)) {
            report(RelayProbeResult(relay, RelayProbeStatus.WAITING_FOR_TOR))
            return
        }

        // Sent only once a permit is held, so WAITING means still queued behind the gate.
        report(RelayProbeResult(relay, RelayProbeStatus.QUERYING))

        var newest: Event? = null
        val outcome: FetchAllResult? =
            try {
                // On hitting the deadline this yields null, but any events already seen are still
                // in newest, so a slow relay that returned something is reported FOUND rather than
                // TIMEOUT.
                withTimeoutOrNull(RELAY_DEADLINE_MS) {
                    sharedClient.fetchAllWithHooks(
                        filters = mapOf(relay to listOf(filter)),
                        timeout = IDLE_MS,
                    ) { _, ev ->
                        if (newest == null || ev.createdAt > newest!!.createdAt) newest = ev
                        true
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(RelayProbeResult(relay, RelayProbeStatus.OFFLINE, detail = e.message))
                return
            }

        val reason = outcome?.doneReasons?.get(relay)
        val status =
            when {
                // Order matters: a returned event wins over any done reason, so a relay that sent
                // the event and then closed still counts as FOUND.
                newest != null -> RelayProbeStatus.FOUND
                // Null both when the deadline fired (no outcome) and when the outcome carries no
                // reason for this relay.
                reason == null -> RelayProbeStatus.TIMEOUT
                reason == "eose" -> RelayProbeStatus.EMPTY
                reason.startsWith("auth-refused") -> RelayProbeStatus.AUTH_REQUIRED
                reason.startsWith("closed") -> RelayProbeStatus.REFUSED
                else -> RelayProbeStatus.OFFLINE
            }

        // The human-readable part of the reason: everything after the first colon, if not blank.
        val detail = reason?.substringAfter(':', "")?.ifBlank { null }

        // Detail is the text after the first colon, untrimmed: "closed: rate-limited" gives "
        // rate-limited", while "eose" has no colon and gives null.
        report(RelayProbeResult(relay, status, newestCreatedAt = newest?.createdAt, detail = detail), newest)
    }

    private fun report(
        result: RelayProbeResult,
        newCandidate: Event? = null,
    ) {
        // The state is read and replaced inside one update so concurrent finishers never overwrite
        // each other's entry and the running "newest" is never moved backwards.
        _state.update { current ->
            val best =
                if (newCandidate != null && (current.newest == null || newCandidate.createdAt > current.newest.createdAt)) {
                    newCandidate
                } else {
                    current.newest
                }
            // Entries not seeded by the current run are dropped, so a late report for a relay
            // outside the current target set cannot add a row or move the running newest.
            if (result.relay !in current.results) {
                current
            } else {
                current.copy(results = current.results.put(result.relay, result), newest = best)
            }
        }
    }

    companion object {
        /** Idle timeout, in ms, handed to each relay query. */
        const val IDLE_MS = 6_000L

        /** Hard per-relay deadline, in ms. */
        const val RELAY_DEADLINE_MS = 20_000L

        /** Hard ceiling, in ms, for the whole NIP-66 discovery crawl. */
        const val DISCOVERY_DEADLINE_MS = 30_000L

        /** How many relays are probed at once. */
        const val PARALLEL_RELAYS = 24

        /** The NIP-66 monitor relays asked for kind 30166 discovery reports: those of the relay setting. */
        val MONITOR_RELAYS get() = Constants.eventFinderRelays

        /**
         * Gathers relays from the NIP-66 monitors: the `d` tag of each kind 30166 report published in
         * the last day names a relay, which is normalized and collected.
         */
        suspend fun discoverRelays(sharedClient: INostrClient): Set<NormalizedRelayUrl> {
            val discovered = LinkedHashSet<NormalizedRelayUrl>()
            // Only reports from the last day, capped at 2000 per monitor relay.
            val reports = Filter(kinds = listOf(30166), since = TimeUtils.oneDayAgo(), limit = 2000)

            // On the deadline the relays gathered so far are still returned, since discovered is
            // filled as reports arrive.
            withTimeoutOrNull(DISCOVERY_DEADLINE_MS) {
                sharedClient.fetchAllWithHooks(filters = MONITOR_RELAYS.associateWith { listOf(reports) }, timeout = IDLE_MS) { _, ev ->
                    val relay = ev.tags.firstOrNull { it.size > 1 && it[0] == "d" }?.get(1)
                    // Values that do not normalize are skipped; repeats across monitors collapse
                    // into one entry, kept in first-seen order.
                    relay?.let { RelayUrlNormalizer.normalizeOrNull(it) }?.let { discovered.add(it) }
                    true
                }
            }
            return discovered
        }

        /** The account relays plus the default indexer, search and event-finder relays. */
        fun defaultSeeds(accountRelays: Set<NormalizedRelayUrl>) = accountRelays + defaultIndexerRelayList + defaultSearchRelayList + Constants.eventFinderRelays

        /** Convenience builder for the common case of probing one event by id. */
        fun forEvent(
            id: String,
            seeds: Set<NormalizedRelayUrl>,
            clientBuilder: () -> INostrClient,
            canDial: (NormalizedRelayUrl) -> Boolean,
        ) = RelayProbeViewModel(filter = Filter(ids = listOf(id)), seedRelays = seeds, clientBuilder = clientBuilder, canDial = canDial)
    }
}
