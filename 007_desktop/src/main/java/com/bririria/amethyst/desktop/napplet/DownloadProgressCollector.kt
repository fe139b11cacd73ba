/*
 * Copies each download-progress value from a flow into the session's mutable download state, so a
 * null value clears it.
 */
package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.napplet.NappletDownloadProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors the server's download progress into the session.
 */
class DownloadProgressCollector(
    private val session: CefNappletSession,
) : FlowCollector<NappletDownloadProgress?> {
    override suspend fun emit(value: NappletDownloadProgress?) {
        session.mutableDownload.value = value
    }
}
