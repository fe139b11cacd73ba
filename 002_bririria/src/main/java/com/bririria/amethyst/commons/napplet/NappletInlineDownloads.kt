package com.bririria.amethyst.commons.napplet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * In-memory, session-scoped registry of inline-napplet bundle-download progress — the reporter
 * [rememberInlineNapplet]'s sandbox mount writes to and the embed renderer reads to
 * show its "Downloading…" bar.
 *
 * Keyed by the per-mount `instanceId` — NOT the shared author:identifier coordinate — so two
 * embeds of the same coordinate keep independent bars. It is the sibling of [NappletInlineAsks]:
 * cleared via [forget] when the mount leaves composition, so the map never grows without bound.
 */
class NappletInlineDownloads {
    /**
     * Every instance shares this one map, so each write re-runs every progress() mapping and
     * distinctUntilChanged filters unrelated updates.
     */
    private val downloads = MutableStateFlow<Map<String, NappletDownloadProgress>>(emptyMap())

    /** Records ([progress], keyed by [instanceId]) or clears (`null`) the in-flight download. */
    fun report(
        instanceId: String,
        progress: NappletDownloadProgress?,
    ) {
        // Null removes the key, so progress() emits null both for finished downloads and ones
        // never reported.
        downloads.update { map -> if (progress == null) map - instanceId else map + (instanceId to progress) }
    }

    /**
     * Emits [instanceId]'s current download progress, distinct-until-changed so the renderer
     * recomposes only when its progress changes, not on unrelated writes.
     */
    fun progress(instanceId: String): Flow<NappletDownloadProgress?> = downloads.map { it[instanceId] }.distinctUntilChanged()

    /** Drops the entry — call when the inline mount leaves composition so the map doesn't grow without bound. */
    fun forget(instanceId: String) = report(instanceId, null)

    /**
     * Writer and reader must use this same instance, or reports never reach the renderer.
     */
    companion object {
        /** Process-wide registry shared by the sandbox mount (writer) and the embed renderer (reader). */
        val shared: NappletInlineDownloads = NappletInlineDownloads()
    }
}
