/*
 * Draws feeds as rows, both in the drawer and among unified search results, with the same one-line
 * query summary. FeedRow shows one action button per non-null callback, so a caller chooses a
 * feed's actions by passing nulls. UnifiedSearchResultsClick bundles a result's selection and the
 * drawer's dismissal into one click handler.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.search.QuerySerializer

/** One feed in the drawer: its title and query; a null action shows no button. */
@Composable
fun FeedRow(
    feed: FeedDefinition,
    onClick: () -> Unit,
    onPin: (() -> Unit)?,
    onUnpin: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
) {
    // The whole row is the click target, and the icon buttons inside handle their own clicks.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the buttons don't use, which keeps the buttons
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(feed.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            UnifiedSearchResultsFeedSummary(feed)
        }
        // Pin and unpin are checked independently, so passing both callbacks shows both stars.
        if (onPin != null) {
            IconButton(onClick = onPin) { Icon(MaterialSymbols.StarBorder, contentDescription = "Pin") }
        }
        if (onUnpin != null) {
            IconButton(onClick = onUnpin) { Icon(MaterialSymbols.Star, contentDescription = "Unpin") }
        }
        if (onEdit != null) {
            IconButton(onClick = onEdit) { Icon(MaterialSymbols.Edit, contentDescription = "Edit") }
        }
        if (onDelete != null) {
            IconButton(onClick = onDelete) { Icon(MaterialSymbols.Delete, contentDescription = "Delete") }
        }
    }
}

/** The feed's query in text form, or what a bundled feed shows. */
@Composable
internal fun UnifiedSearchResultsFeedSummary(feed: FeedDefinition) {
    // The when covers both source kinds. A filter feed shows its query serialized back to text;
    // the global feed shows a fixed label.
    val summary =
        when (val source = feed.source) {
            is FeedSource.Filter -> QuerySerializer.serialize(source.query)
            FeedSource.Global -> "All notes"
        }
    Text(
        summary,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A feed as a unified search result row. */
@Composable
fun UnifiedSearchResultsFeedContent(feed: FeedDefinition) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(feed.title, style = MaterialTheme.typography.bodyLarge)
        UnifiedSearchResultsFeedSummary(feed)
    }
}

/** Opens the result's feed, then closes the drawer. */
class UnifiedSearchResultsClick(
    private val onSelectScreen: (FeedDefinition) -> Unit,
    private val feed: FeedDefinition,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * Selection runs before dismissal, so the feed is handed over while the drawer is still open.
     */
    override fun invoke() {
        onSelectScreen(feed)
        onDismiss()
    }
}
