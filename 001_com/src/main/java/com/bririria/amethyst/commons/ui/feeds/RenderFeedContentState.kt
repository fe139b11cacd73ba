/*
 * Connects a FeedContentState to a scrolling feed screen. SaveableFeedContentState owns a
 * LazyListState that is restored under its key and scrolls to the top when the feed asks. It hands
 * that state to content, and RenderFeedContentState takes such a state to draw the notes.
 * RenderFeedContentState collects the feed's state and picks a spinner, the empty slot or a
 * LazyColumn of NoteCompose cards.
 */
package com.bririria.amethyst.commons.ui.feeds

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.feeds.FeedContentState
import com.bririria.amethyst.commons.feeds.FeedState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Reads [feedState]'s notes from the cache again whenever this screen is shown. */
@Composable
fun WatchLifecycleAndUpdateModel(feedState: FeedContentState) {
    // The effect is keyed on feedState, so it runs when the composable enters composition and
    // again only if a different feed state is passed, not on every recomposition.
    LaunchedEffect(feedState) { feedState.invalidateData() }
}

/** The frame of a feed that may be refreshed; the desktop has no pull gesture, so it only holds [content]. */
@Composable
fun RefresheableBox(
    feedState: FeedContentState,
    enablePullRefresh: Boolean,
    content: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize()) { content() }
}

/** Gives [content] the list state of the feed saved under [key], scrolled back to the top when [feedState] asks. */
@Composable
fun SaveableFeedContentState(
    feedState: FeedContentState,
    key: String,
    content: @Composable (LazyListState) -> Unit,
) {
    // The saved state is keyed by key: a different key starts a fresh list at the top instead of
    // reusing another feed's position.
    val listState = rememberSaveable(key, saver = LazyListState.Saver) { LazyListState() }
    val toTop by feedState.scrollToTop.collectAsState()
    // The effect restarts only when scrollToTop's value changes. A value of zero or below never
    // scrolls, and scrollToItem jumps without animation.
    LaunchedEffect(toTop) { if (toTop > 0) listState.scrollToItem(0) }
    content(listState)
}

/** The feed's notes as note cards, a progress circle while it loads, [emptyContent] when it has none. */
@Composable
fun RenderFeedContentState(
    feedState: FeedContentState,
    accountViewModel: AccountViewModel,
    listState: LazyListState,
    nav: INav,
    routeForLastRead: String?,
    emptyContent: @Composable () -> Unit,
) {
    val content by feedState.feedContent.collectAsState()
    when (val state = content) {
        FeedState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        FeedState.Empty -> emptyContent()
        is FeedState.Loaded -> {
            // The loaded feed is itself a flow, collected here so the list redraws when its notes
            // change without the outer state changing.
            val loaded by state.feed.collectAsState()
            LazyColumn(Modifier.fillMaxSize(), listState) {
                // Items are keyed by note id, so a visible item keeps its place when notes are
                // inserted above it. The list must not hold two notes with the same idHex, since
                // LazyColumn keys must be unique.
                items(loaded.list, key = { it.idHex }) { note -> NoteCompose(note, accountViewModel, nav) }
            }
        }
    }
}
