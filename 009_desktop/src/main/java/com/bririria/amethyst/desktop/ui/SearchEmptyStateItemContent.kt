/*
 * Adds one lazy-list row per saved search and builds the content of each row.
 * SearchEmptyStateSection passes the list size as the item count. It wraps the key, content-type
 * and content functions so that each one takes a list index and reads the search at that index.
 * Each row reports the chosen search back through callbacks, either to load it or to delete it.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.search.QuerySerializer
import com.bririria.amethyst.commons.search.SavedSearch

/**
 * The list is captured by all three wrappers, so the indices 0 to size-1 match only this list.
 * Keys are supplied only when a key function is given; otherwise the key argument stays null.
 */
internal fun LazyListScope.SearchEmptyStateSection(
    savedSearches: List<SavedSearch>,
    onLoadQuery: (SavedSearch) -> Unit,
    onDeleteSaved: (SavedSearch) -> Unit,
    key: ((SavedSearch) -> Any)? = null,
    contentType: (SavedSearch) -> Any? = ::SearchEmptyStateDefaultContentType,
) {
    // Item-based key and content type are mapped to index-based lookups.
    items(
        count = savedSearches.size,
        key = key?.let { SearchEmptyStateKey(it, savedSearches) },
        contentType = SearchEmptyStateContentType(contentType, savedSearches),
        itemContent = SearchEmptyStateItemContent(savedSearches, onLoadQuery, onDeleteSaved),
    )
}

/**
 * Gives the composable for one row. The index must lie within items, or items[index] throws. A
 * click on the row loads its search.
 */
internal fun SearchEmptyStateItemContent(
    items: List<SavedSearch>,
    onLoadQuery: (SavedSearch) -> Unit,
    onDeleteSaved: (SavedSearch) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val saved = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onLoadQuery(saved) }
                .padding(vertical = 6.dp, horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a decorative star; with a null contentDescription, screen readers skip it.
            Icon(
                MaterialSymbols.Star,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) lets the text column take the leftover width, which pushes the delete
            // button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = saved.label,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Under the label, the query is shown as text from QuerySerializer in monospace.
                Text(
                    text = QuerySerializer.serialize(saved.query),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button's own click handler takes the tap, so deleting does not also fire the
            // row's load click.
            IconButton(onClick = { onDeleteSaved(saved) }) {
                Icon(MaterialSymbols.Close, contentDescription = null)
            }
        }
    }
