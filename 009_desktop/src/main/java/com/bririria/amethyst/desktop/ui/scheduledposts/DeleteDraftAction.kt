/*
 * Deletes one draft when invoked: it launches DeleteDraftTask on the given scope to remove the
 * draft from the note draft store, and drops the draft from the synced map keyed by dTag.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.service.drafts.DesktopNoteDraftStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteDraftAction(
    private val scope: CoroutineScope,
    private val syncedByDTag: SnapshotStateMap<String, MergedDraft>,
    private val draft: MergedDraft,
    private val noteDraftStore: DesktopNoteDraftStore,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = DeleteDraftTask(noteDraftStore, draft))
        // The map entry is removed right away, without waiting for the launched store deletion to
        // finish.
        syncedByDTag.remove(draft.dTag)
    }
}
