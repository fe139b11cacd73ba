package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.relayClient.subscriptions.LifecycleAwareKeyDataSourceSubscription
import com.bririria.amethyst.commons.relayClient.user.UserFinderAccount
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_continue
import com.bririria.amethyst.commons.resources.drss_listen_empty
import com.bririria.amethyst.commons.resources.drss_listen_no_river
import com.bririria.amethyst.commons.resources.drss_listen_title
import com.bririria.amethyst.commons.resources.drss_now_playing
import com.bririria.amethyst.commons.resources.drss_untitled
import com.bririria.amethyst.commons.resources.drss_up_next
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.types.DrssEpisodeAudio
import com.bririria.amethyst.commons.ui.note.types.DrssHeardBadge
import com.bririria.amethyst.commons.ui.note.types.DrssCover
import com.bririria.amethyst.commons.ui.note.types.episodeAudio
import com.bririria.amethyst.commons.ui.screen.loggedIn.topNavFeedQueryState
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip23LongContent.LongFormContentEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest

/**
 * The listen slice: your subscribed river, as a **"Now Playing + queue"** surface. The river author
 * set comes from the reactive [com.bririria.amethyst.commons.model.drss.DrssTree] walk (re-keyed
 * off [com.bririria.amethyst.commons.model.drss.DrssState.version] so refreshes are picked up);
 * the episodes are scanned out of the cache and split into the half-heard shows (Continue) and the
 * rest (Up next).
 *
 * Continue listening is anchored on top; the queue fills below and thins row by row as shows are heard.
 */
private const val RIVER_SCAN_LIMIT = 300

/**
 * Screen entry point. Continue and Up next are recomputed on progress changes, and the author walk
 * is recomputed on graph version changes.
 */
