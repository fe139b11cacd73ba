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
 * Row content for the second feed list of the drawer. Only filter-based feeds can be
 * edited; every feed in this list can be deleted.
 */
class FeedsDrawerTabItemContent8(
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

        val onClick = remember<() -> Unit>(onSelectFeed, feed) { { onSelectFeed(feed) } }
        // The pin is launched in scope and never awaited. It runs only while scope is active and
        // may finish after the row leaves composition.
        val onPin = remember<() -> Unit>(scope, feedRepository, feed) { PinFeedAction(scope, feedRepository, feed) }
        val onEdit =
            if (feed.source is FeedSource.Filter) {
                remember<() -> Unit>(feed) { { editingFeed.value = feed } }
            } else {
                null
            }
        // There is no id check here, so every feed in this list gets a delete action.
        val onDelete = remember<() -> Unit>(feed) { { deletingFeed.value = feed } }

        // Unpinned feeds: onPin is passed in the third slot with null fourth, the reverse of the
        // first list.
        FeedRow(feed, onClick, onPin, null, onEdit, onDelete)
    }
}
