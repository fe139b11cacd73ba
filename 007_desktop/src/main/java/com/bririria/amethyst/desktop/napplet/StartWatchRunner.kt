/*
 * Collects the server's download progress into the session until the flow ends or the caller is
 * cancelled.
 */
package com.bririria.amethyst.desktop.napplet

class StartWatchRunner(
    private val session: CefNappletSession,
) {
    suspend fun run() {
        session.server.download.collect(DownloadProgressCollector(session))
    }
}
