/*
 * Renders the search hit at index as a row followed by an inset divider. A tap sets openFilePath
 * to the hit's segments joined by slashes, so [src, main.kt] becomes src/main.kt.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.nip34Git.ui.SearchResultRow

/**
 * One search hit row followed by a faint divider.
 */
@Composable
internal fun LazyItemScope.SearchResultsItem(
    items: List<Any?>,
    openFilePath: MutableState<String?>,
    index: Int,
) {
    // Only the List type is checked at runtime; element types are not.
    @Suppress("UNCHECKED_CAST")
    val result = items[index] as List<String>
    // Rebuilt whenever the hit or the state holder changes.
    val onClick = remember(openFilePath, result) { OpenSearchResultAction(result, openFilePath) }
    SearchResultRow(path = result, onClick = onClick)
    HorizontalDivider(
        modifier = Modifier.padding(start = 40.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
    )
}
