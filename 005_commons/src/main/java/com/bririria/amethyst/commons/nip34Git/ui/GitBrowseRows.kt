/*
 * Rows for the git code view: tree entries, log commits and search hits. Each is a full-width
 * clickable row that leaves navigation to the caller's onClick.
 */
package com.bririria.amethyst.commons.nip34Git.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.quartz.nip34Git.git.GitCommit
import com.bririria.quartz.nip34Git.git.GitTreeEntry
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A file or folder of the code view's tree: its icon and name. */
@Composable
fun EntryRow(
    entry: GitTreeEntry,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Folders get the folder icon, and every other entry gets the code icon.
        Icon(if (entry.isFolder) MaterialSymbols.Folder else MaterialSymbols.Code, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
        Text(entry.name, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Times print to the minute in the system's default zone, which is read once when this formatter
 * is created.
 */
private val COMMIT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

/** A commit of the log: its title, short id, author and time. */
@Composable
fun CommitRow(
    commit: GitCommit,
    onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)) {
        // The title stays on one line and ends in an ellipsis when it is too long.
        Text(commit.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // commit.time is read as seconds since the epoch, and the id is cut to its first 7
        // characters.
        Text(
            "${commit.oid.take(7)} · ${commit.author} · ${COMMIT_TIME.format(Instant.ofEpochSecond(commit.time))}",
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A search hit: the path of the file that matched, its folders dimmed. */
@Composable
fun SearchResultRow(
    path: List<String>,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(MaterialSymbols.Search, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        // Every part but the last, joined with slashes and ending in one. [src, main, A.kt] shows
        // src/main/ dimmed, then A.kt. A one-part path shows no folder text, and an empty path
        // shows nothing at all.
        Text(path.dropLast(1).joinToString("/", postfix = if (path.size > 1) "/" else ""), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(path.lastOrNull().orEmpty(), style = MaterialTheme.typography.bodyMedium)
    }
}
