/*
 * Reads the inner draft for a draft wrap event from the draft cache and stores it in the synced
 * map under the given dTag, marked as published. An entry is only replaced by a wrap that is at
 * least as new.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.quartz.nip37Drafts.DraftEventCache
import com.bririria.quartz.nip37Drafts.DraftWrapEvent
import kotlinx.coroutines.CoroutineScope

internal class SyncDraftFromCache(
    private val draftCache: DraftEventCache,
    private val wrap: DraftWrapEvent,
    private val syncedByDTag: SnapshotStateMap<String, MergedDraft>,
    private val dTag: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(p1: CoroutineScope) {
        val inner =
            try {
                // If the cache read throws, the task returns early and the map is left unchanged.
                draftCache.cachedDraft(wrap)
            } catch (_: Exception) {
                // Drafts that can't be read from the cache are skipped
                return
            }

        try {
            // A null inner draft also leaves the map unchanged.
            if (inner != null) {
                val existing = syncedByDTag[dTag]
                // The newest entry wins, and a tie counts as newer. For example, with an existing
                // updatedAt of 100, a wrap with createdAt 100 replaces the entry, while one with
                // 99 is ignored.
                if (existing == null || wrap.createdAt >= existing.updatedAt) {
                    // updatedAt takes the wrap's createdAt, so later syncs for the same dTag
                    // compare against this value.
                    syncedByDTag[dTag] =
                        MergedDraft(
                            dTag = dTag,
                            content = inner.content,
                            updatedAt = wrap.createdAt,
                            isPublished = true,
                        )
                }
            }
        } catch (_: Exception) {
            // If something inside the block fails, just keep going
        }
    }
}
