/*
 * Lists podcast episodes. It asks the account's relays once for up to 200 of them, and separately
 * watches the local cache for every note of that kind, so notes that arrive by other routes show
 * too.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.podcasts

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.podcasts.PodcastEpisode
import kotlinx.coroutines.flow.map

/** The podcast episodes (NIP-F4, kind 54) on the account's relays, newest first, each with its player. */
@Composable
fun PodcastsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Remembered so the same filter keys the cache observation below across recompositions.
    val filter = remember { Filter(kinds = listOf(PodcastEpisode.KIND)) }
    // Fetches again only when the account changes; the limit applies to this request, not to the
    // list shown.
    LaunchedEffect(accountViewModel.account) { accountViewModel.account.fetchOnce(filter.copy(limit = 200)) }
    val episodes by remember(filter) {
        // A note whose event is not loaded sorts as time 0, so it falls to the end.
        LocalCache.observeNotes(filter).map { notes -> notes.sortedByDescending { it.event?.createdAt ?: 0L } }
    }.collectAsStateWithLifecycle(emptyList())
    LazyColumn(Modifier.fillMaxSize()) {
        items(episodes, key = { it.idHex }) { note ->
            PodcastEpisodeListItem(note, accountViewModel, nav)
            HorizontalDivider()
        }
    }
}
