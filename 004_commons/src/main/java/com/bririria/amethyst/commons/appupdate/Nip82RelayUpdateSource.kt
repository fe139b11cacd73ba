/*
 * Looks for an app update on a fixed set of relays in two rounds: first the release sets, then the
 * asset events of the one release the finder picks. Both rounds go through fetch. It merges the
 * answers from every relay and throws when no relay reached its end of stored events, so an
 * unreachable network reads as an error rather than as "no update".
 */
package com.bririria.amethyst.commons.appupdate

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllWithHooks
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip51Lists.releaseArtifactSet.ReleaseArtifactSetEvent

/**
 * Releases from the [relays]: the NIP-82 release sets (kind 30063) they hold, then the assets
 * (kind 3063) of the newest one the [finder] honours. Throws when no relay answered.
 */
class Nip82RelayUpdateSource(
    private val client: INostrClient,
    private val relays: Set<NormalizedRelayUrl>,
    private val finder: Nip82UpdateFinder,
    private val timeoutMs: Long = 15_000,
) : UpdateSource {
    override suspend fun findUpdate(
        currentVersion: String,
        target: UpdateTarget,
    ): AvailableUpdate? {
        val releases = fetch(Filter(kinds = listOf(ReleaseArtifactSetEvent.KIND), limit = 500))
        // When no release is newer for this target, the search stops here and the second round is
        // never sent.
        val release = finder.newestRelease(currentVersion, target, releases) ?: return null
        val assets = fetch(Filter(ids = release.assets().map { it.eventId }))
        return finder.update(release, target, assets)
    }

    private suspend fun fetch(filter: Filter): List<Event> {
        val found = LinkedHashMap<String, Event>()
        // put returns null only for an id not seen before, so each event is kept once and the hook
        // answers true only for a new id.
        val result = client.fetchAllWithHooks(relays.associateWith { listOf(filter) }, timeoutMs) { _, event -> found.put(event.id, event) == null }
        // One relay reporting "eose" is enough. If every relay timed out or failed, this throws
        // with the reasons it got.
        if (result.doneReasons.values.none { it == "eose" }) throw IllegalStateException("No relay answered: ${result.doneReasons}")
        return found.values.toList()
    }
}
