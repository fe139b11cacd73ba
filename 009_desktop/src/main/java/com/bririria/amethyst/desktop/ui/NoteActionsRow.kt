/*
 * Supplies the actions shown under a note: navigation callbacks that pass the event id, and a
 * bookmark button with its menu. The composable only reports the chosen BookmarkAction.
 * NoteActionCallback carries it out: it builds the next kind-10003 list from the current one and
 * publishes it. It then moves the note between the public and private id sets and event
 * collections that the bookmarks screen reads.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.state.EventCollectionState
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Opens the thread of [event]. */
class NavigateToThreadAction(
    private val onNavigateToThread: (String) -> Unit,
    private val event: Event,
) : () -> Unit {
    override fun invoke() = onNavigateToThread(event.id)
}

/** Opens [event] itself (its thread, with the reply field). */
class NavigateToNoteAction(
    private val onNavigateToThread: (String) -> Unit,
    private val event: Event,
) : () -> Unit {
    override fun invoke() = onNavigateToThread(event.id)
}

/** What the bookmark button of a note does. */
enum class BookmarkAction { REMOVE, MAKE_PRIVATE, MAKE_PUBLIC }

/**
 * The bookmark button's action on [event] in the account's bookmark list (kind 10003): the next
 * list is signed and sent to the account's relays, and the screen's ids and events follow it.
 */
class NoteActionCallback(
    private val scope: CoroutineScope,
    private val event: Event,
    private val publicEventState: EventCollectionState<Event>,
    private val privateEventState: EventCollectionState<Event>,
    private val bookmarkListDelegate: MutableState<BookmarkListEvent?>,
    private val publicBookmarkIdsDelegate: MutableState<Set<String>>,
    private val account: AccountState.LoggedIn,
    private val privateBookmarkIdsDelegate: MutableState<Set<String>>,
) : (BookmarkAction) -> Unit {
    override fun invoke(action: BookmarkAction) {
        // Does nothing until a list has been loaded, since every change is built from the current
        // list.
        val current = bookmarkListDelegate.value ?: return
        // Read at click time, before launching, so remove drops the tag from the half it is
        // currently in.
        val isPrivate = event.id in privateBookmarkIdsDelegate.value
        val tag = BookmarkListEvent.postTag(event.id)
        scope.launch {
            try {
                val signer = account.account.signer
                val next =
                    when (action) {
                        BookmarkAction.REMOVE -> BookmarkListEvent.remove(current, tag, isPrivate, signer)
                        BookmarkAction.MAKE_PRIVATE -> BookmarkListEvent.move(current, tag, true, signer)
                        BookmarkAction.MAKE_PUBLIC -> BookmarkListEvent.move(current, tag, false, signer)
                    }
                // Published before any local state changes; if signing or sending throws, the
                // catch logs it and the screen keeps its old sections.
                account.account.sendMyPublicAndPrivateOutbox(next)
                // Replacing the stored list makes the next action build on this version instead of
                // the one loaded earlier.
                bookmarkListDelegate.value = next
                // Clears the note from both sides first, then the when below adds it back to one
                // side. With MAKE_PRIVATE on a public note, publicIds loses it and privateIds
                // gains it; REMOVE leaves it in neither. Assigning new sets also restarts the
                // bookmarks screen's effect that is keyed on them.
                publicBookmarkIdsDelegate.value -= event.id
                privateBookmarkIdsDelegate.value -= event.id
                publicEventState.remove(event.id)
                privateEventState.remove(event.id)
                when (action) {
                    BookmarkAction.REMOVE -> Unit
                    BookmarkAction.MAKE_PRIVATE -> {
                        privateBookmarkIdsDelegate.value += event.id
                        privateEventState.add(event)
                    }
                    BookmarkAction.MAKE_PUBLIC -> {
                        publicBookmarkIdsDelegate.value += event.id
                        publicEventState.add(event)
                    }
                }
            } catch (e: Exception) {
                Log.w("Bookmarks", "Could not change the bookmark of ${event.id}", e)
            }
        }
    }
}

/**
 * The actions under a note in a desktop list: the replies the cache holds (a click opens the
 * note), and, with [showBookmarkButton], the bookmark button, whose menu removes the note from
 * [bookmarkList] or moves it between its public and private items.
 */
@Composable
fun NoteActionsRow(
    event: Event,
    relayManager: INostrClient,
    localCache: LocalCache,
    account: AccountState.LoggedIn,
    onNavigateToNote: () -> Unit,
    onZapFeedback: (String) -> Unit,
    modifier: Modifier = Modifier,
    nwcConnection: Nip47WalletConnect.Nip47URINorm? = null,
    showBookmarkButton: Boolean = false,
    bookmarkList: BookmarkListEvent? = null,
    onBookmarkAction: (BookmarkAction) -> Unit = {},
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Counts the replies the cached note holds at composition time; with 3 replies the button
        // reads "Reply (3)", and an uncached note shows plain "Reply".
        val replies = localCache.getNoteIfExists(event.id)?.replies?.size ?: 0
        TextButton(onClick = onNavigateToNote) { Text(if (replies > 0) "Reply ($replies)" else "Reply") }
        // The button needs a loaded list as well as the flag.
        if (showBookmarkButton && bookmarkList != null) {
            var open by remember { mutableStateOf(false) }
            // Only public membership is checked, so any note not in the public ids is shown as
            // private and offered "Make public".
            val isPublic = event.id in bookmarkList.publicPostIds()
            // The Box anchors the dropdown to the button.
            Box {
                IconButton(onClick = { open = true }, modifier = Modifier.testTag("bookmark_button")) {
                    Icon(if (isPublic) MaterialSymbols.collectionsBookmark else MaterialSymbols.Lock, contentDescription = "Bookmark", tint = MaterialTheme.colorScheme.primary)
                }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // Each item closes the menu before it reports its action.
                    DropdownMenuItem(text = { Text("Remove bookmark") }, onClick = { open = false; onBookmarkAction(BookmarkAction.REMOVE) })
                    if (isPublic) {
                        DropdownMenuItem(text = { Text("Make private") }, onClick = { open = false; onBookmarkAction(BookmarkAction.MAKE_PRIVATE) })
                    } else {
                        DropdownMenuItem(text = { Text("Make public") }, onClick = { open = false; onBookmarkAction(BookmarkAction.MAKE_PUBLIC) })
                    }
                }
            }
        }
    }
}
