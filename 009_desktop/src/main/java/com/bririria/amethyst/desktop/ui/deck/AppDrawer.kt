/*
 * Lets the user find and manage feeds and workspaces from a side panel. A non-blank search query
 * replaces the tabs with one mixed result list, feeds first. The arrow keys and Enter move through
 * it using the selection kept in AppDrawerState. With no query, the tab picks between the feed
 * list, split into pinned and other feeds, and the workspace list. Local states control which
 * dialogs are open: adding or editing a feed, confirming a feed's deletion, and naming a
 * workspace. The dialogs are drawn outside the panel, so they appear over whichever view is
 * active.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionRepository
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.search.QuerySerializer
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The app drawer: a search over feeds and workspaces, and two tabs: the feeds (pinned first, then
 * the others; add, edit, delete, pin, unpin) and the workspace grid (switch, edit, delete, add).
 */
@Composable
fun AppDrawer(
    state: AppDrawerState,
    feedRepository: FeedDefinitionRepository,
    workspaceManager: WorkspaceManager,
    onSelectFeed: (FeedDefinition) -> Unit,
    onSwitchWorkspace: (Workspace) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val feeds by feedRepository.feeds.collectAsState()
    // Kept as State objects rather than delegated values because they are handed to the row
    // builders and the workspace dialog.
    val workspaces = workspaceManager.workspaces.collectAsState()
    val activeIndex = workspaceManager.activeIndex.collectAsState()
    val editingFeed = remember { mutableStateOf<FeedDefinition?>(null) }
    val deletingFeed = remember { mutableStateOf<FeedDefinition?>(null) }
    var addingFeed by remember { mutableStateOf(false) }
    val editTarget = remember { mutableStateOf<Workspace?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    // 0 is the Feeds tab and 1 is the Workspaces tab.
    var tab by remember { mutableIntStateOf(0) }

    // Whitespace alone counts as no query.
    val query = state.query.trim()
    val results: List<Any> =
        if (query.isEmpty()) {
            emptyList()
        } else {
            // Feeds come before workspaces: with two matching feeds and one matching workspace,
            // index 2 is the workspace. The key handler and the rows both index into this mixed
            // list.
            feeds.filter { it.title.contains(query, ignoreCase = true) } +
                workspaces.value.filter { it.name.contains(query, ignoreCase = true) }
        }

    Surface(modifier = modifier.width(360.dp).fillMaxHeight(), tonalElevation = 2.dp) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each edit resets the selection to the first result, so it never points past a
            // shorter list. The preview handler takes only key-down Down, Up and Enter while there
            // are results; other keys and key-up events reach the field.
            OutlinedTextField(
                value = state.query,
                onValueChange = {
                    state.query = it
                    state.selectedIndex = 0
                },
                placeholder = { Text("Search feeds and workspaces") },
                singleLine = true,
                modifier =
                    Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown || results.isEmpty()) return@onPreviewKeyEvent false
                        when (e.key) {
                            // Up and Down pass the result count along with the step.
                            Key.DirectionDown -> state.moveSelection(1, results.size)
                            Key.DirectionUp -> state.moveSelection(-1, results.size)
                            Key.Enter -> {
                                // A feed goes to onSelectFeed together with the close callback. A
                                // workspace is switched to by its position in the full workspace
                                // list, not in results, and then the drawer closes.
                                when (val picked = results.getOrNull(state.selectedIndex)) {
                                    is FeedDefinition -> UnifiedSearchResultsClick(onSelectFeed, picked, state::close)()
                                    is Workspace -> {
                                        WorkspaceSwitchAction(workspaceManager, workspaces.value.indexOf(picked), onSwitchWorkspace)()
                                        state.close()
                                    }
                                }
                            }
                            else -> return@onPreviewKeyEvent false
                        }
                        // Returning true marks the key as handled, so the text field does not also
                        // act on it.
                        true
                    },
            )

            if (query.isNotEmpty()) {
                val feedItem = UnifiedSearchResultsItem(results, onSelectFeed, state::close)
                val workspaceItem =
                    UnifiedSearchResultsWorkspaceItem(results, state, workspaces, workspaceManager, onSwitchWorkspace, state::close, activeIndex)
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Workspace keys get a ws: prefix, so a feed and a workspace sharing an id do
                    // not give the LazyColumn duplicate keys.
                    items(
                        count = results.size,
                        key = UnifiedSearchResultsItemKey({ _, item -> (item as? FeedDefinition)?.id ?: ("ws:" + (item as Workspace).id) }, results),
                        contentType = UnifiedSearchResultsNoKey(results),
                    ) { index ->
                        if (results[index] is FeedDefinition) feedItem(this, index) else workspaceItem(this, index)
                    }
                }
                // Ends the Column early, so the tabs stay hidden while a query is typed.
                return@Column
            }

            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Feeds") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Workspaces") })
            }

            if (tab == 0) {
                TextButton(onClick = { addingFeed = true }) { Text("Add feed") }
                // Pinned and other feeds are two item ranges in one list; both are keyed by feed
                // id, and each feed falls in exactly one range.
                val pinned = feeds.filter { it.pinned }
                val others = feeds.filterNot { it.pinned }
                val pinnedContent = FeedsDrawerTabItemContent4(pinned, onSelectFeed, scope, feedRepository, editingFeed, deletingFeed)
                val otherContent = FeedsDrawerTabItemContent8(others, onSelectFeed, scope, feedRepository, editingFeed, deletingFeed)
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(pinned.size, FeedsDrawerTabItemKey6({ it.id }, pinned), FeedsDrawerTabContentType3(FeedsDrawerTabNullKey5, pinned)) { pinnedContent(this, it) }
                    items(others.size, FeedsDrawerTabItemKey6({ it.id }, others), FeedsDrawerTabContentType7(FeedsDrawerTabNullKey9, others)) { otherContent(this, it) }
                }
            } else {
                // A null target tells the editor to create a new workspace.
                TextButton(onClick = {
                    editTarget.value = null
                    showEditor.value = true
                }) { Text("New workspace") }
                val items = workspaces.value
                val itemContent = WorkspaceItemContent(items, workspaceManager, onSwitchWorkspace, activeIndex, editTarget, showEditor, workspaces)
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(
                        count = items.size,
                        key = WorkspacesGridItemKey({ _, ws -> (ws as Workspace).id }, items),
                        contentType = WorkspacesGridNoKey(items),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // Shown both for a new feed and for an edit; whether editingFeed is set decides which.
    if (addingFeed || editingFeed.value != null) {
        FeedEditorDialog(
            initial = editingFeed.value,
            onDismiss = {
                addingFeed = false
                editingFeed.value = null
            },
            onSave = { feed ->
                val editing = editingFeed.value != null
                scope.launch { if (editing) UpdateFeedCoroutine(feedRepository, feed)(this) else AddFeedCoroutine(feedRepository, feed)(this) }
                addingFeed = false
                editingFeed.value = null
            },
        )
    }

    deletingFeed.value?.let { feed ->
        AlertDialog(
            onDismissRequest = { deletingFeed.value = null },
            title = { Text("Delete ${feed.title}?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { DeleteFeedCoroutine(feedRepository, feed)(this) }
                    workspaceManager.removeColumn(feed.id)
                    deletingFeed.value = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deletingFeed.value = null }) { Text("Cancel") } },
        )
    }

    if (showEditor.value) {
        WorkspaceEditorDialog(editTarget, showEditor, workspaceManager)
    }
}

