/*
 * Gathers the notes that screens want but whose events are still missing, and keeps a single REQ
 * open for them on the client. Screens add and drop interest through subscribe and unsubscribe,
 * which count references per note-and-account pair. Every change, and every event that arrives,
 * calls invalidateFilters to rebuild the filters for each relay. The rebuilt map is compared with
 * the last one sent, so the client is only told when the request really changes, and the
 * subscription closes once nothing is missing.
 */
package com.bririria.amethyst.commons.relayClient.event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.relayClient.subscriptions.KeyDataSource
import com.bririria.amethyst.commons.relayClient.subscriptions.LifecycleAwareKeyDataSourceSubscription
import com.bririria.amethyst.commons.relayClient.user.UserFinderAccount
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A screen's wish to see [note]'s event, looked up for [account]. */
data class EventFinderQueryState(
    val note: Note,
    val account: UserFinderAccount,
)

/** The filter that finds [note]'s event: by id, or by kind, author and `d` tag for an addressable note. */
fun noteFinderFilter(note: Note): Filter =
    if (note is AddressableNote) {
        /**
         * Addressable notes are found by author and kind, narrowed by the d tag when there is one.
         * Kind k by author pk with d "post" gives authors [pk], kinds [k], tags {d: [post]}; an
         * empty d tag adds no tag filter.
         */
        Filter(authors = listOf(note.address.pubKeyHex), kinds = listOf(note.address.kind), tags = note.address.dTag.takeIf { it.isNotEmpty() }?.let { mapOf("d" to listOf(it)) })
    } else {
        Filter(ids = listOf(note.idHex))
    }

/**
 * Finds the events of the notes screens show but the cache lacks: one subscription on [client]
 * asks each note's account relays (and the relays the note was seen on) for all of them, and is
 * assembled again as notes are asked for, arrive, or are let go.
 */
class EventFinderFilterAssembler(
    private val client: INostrClient,
) : KeyDataSource<EventFinderQueryState> {
    private val subId = client.newSubId()
    /**
     * How many subscribers want each key; a key leaves the map when its count reaches zero.
     */
    private val wanted = HashMap<EventFinderQueryState, Int>()
    /**
     * The filters per relay that were last sent to the client, guarded by this object's monitor.
     */
    private var current: Map<NormalizedRelayUrl, List<Filter>> = emptyMap()

    override fun subscribe(key: EventFinderQueryState) {
        synchronized(wanted) { wanted[key] = (wanted[key] ?: 0) + 1 }
        invalidateFilters()
    }

    override fun unsubscribe(key: EventFinderQueryState) {
        synchronized(wanted) {
            // An unknown key returns from unsubscribe at once and skips the rebuild. After two
            // subscribes and one unsubscribe, the count is 1 and the key stays.
            val count = (wanted[key] ?: return) - 1
            if (count <= 0) wanted.remove(key) else wanted[key] = count
        }
        invalidateFilters()
    }

    /** Rebuilds the subscription for the notes still missing; closes it when none are. */
    fun invalidateFilters() {
        val filters = HashMap<NormalizedRelayUrl, MutableSet<Filter>>()
        synchronized(wanted) {
            // Notes whose event is already set are skipped. Each remaining note is asked of its
            // account's finder relays plus the relays it was seen on, and the set keeps one copy
            // of a filter that two keys want from the same relay.
            wanted.keys.filter { it.note.event == null }.forEach { (note, account) ->
                val filter = noteFinderFilter(note)
                (account.finderRelays() + note.relays).forEach { filters.getOrPut(it) { LinkedHashSet() } += filter }
            }
        }
        val next = filters.mapValues { it.value.toList() }
        synchronized(this) {
            // Equal maps mean the same REQ is already open, so nothing is resent. An empty map
            // closes subId, and a later non-empty map opens it again under the same id.
            if (next == current) return
            current = next
            if (next.isEmpty()) client.close(subId) else client.openReqSubscription(subId, next, listener)
        }
    }

    private val listener =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                // The event goes into the cache of every distinct account that still wants a note.
                // The rebuild that follows drops any note whose event is now set.
                val caches = synchronized(wanted) { wanted.keys.map { it.account.cache }.distinct() }
                caches.forEach { it.justConsume(event, relay, false) }
                invalidateFilters()
            }
        }
}

/** Asks the relays for [note]'s event while this composable is shown, until the cache has it. */
@Composable
fun EventFinderFilterAssemblerSubscription(
    note: Note,
    account: UserFinderAccount,
    finder: EventFinderFilterAssembler,
) {
    // Keeps one key object until the note or the account changes; a new pair unsubscribes the old
    // key and subscribes the new one.
    val state = remember(note, account) { EventFinderQueryState(note, account) }
    LifecycleAwareKeyDataSourceSubscription(state, finder)
}
