/*
 * Renders the tree entry at index as a row followed by an inset faint divider. A tap on the row
 * runs OpenTreeEntryAction, which either moves pathString into a folder or sets openFilePath to a
 * file.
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
import com.bririria.amethyst.commons.nip34Git.ui.EntryRow
import com.bririria.quartz.nip34Git.git.GitTreeEntry

/**
 * One file or folder row of the tree followed by a faint divider.
 */
@Composable
internal fun LazyItemScope.EntryItem(
    items: List<Any?>,
    path: List<String>,
    pathString: MutableState<String>,
    openFilePath: MutableState<String?>,
    index: Int,
) {
    // The cast throws if this item is not a GitTreeEntry, so items must hold only tree entries.
    val entry = items[index] as GitTreeEntry
    // Keyed on all four inputs so a tap never acts on a stale path or entry.
    val onClick = remember(path, entry, pathString, openFilePath) {
        OpenTreeEntryAction(path, entry, pathString, openFilePath)
    }
    EntryRow(
        entry = entry,
        onClick = onClick,
    )
    HorizontalDivider(
        modifier = Modifier.padding(start = 44.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
    )
}
