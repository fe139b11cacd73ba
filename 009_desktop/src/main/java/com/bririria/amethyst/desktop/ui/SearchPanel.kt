/*
 * Runs relay text searches and keeps the result list live while the query stays the same. On
 * submit, the field's text is parsed into a SearchQuery; load writes the serialized form back into
 * the field and makes it the running query. The running query drives the whole panel: when it is
 * null, the saved searches are listed. Otherwise a fresh RelayEventList is subscribed to the
 * relays and its events are sorted for display. The subscription lasts as long as the query and
 * the relay set stay the same.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.search_results_count
import com.bririria.amethyst.commons.ui.pluralStringRes
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.search.QuerySerializer
import com.bririria.amethyst.commons.search.SavedSearchStore
import com.bririria.amethyst.commons.search.SearchQuery
import com.bririria.amethyst.commons.search.SearchResultSorter
import com.bririria.amethyst.commons.search.SearchSortOrder
import com.bririria.amethyst.commons.ui.search.SearchFieldState
import com.bririria.amethyst.commons.ui.search.TokenizedSearchField
import com.bririria.amethyst.desktop.ui.deck.EventRow
import com.bririria.amethyst.desktop.ui.deck.RelayEventList
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.launch

/**
 * Searches [relays]: the query text (see [QuerySerializer]) becomes a filter with a NIP-50
 * `search` field; results arrive live, sorted by the chosen order. With no search running, the saved searches are listed:
 * a click runs one again, the cross deletes it. "Save" keeps the current query.
 */
@Composable
fun SearchPanel(
    client: INostrClient,
    relays: Set<NormalizedRelayUrl>,
    savedSearches: SavedSearchStore,
    modifier: Modifier = Modifier,
    limit: Int = 200,
) {
    val scope = rememberCoroutineScope()
    val field = remember { SearchFieldState() }
    // Null means no search is shown; Save and Clear are enabled only while it is set.
    var running by remember { mutableStateOf<SearchQuery?>(null) }
    var order by remember { mutableStateOf(SearchSortOrder.NEWEST) }
    val saved by savedSearches.saved.collectAsState()
    // Shared by Search, Enter and saved-search clicks: the field shows the query in serialized
    // form, and an empty query clears running instead of starting a search.
    val load: (SearchQuery) -> Unit = { query ->
        field.textState.setTextAndPlaceCursorAtEnd(QuerySerializer.serialize(query))
        running = query.takeUnless { it.isEmpty() }
    }

    Surface(modifier = modifier.width(420.dp).fillMaxHeight(), tonalElevation = 2.dp) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TokenizedSearchField(
                state = field,
                placeholder = "words, #hashtag, from:npub, kind:note, since:2024-01-31",
                onSubmit = { load(field.query()) },
                decorationBox = { inner ->
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp))
                                .padding(12.dp),
                    ) { inner() }
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { load(field.query()) }) { Text("Search") }
                TextButton(
                    enabled = running != null,
                    onClick = { running?.let { query -> scope.launch { savedSearches.save("", query) } } },
                ) { Text("Save") }
                TextButton(
                    enabled = running != null,
                    onClick = {
                        field.textState.clearText()
                        running = null
                    },
                ) { Text("Clear") }
            }

            // Copied to a local val so the branch below can smart-cast it.
            val query = running
            if (query == null) {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    SearchEmptyStateSection(
                        savedSearches = saved,
                        onLoadQuery = { LoadSavedSearchAction(load, it)() },
                        onDeleteSaved = { DeleteSavedSearchAction({ id -> scope.launch { savedSearches.delete(id) } }, it)() },
                        key = { it.id },
                    )
                }
            } else {
                // A new list is built for each query and relay set, with the same limit that the
                // filter gets.
                val results = remember(query, relays) { RelayEventList(limit) }
                // Keyed on the list, so a new query or relay set stops the old subscription in
                // onDispose before the new one starts.
                DisposableEffect(results) {
                    val stop = results.subscribe(client, relays, query.toFilter(limit))
                    onDispose { stop() }
                }
                val events by results.events.collectAsState()
                // Re-sorted only when the events, the order or the query change; the query's text
                // is passed to the sorter along with the order.
                val sorted = remember(events, order, query) { SearchResultSorter.sortEvents(events, order, query.text) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count is the number of events received so far, passed both to pick the
                    // plural form and as its argument.
                    Text(
                        pluralStringRes(Res.plurals.search_results_count, events.size, events.size),
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        softWrap = false,
                    )
                    // The chips scroll sideways when the panel is too narrow; labels come from the
                    // enum name, so NEWEST reads "Newest".
                    Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.End) {
                        EVENT_ORDERS.forEach { o ->
                            FilterChip(
                                selected = order == o,
                                onClick = { order = o },
                                label = { Text(o.name.lowercase().replaceFirstChar { it.uppercase() }) },
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                }
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Rows are keyed by event id.
                    items(sorted, key = { it.id }) { event ->
                        EventRow(event)
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** The orders that apply to events (the name orders are for people). */
private val EVENT_ORDERS = listOf(SearchSortOrder.NEWEST, SearchSortOrder.OLDEST, SearchSortOrder.RELEVANCE, SearchSortOrder.POPULAR)
