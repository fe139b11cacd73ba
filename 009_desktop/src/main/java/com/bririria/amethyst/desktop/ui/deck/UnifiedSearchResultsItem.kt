/*
 * Renders one feed search result as a full-width clickable row. The item at the given index is
 * cast to a feed definition and paired with a remembered click handler. The feed content
 * composable draws it inside a flat surface with no tonal elevation.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition

/**
 * Single feed-search result row. The click handler is keyed on the
 * callbacks and the feed so it is only rebuilt when one of them changes.
 */
internal class UnifiedSearchResultsItem(
    val items: List<Any>,
    val onSelectScreen: (FeedDefinition) -> Unit,
    val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index is out of range or the item there is not a feed definition, so the
        // list must route only feeds to this row.
        val feed = items[index] as FeedDefinition

        // Remembering the handler keeps the same instance across recompositions, so `clickable`
        // receives a stable lambda.
        val onClick =
            remember(onSelectScreen, feed, onDismiss) {
                UnifiedSearchResultsClick(onSelectScreen, feed, onDismiss)
            }

        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .clickable(onClick = onClick),
            tonalElevation = 0.dp,
        ) {
            UnifiedSearchResultsFeedContent(feed = feed)
        }
    }
}