@Composable
fun DrssListenScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val drss = account.drss
    val river by drss.readList.collectAsStateWithLifecycle()
    // Re-key the river set walk + play positions off the graph + progress versions (one per change).
    val version by drss.version.collectAsStateWithLifecycle()
    val progressVersion by drss.progressVersion.collectAsStateWithLifecycle()

    // Pull every river channel's episodes from the relays into the cache.
    river?.let { DrssRiverEpisodesSubscription(accountViewModel) }

    // Only entries with a position above 0 count as half-heard, and a null position is treated as
    // 0. distinct() collapses several progress entries for one episode into one row while keeping
    // the first one's order from myProgress().
    val continuing =
        remember(progressVersion) {
            drss
                .myProgress()
                .filter { (it.position() ?: 0L) > 0L }
                .mapNotNull { it.episode()?.let { e -> Address(e.kind, e.pubKeyHex, e.dTag) } }
                .distinct()
                .map { LocalCache.getOrCreateAddressableNote(it) }
        }

    val riverAddr = river
    val authors =
        remember(riverAddr, version) {
            // With no river list, the author set is empty, so both sections stay empty.
            riverAddr?.let { DrssTree.authorsUnder(it, LocalCache) } ?: emptySet()
        }
    // An empty author set short-circuits to an empty flow, so observeNotes is never called with an
    // empty authors list. The scan is capped at RIVER_SCAN_LIMIT notes.
    val riverNotes by remember(authors) {
        if (authors.isEmpty()) {
            flowOf(emptyList())
        } else {
            LocalCache
                .observeNotes(Filter(authors = authors.toList(), kinds = listOf(LongFormContentEvent.KIND), limit = RIVER_SCAN_LIMIT))
                .flowOn(Dispatchers.Default)
        }
    }.collectAsStateWithLifecycle(emptyList())

    // Keeps only long-form events with episode audio that are not already in Continue and have no
    // completion mark. The list is sorted newest first, and a missing createdAt counts as 0 and
    // sorts last. Keying on progressVersion makes a newly completed show drop out.
    val upNext =
        remember(riverNotes, continuing, progressVersion) {
            // A hash set so the per-note membership test stays constant-time across up to
            // RIVER_SCAN_LIMIT notes.
            val skip = continuing.mapTo(LinkedHashSet()) { it.address }
            riverNotes
                .filterIsInstance<AddressableNote>()
                .filter {
                    val e = it.event as? LongFormContentEvent
                    e != null && it.address !in skip && e.episodeAudio() != null && drss.progressOf(it.address)?.completedAt() == null
                }.sortedByDescending { it.event?.createdAt ?: 0L }
        }

    // Continue rows first, then Up next. The two lists never share an address because upNext skips
    // everything in continuing. Auto-advance walks this same order.
    val queue = remember(continuing, upNext) { continuing + upNext }

    // The episode open in the now-playing player, by address string. rememberSaveable so navigating
    // into an episode and back to this screen keeps the player open. The auto-start dance lives in
    // DrssEpisodeAudio — we just say which address to have playing, and whether to start it.
    var playing by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, unlike playing, so a restored screen shows the saved episode again but
    // starts with false and does not ask the player to start it.
    var autoPlay by remember { mutableStateOf(false) }
    // Looks the selection up in the queue first, and otherwise rebuilds the note from the saved
    // address string, so an episode that leaves the queue (for example, once completed) stays in
    // the player. An address that fails to parse yields null, and no player row is shown.
    val current =
        remember(playing, queue) {
            val id = playing ?: return@remember null
            queue.firstOrNull { it.address.toValue() == id }
                ?: Address.parse(id)?.let { LocalCache.getOrCreateAddressableNote(it) }
        }

    // Tapping an episode makes it the now-playing one and asks the player to start it.
    fun play(note: AddressableNote) {
        playing = note.address.toValue()
        autoPlay = true
    }

    val listState = rememberLazyListState()
    // Opening (or switching) the previewed episode scrolls the queue to the top, revealing the player.
    LaunchedEffect(playing) { if (playing != null) listState.animateScrollToItem(0) }

    DrssScreenFrame(caption = stringRes(Res.string.drss_listen_title), nav = nav) {
        LazyColumn(Modifier.fillMaxWidth(), listState) {
            // Now playing: the selected episode at the very top; picking another row swaps it in place.
            if (current != null) {
                // The fixed "player" key keeps the slot in place, and key(current.address) below
                // discards the player's remembered state whenever a different episode is selected.
                item(key = "player") {
                    DrssSectionTitle(stringRes(Res.string.drss_now_playing))
                    key(current.address) {
                        // Auto-advance: when this one finishes, start the next queued episode that isn't this
                        // one (so a repeat can't loop). Skip re-entries already in the now-playing slot.
                        val onEnded: () -> Unit = {
                            val at = queue.indexOfFirst { it.address == current.address }
                            queue.drop(at + 1).firstOrNull { it.address != current.address }?.let { play(it) }
                        }
                        DrssNowPlaying(current, autoPlay, accountViewModel, nav, onEnded)
                    }
                    HorizontalDivider(Modifier.padding(top = 12.dp))
                }
            }

            if (continuing.isNotEmpty()) {
                item(key = "continueTitle") { DrssSectionTitle(stringRes(Res.string.drss_continue)) }
                // The "c" and "n" prefixes keep row keys apart from each other and from the fixed
                // section keys, because LazyColumn rejects duplicate keys.
                items(continuing, key = { "c" + it.address.toValue() }) { note ->
                    DrssQueueRow(note, isCurrent = note.address == current?.address, accountViewModel) {
                        play(note)
                    }
                }
            }
            if (upNext.isNotEmpty()) {
                item(key = "nextTitle") { DrssSectionTitle(stringRes(Res.string.drss_up_next)) }
                items(upNext, key = { "n" + it.address.toValue() }) { note ->
                    DrssQueueRow(note, isCurrent = note.address == current?.address, accountViewModel) {
                        play(note)
                    }
                }
            }
            // The hint tells apart having no river list at all from a river that has no playable
            // or half-heard episodes yet.
            if (queue.isEmpty()) {
                item(key = "empty") {
                    DrssHint(stringRes(if (river == null) Res.string.drss_listen_no_river else Res.string.drss_listen_empty))
                }
            }
        }
    }
}

