package com.bririria.amethyst.commons.napplet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Shared, in-memory record of the latest [NappletDownloadProgress] reported for each napplet
 * instance. Nothing is persisted; the record is lost with the process.
 */
class NappletInlineDownloads {
    private val downloads = MutableStateFlow<Map<String, NappletDownloadProgress>>(emptyMap())

    /** Mirror a progress change for [instanceId]. A null [progress] forgets it. */
    fun report(
        instanceId: String,
        progress: NappletDownloadProgress?,
    ) {
        // update retries its lambda on contention, so concurrent reports for different instances
        // are not lost. A later report replaces the earlier one for the same id.
        downloads.update { if (progress == null) it - instanceId else it + (instanceId to progress) }
    }

    /** The latest report for [instanceId], or null once it has been forgotten. */
    fun progress(instanceId: String): Flow<NappletDownloadProgress?> = downloads.map { it[instanceId] }.distinctUntilChanged()

    /** Drop the progress recorded for [instanceId]. */
    fun forget(instanceId: String) = report(instanceId, null)

    companion object {
        // The process-wide instance, matching NappletInlineAsks.shared.
        val shared = NappletInlineDownloads()
    }
}
