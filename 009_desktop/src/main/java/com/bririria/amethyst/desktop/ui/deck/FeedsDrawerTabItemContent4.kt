package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for the first feed list of the drawer. Only filter-based feeds can be
 * edited, and bundled defaults (ids starting with "default-") cannot be deleted.
 */
class FeedsDrawerTabItemContent4(
    val items: List<FeedDefinition>,
    val onSelectFeed: (FeedDefinition) -> Unit,
    val scope: CoroutineScope,
    val feedRepository: FeedDefinitionRepository,
    val editingFeed: MutableState<FeedDefinition?>,
    val deletingFeed: MutableState<FeedDefinition?>,
) {
    // itemScope is the lazy list item receiver; it only takes part in recomposition tracking.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val feed = items[index]

        // The feed is a remember key, so the callback is rebuilt when this slot shows another feed
        // rather than selecting the old one.
        val onClick = remember<() -> Unit>(onSelectFeed, feed) { { onSelectFeed(feed) } }
        // The unpin is launched in scope and never awaited. It runs only while scope is active and
        // may finish after the row leaves composition.
        val onUnpin = remember<() -> Unit>(scope, feedRepository, feed) { UnpinFeedAction(scope, feedRepository, feed) }
        val onEdit =
            if (feed.source is FeedSource.Filter) {
                // Calling remember inside a branch is fine because Compose tracks each branch as
                // its own group. The callback is rebuilt when the feed changes.
                remember<() -> Unit>(feed) { { editingFeed.value = feed } }
            } else {
                null
            }
        // Feeds whose id has the "default-" prefix get null here, so the row offers no delete
        // action.
        val onDelete =
            if (feed.id.startsWith("default-")) {
                null
            } else {
                remember<() -> Unit>(feed) { { deletingFeed.value = feed } }
            }

        // Pinned feeds: onUnpin is passed in the fourth slot with null third. The second list uses
        // the reverse order.
        FeedRow(feed, onClick, null, onUnpin, onEdit, onDelete)
    }
}
