package com.bririria.amethyst.commons.napplet.blobs

import com.bririria.amethyst.commons.napplet.NappletDownloadProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The read-only byte sources an applet's relative requests resolve against.
 * The serving pipeline only asks "is this path available / give me these
 * bytes" and does not care where the bytes come from.
 *
 * Contract:
 *  - [isAvailable] must be cheap and must not materialize bytes; only [find]
 *    does, and it may return null. A path is servable iff [isAvailable] is true.
 *  - Holders of long-lived resources release them in [close].
 */
interface NappletFiles {
    /**
     * Whether [requestPath] is servable. Must be cheap and must not materialize
     * bytes; [find] may be expensive.
     */
    suspend fun isAvailable(requestPath: String): Boolean

    /**
     * The bytes at [requestPath], or null when not resolvable. May be expensive.
     * Callers should have already passed [isAvailable].
     */
    suspend fun find(requestPath: String): NappletBlobStore.Blob?

    /**
     * Structural predicate: whether [requestPath] falls under a directory whose
     * children are known, and so is eligible for a directory-index fallback when
     * the bare path is not a regular file.
     */
    fun isListed(requestPath: String): Boolean

    /** Release any held resources. Default no-op. */
    fun close() {}

    /**
     * Progress of a background download for this applet's files. The default
     * is a flow that always holds null, meaning nothing to report.
     */
    val download: StateFlow<NappletDownloadProgress?>
        get() = NO_DOWNLOAD
}

/**
 * Shared by every implementation that keeps the default getter. It is typed as a read-only
 * StateFlow and nothing here writes to it, so it always holds null. Collectors therefore get a
 * single null and never see an update.
 */
private val NO_DOWNLOAD: StateFlow<NappletDownloadProgress?> = MutableStateFlow(null)