/** Streams every channel in the river list back from the relays, keeping the episode cache warm. */
@Composable
private fun DrssRiverEpisodesSubscription(accountViewModel: AccountViewModel) {
    val account = accountViewModel.account
    val state =
        remember(account) {
            // The query state is rebuilt only when the account changes, not on each recomposition.
            topNavFeedQueryState(accountViewModel, account.drssRiverList, account.liveDrssRiverPerRelay)
        }
    LifecycleAwareKeyDataSourceSubscription(state, accountViewModel.dataSources().articles)
}

/** A section header for the queue. */
@Composable
private fun DrssSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The "Now Playing" player rendered at the top of the queue: cover art, the episode title
 * and show name, and the player beneath. Resolving the [note] to a [LongFormContentEvent] reactively
 * keeps the cover/title in step as the event reaches the cache.
 */
@Composable
private fun DrssNowPlaying(
    note: AddressableNote,
    autoPlay: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
    onEnded: () -> Unit,
) {
    // Request this episode from the relays until it lands, so a show that isn't handed to us by the
    // river stream still resolves.
    EventFinderFilterAssemblerSubscription(
        note,
        accountViewModel.account as UserFinderAccount,
        accountViewModel.dataSources().eventFinder,
    )
    // The flow starts from the note's current event, so an already-cached episode renders on the
    // first frame. mapLatest drops a stale mapping when newer metadata arrives.
    val event by remember(note) {
        note.flow().metadata.stateFlow
            .mapLatest { it.note.event as? LongFormContentEvent }
    }.collectAsStateWithLifecycle(note.event as? LongFormContentEvent)
    // Until the event resolves, the player column is not drawn, though the Now playing title above
    // it still is.
    val episode = event ?: return

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cover + title + show that open the post when tapped; the player below is separate, so tapping
        // Play/Pause/scrubbing never navigates away.
        Row(
            Modifier.clickable { routeFor(note, accountViewModel.account)?.let { nav.nav(it) } },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DrssCover(episode.image(), 56.dp, MaterialSymbols.podcasts, accountViewModel)
            Column(Modifier.weight(1f)) {
                Text(
                    text = episode.title() ?: stringRes(Res.string.drss_untitled),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                DrssShowName(note, accountViewModel)
            }
        }
        DrssEpisodeAudio(note, episode, accountViewModel, autoPlay, onEnded)
    }
}

@Composable
private fun DrssShowName(
    note: AddressableNote,
    accountViewModel: AccountViewModel,
) {
    // A note without a known author shows no show-name line at all.
    val author = note.author ?: return
    val name by observeUserName(author, accountViewModel)
    Text(
        text = name,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.grayText,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A compact, selectable queue entry: thumbnail, title, and the selected state, with a played/heard badge. */
@Composable
fun DrssQueueRow(
    note: AddressableNote,
    isCurrent: Boolean,
    accountViewModel: AccountViewModel,
    onClick: () -> Unit,
) {
    // Each row requests its own event, so rows for episodes not yet cached fill in once the relays
    // answer.
    EventFinderFilterAssemblerSubscription(
        note,
        accountViewModel.account as UserFinderAccount,
        accountViewModel.dataSources().eventFinder,
    )
    val event by remember(note) {
        note.flow().metadata.stateFlow
            .mapLatest { it.note.event as? LongFormContentEvent }
    }.collectAsStateWithLifecycle(note.event as? LongFormContentEvent)
    val episode = event

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(if (isCurrent) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)) else Modifier)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While the event is unresolved, the cover falls back to the podcast symbol and the title
        // falls back to the untitled string.
        DrssCover(episode?.image(), 44.dp, MaterialSymbols.podcasts, accountViewModel)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = episode?.title() ?: stringRes(Res.string.drss_untitled),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            DrssShowName(note, accountViewModel)
            // The heard badge needs the resolved episode.
            if (episode != null) DrssHeardBadge(note, episode, accountViewModel)
        }
    }
}

/** Makes [note] the now-playing episode of a queue whose selection lives in [playing], and asks the player to start it. */
internal fun play(
    playing: MutableState<String>,
    autoPlay: MutableState<Boolean>,
    note: AddressableNote,
) {
    playing.value = note.address.toValue()
    autoPlay.value = true
}
