/*
 * Coroutine body that deletes one draft from the note draft store by its dTag; the coroutine scope
 * argument is not used.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import com.bririria.amethyst.desktop.service.drafts.DesktopNoteDraftStore
import kotlinx.coroutines.CoroutineScope

internal class DeleteDraftTask(
    private val noteDraftStore: DesktopNoteDraftStore,
    private val draft: MergedDraft,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        noteDraftStore.delete(draft.dTag)
    }
}
