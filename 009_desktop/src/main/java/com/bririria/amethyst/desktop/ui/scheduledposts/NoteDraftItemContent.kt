/*
 * Renders one entry of a drafts lazy list: invoke takes the item's index, looks up the draft,
 * builds open, publish and delete actions for it and hands them to NoteDraftCard. The class holds
 * the list, coroutine scope, account, relay client, draft store and synced-draft map shared by
 * every item.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.amethyst.desktop.service.drafts.DesktopNoteDraftStore
import kotlinx.coroutines.CoroutineScope

/**
 * Item content of the drafts lazy list: renders one [MergedDraft] as a card,
 * with its open, publish and delete callbacks remembered per draft.
 */
class NoteDraftItemContent(
    private val items: List<MergedDraft>,
    private val onOpenDraft: (dTag: String, content: String) -> Unit,
    private val scope: CoroutineScope,
    private val account: AccountState.LoggedIn,
    private val relayManager: INostrClient,
    private val noteDraftStore: DesktopNoteDraftStore,
    private val syncedByDTag: SnapshotStateMap<String, MergedDraft>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val draft = items[index]
        val onOpen =
            remember(this.onOpenDraft, draft) {
                OpenDraftAction(onOpenDraft, draft)
            }
        val onPublish =
            remember(this.scope, draft, account, relayManager, noteDraftStore, syncedByDTag) {
                PublishDraftAction(
                    scope = this.scope,
                    draft = draft,
                    account = account,
                    relayManager = relayManager,
                    noteDraftStore = noteDraftStore,
                    syncedByDTag = syncedByDTag,
                )
            }
        val onDelete =
            remember(this.scope, noteDraftStore, draft, syncedByDTag) {
                DeleteDraftAction(
                    scope = this.scope,
                    draft = draft,
                    noteDraftStore = noteDraftStore,
                    syncedByDTag = syncedByDTag,
                )
            }

        NoteDraftCard(
            draft = draft,
            onOpen = onOpen,
            onPublish = onPublish,
            onDelete = onDelete,
        )
    }
}
