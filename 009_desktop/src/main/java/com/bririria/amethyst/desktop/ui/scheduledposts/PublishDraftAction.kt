/*
 * Zero-argument action that, when invoked, launches PublishDraftTask on the given scope with the
 * draft, account, relay client, draft store and synced map.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.amethyst.desktop.service.drafts.DesktopNoteDraftStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PublishDraftAction(
    private val scope: CoroutineScope,
    private val draft: MergedDraft,
    private val account: AccountState.LoggedIn,
    private val relayManager: INostrClient,
    private val noteDraftStore: DesktopNoteDraftStore,
    private val syncedByDTag: SnapshotStateMap<String, MergedDraft>,
) : () -> Unit {
    override fun invoke() {
        // Returns as soon as the coroutine is launched. Publishing, store deletion and map removal
        // all happen inside the task, so the caller gets no result or error back.
        scope.launch(block = PublishDraftTask(draft, account, relayManager, noteDraftStore, syncedByDTag))
    }
}
