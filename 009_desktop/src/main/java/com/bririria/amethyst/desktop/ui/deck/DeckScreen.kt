/*
 * Lays out the deck as a rail of buttons, then the optional drawer and search panel, then the
 * active workspace's feeds as columns. What is shown comes from the feed repository's and the
 * workspace manager's state flows. Changes go back through WorkspaceManager when a column is added
 * or closed, and through AppDrawerState when the drawer opens or closes. The collected flows then
 * recompose the columns. The search panel's open flag lives only in this composable.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.components.HoverTooltip

/**
 * The deck: the active workspace's feeds as columns, side by side, and the [AppDrawer] on the left
 * when open, and [searchPanel] beside it when given and opened. Picking a feed in the drawer adds
 * it as a column; [column] draws one feed's notes. [rail] adds the buttons that open the program's
 * other screens below the drawer and search buttons; the rail scrolls when they outgrow the window.
 */
@Composable
fun DeckScreen(
    feedRepository: FeedDefinitionRepository,
    workspaceManager: WorkspaceManager,
    drawerState: AppDrawerState,
    searchPanel: (@Composable () -> Unit)? = null,
    rail: @Composable ColumnScope.() -> Unit = {},
    column: @Composable (FeedDefinition) -> Unit,
) {
    // Remembered here, so it resets when DeckScreen leaves the composition. It has no effect while
    // searchPanel is null.
    var searchOpen by remember { mutableStateOf(false) }
    val feeds by feedRepository.feeds.collectAsState()
    val workspaces by workspaceManager.workspaces.collectAsState()
    val activeIndex by workspaceManager.activeIndex.collectAsState()
    // Falls back to the first workspace when the index has no entry. first() would throw on an
    // empty list, which WorkspaceManager never holds.
    val workspace = workspaces.getOrNull(activeIndex) ?: workspaces.first()
    // Columns follow the order of feedIds, and an id with no matching feed in the repository is
    // skipped rather than failing. For example, feedIds [a, x, b] with no feed x shows columns a
    // and b.
    val columns = workspace.feedIds.mapNotNull { id -> feeds.firstOrNull { it.id == id } }

    Row(modifier = Modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxHeight(), tonalElevation = 1.dp) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.verticalScroll(rememberScrollState()).padding(4.dp)) {
                // Toggles the drawer. open() also clears the search text and the highlight each
                // time the drawer opens.
                IconButton(onClick = { if (drawerState.isOpen) drawerState.close() else drawerState.open() }) {
                    Icon(MaterialSymbols.Folder, contentDescription = "Feeds and workspaces")
                }
                if (searchPanel != null) {
                    IconButton(onClick = { searchOpen = !searchOpen }) {
                        Icon(MaterialSymbols.Search, contentDescription = "Search")
                    }
                }
                rail()
            }
        }
        if (drawerState.isOpen) {
            // Picking a feed appends it to the active workspace, or does nothing if it is already
            // there, and the drawer stays open. Switching a workspace only closes the drawer from
            // here.
            AppDrawer(
                state = drawerState,
                feedRepository = feedRepository,
                workspaceManager = workspaceManager,
                onSelectFeed = { workspaceManager.addColumn(it.id) },
                onSwitchWorkspace = { drawerState.close() },
            )
        }
        // Both checks are needed, because searchOpen can still be true if searchPanel turns null
        // on a later composition.
        if (searchOpen && searchPanel != null) searchPanel()
        // With no columns to show, the workspace's name becomes the title of the empty state.
        if (columns.isEmpty()) {
            EmptyState(title = workspace.name, subtitle = "Open the drawer and pick a feed to add a column")
        } else {
            // Each column is a fixed 380 dp wide, so this row scrolls horizontally once the
            // columns outgrow the window.
            Row(
                modifier = Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                columns.forEach { feed ->
                    Column(modifier = Modifier.width(380.dp).fillMaxHeight()) {
                        Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                feed.title,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // Closes the column in this workspace only, rewriting it from the
                            // workspace captured in this composition. List minus removes only the
                            // first occurrence of feed.id, which is enough because addColumn never
                            // adds an id twice.
                            IconButton(onClick = { workspaceManager.updateWorkspace(workspace.copy(feedIds = workspace.feedIds - feed.id)) }) {
                                Icon(MaterialSymbols.Close, contentDescription = "Close column")
                            }
                        }
                        HorizontalDivider()
                        // The caller's content fills the fixed-width column below the title row
                        // and divider.
                        column(feed)
                    }
                }
            }
        }
    }
}

/** A button of the deck's rail: [icon], with [name] as its tooltip and description. */
@Composable
fun RailButton(
    icon: MaterialSymbol,
    name: String,
    onClick: () -> Unit,
) {
    // The same name serves as both the tooltip text and the icon's accessibility description.
    HoverTooltip(name) {
        IconButton(onClick = onClick) { Icon(icon, contentDescription = name) }
    }
}