/** Title and query of a new feed, or of [initial] when editing; saving needs a title. */
@Composable
private fun FeedEditorDialog(
    initial: FeedDefinition?,
    onDismiss: () -> Unit,
    onSave: (FeedDefinition) -> Unit,
) {
    // Initial values are taken once; the dialog leaves composition when it closes, so each opening
    // starts again from initial.
    var title by remember { mutableStateOf(initial?.title ?: "") }
    // Only filter-based feeds prefill the query; any other source starts empty, and saving always
    // stores a filter source parsed from the text.
    var queryText by remember { mutableStateOf((initial?.source as? FeedSource.Filter)?.let { QuerySerializer.serialize(it.query) } ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Add feed" else "Edit feed") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true)
                OutlinedTextField(queryText, { queryText = it }, label = { Text("Query") }, placeholder = { Text("words, #hashtag, from:npub, kind:note") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank(),
                onClick = {
                    val source = FeedSource.Filter(QuerySerializer.parse(queryText))
                    onSave(initial?.copy(title = title.trim(), source = source) ?: FeedDefinition(UUID.randomUUID().toString(), title.trim(), source))
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Names a new workspace, or renames [editTarget]'s. */
@Composable
private fun WorkspaceEditorDialog(
    editTarget: MutableState<Workspace?>,
    showEditor: MutableState<Boolean>,
    workspaceManager: WorkspaceManager,
) {
    val target = editTarget.value
    // Keyed on the target, so opening the editor for another workspace resets the name.
    var name by remember(target) { mutableStateOf(target?.name ?: "") }
    val close = {
        showEditor.value = false
        editTarget.value = null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (target == null) "New workspace" else "Edit workspace") },
        text = { OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                if (target == null) workspaceManager.createWorkspace(name) else workspaceManager.updateWorkspace(target.copy(name = name.trim().ifEmpty { target.name }))
                close()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}
