/*
 * Renders one row of a lazy bookmarks list. The event at the given index is drawn through a
 * spam-checked note renderer inside a clickable column that opens its thread, followed by an
 * actions row with the bookmark button shown and then a divider. The class holds every dependency
 * the row needs, so one instance can be called for each index. Bookmark state sits in shared
 * MutableState holders that are handed to the action callback.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.state.EventCollectionState
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.amethyst.desktop.ui.note.NoteRenderContent
import com.bririria.amethyst.desktop.ui.note.SpamCheckedNoteRender
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent

import kotlinx.coroutines.CoroutineScope

class BookmarksScreenLazyItem(
    private val items: List<Event>,
    private val onNavigateToThread: (String) -> Unit,
    private val localCache: LocalCache,
    private val relayManager: INostrClient,
    private val account: AccountState.LoggedIn,
    private val onZapFeedback: (String) -> Unit,
    private val nwcConnection: Nip47WalletConnect.Nip47URINorm?,
    private val scope: CoroutineScope,
    private val publicEventState: EventCollectionState<Event>,
    private val privateEventState: EventCollectionState<Event>,
    private val onNavigateToProfile: (String) -> Unit,
    private val bookmarkListDelegate: MutableState<BookmarkListEvent?>,
    private val publicBookmarkIdsDelegate: MutableState<Set<String>>,
    private val privateBookmarkIdsDelegate: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val event = items[index]
        // Keyed on the callback and the event, so the same action object is kept across
        // recompositions until either one changes. This keeps the click handler stable.
        val navigateToThread =
            remember(onNavigateToThread, event) {
                NavigateToThreadAction(onNavigateToThread, event)
            }
        // Reading the state's value during composition subscribes this row to it, so a changed
        // bookmark list recomposes the row and updates the actions row below.
        val bookmarkList = bookmarkListDelegate.value
        Column(
            modifier = Modifier.clickable(onClick = navigateToThread),
        ) {
            SpamCheckedNoteRender(
                baseNote = event,
                noteId = event.id,
                localCache = localCache,
                contentContent = NoteRenderContent(event, localCache, onNavigateToProfile),
            )

            // Note actions
            val actionsModifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)

            val navigateToNote =
                remember(onNavigateToThread, event) {
                    NavigateToNoteAction(onNavigateToThread, event)
                }

            // Cached for each scope, account, event and the pair of event collections. The three
            // delegate holders are passed as state objects rather than their current values.
            val noteAction =
                remember(scope, account, event, publicEventState, privateEventState) {
                    NoteActionCallback(
                        scope,
                        event,
                        publicEventState,
                        privateEventState,
                        bookmarkListDelegate,
                        publicBookmarkIdsDelegate,
                        account,
                        privateBookmarkIdsDelegate,
                    )
                }

            // The bookmark button is always enabled here. It takes the bookmark list snapshot read
            // above together with the cached callback.
            NoteActionsRow(
                event = event,
                relayManager = relayManager,
                localCache = localCache,
                account = account,
                onNavigateToNote = navigateToNote,
                onZapFeedback = onZapFeedback,
                modifier = actionsModifier,
                nwcConnection = nwcConnection,
                showBookmarkButton = true,
                bookmarkList = bookmarkList,
                onBookmarkAction = noteAction,
            )
        }

        // Placed outside the Column, so the divider is not part of the clickable thread area.
        HorizontalDivider(thickness = 1.dp)
    }
}
