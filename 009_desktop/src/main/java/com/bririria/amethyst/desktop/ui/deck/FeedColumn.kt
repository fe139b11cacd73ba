/*
 * Turns a relay subscription into a live, bounded list of events and draws it as a scrolling
 * column. RelayEventList receives events on relay threads and folds each one into an immutable
 * list held in a StateFlow. EventColumn creates one list per filter and relay set, opens its
 * subscription on entering composition and closes it on dispose. It collects the flow, so every
 * change recomposes the column. FeedColumn only derives the filter from the feed's source.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The events of one relay subscription, newest first, at most [limit], each id (and each address) once. Relays call
 * [IRequestListener.onEvent] from their own threads.
 */
class RelayEventList(
    private val limit: Int,
) : IRequestListener {
    /**
     * The list is replaced as a whole on each event and never mutated in place, so collectors
     * always see a complete snapshot.
     */
    private val _events = MutableStateFlow<List<Event>>(emptyList())
    val events: StateFlow<List<Event>> = _events.asStateFlow()

    override fun onEvent(
        relay: NormalizedRelayUrl,
        event: Event,
        isLive: Boolean,
    ) {
        // An addressable or replaceable event (an edited room, article, profile, relay list, ...) takes the place of its older versions.
        val address = LocalCache.addressOf(event)
        // update retries the lambda when another relay thread changed the list in between. Each
        // attempt therefore works on the latest list, and the lambda must stay free of side
        // effects.
        _events.update { list ->
            val versions = if (address == null) emptyList() else list.filter { LocalCache.addressOf(it) == address }
            // The list stays unchanged when the id is already held, or when a version of the same
            // address is at least as new. With an address held at createdAt 100, a new version at
            // 100 or 90 is dropped, while one at 120 replaces it. Otherwise the list is sorted and
            // then trimmed, so an event older than everything in a full list is added and dropped
            // straight away.
            if (list.any { it.id == event.id } || versions.any { it.createdAt >= event.createdAt }) {
                list
            } else {
                (list - versions.toSet() + event).sortedByDescending { it.createdAt }.take(limit)
            }
        }
    }

    /** Subscribes to [filter] on [relays] until the returned function is called. */
    fun subscribe(
        client: INostrClient,
        relays: Set<NormalizedRelayUrl>,
        filter: Filter,
    ): () -> Unit {
        // Each call gets a fresh subscription id, and the returned closure closes exactly that id.
        val subId = client.newSubId()
        // Every relay gets the same single filter, and its events arrive in this list's onEvent.
        client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, this)
        return { client.close(subId) }
    }
}

/** A deck column: the notes of [feed] from [relays], live, newest first, each drawn by [row]. */
@Composable
fun FeedColumn(
    feed: FeedDefinition,
    client: INostrClient,
    relays: Set<NormalizedRelayUrl>,
    limit: Int = 200,
    row: @Composable (Event) -> Unit = { EventRow(it) },
) = EventColumn(remember(feed.source, limit) { feed.source.toFilter(limit) }, client, relays, limit, row)

/** The events of [filter] from [relays], live, newest first, at most [limit], each drawn by [row]. */
@Composable
fun EventColumn(
    filter: Filter,
    client: INostrClient,
    relays: Set<NormalizedRelayUrl>,
    limit: Int = 200,
    row: @Composable (Event) -> Unit = { EventRow(it) },
) {
    // A new list, and with it a new subscription, is made when the filter or the relay set
    // changes. The old list is dropped together with its events.
    val list = remember(filter, relays) { RelayEventList(limit) }
    // Keyed on the list, so switching to a new list first runs onDispose to close the old
    // subscription, then opens the new one.
    DisposableEffect(list) {
        val stop = list.subscribe(client, relays, filter)
        onDispose { stop() }
    }
    val events by list.events.collectAsState()
    // The list starts empty, so this shows until the first event arrives. The subtitle tells an
    // empty relay set apart from relays that have not sent anything yet.
    if (events.isEmpty()) {
        EmptyState(title = "No notes yet", subtitle = if (relays.isEmpty()) "No relay is set" else null)
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by event id, which RelayEventList keeps unique, so existing rows keep
            // their state when newer events are inserted above them.
            items(events, key = { it.id }) { event ->
                row(event)
                HorizontalDivider()
            }
        }
    }
}

/**
 * The zone is the system default, read once when this property is initialized.
 */
private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/** One event as plain text: its author's npub (shortened), its time and its content. */
@Composable
fun EventRow(event: Event) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The npub is cut to its first 12 and last 6 characters around an ellipsis. The time
        // follows in local time to the minute, converted from createdAt in epoch seconds.
        val npub = NPub.create(event.pubKey)
        Text(
            npub.take(12) + "…" + npub.takeLast(6) + " · " + timeFormat.format(Instant.ofEpochSecond(event.createdAt)),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(event.content, style = MaterialTheme.typography.bodyMedium)
    }
}
