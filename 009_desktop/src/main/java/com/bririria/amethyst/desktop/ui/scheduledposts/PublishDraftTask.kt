/*
 * Publishes one draft's content through publishDraftNow, then deletes the draft from the note
 * draft store and removes it from the synced map keyed by dTag.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.amethyst.desktop.service.drafts.DesktopNoteDraftStore
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CoroutineScope

internal class PublishDraftTask(
    private val draft: MergedDraft,
    private val account: AccountState.LoggedIn,
    private val relayManager: INostrClient,
    private val noteDraftStore: DesktopNoteDraftStore,
    private val syncedByDTag: SnapshotStateMap<String, MergedDraft>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        try {
            // The order matters: deletion and map removal run only after publishing returns
            // without throwing, so a failed publish leaves the draft in both the store and the
            // map.
            publishDraftNow(draft.content, account, relayManager)
            noteDraftStore.delete(draft.dTag)
            syncedByDTag.remove(draft.dTag)
        } catch (e: Exception) {
            // Exceptions from any of the three steps are logged here and not rethrown. If
            // publishing succeeds but deletion throws, the map entry is kept.
            Log.w("NoteDraftsList", "Failed to publish draft ${draft.dTag}", e)
        }
    }
}
