package com.bririria.amethyst.desktop.napplet

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

class StartAvailableRunner(
    private val watch: Job,
    private val session: CefNappletSession,
) {
    suspend fun run() {
        // Stop watching the download, then clear its progress.
        watch.cancelAndJoin()
        // Cleared only after the join, so a late progress value cannot overwrite the null.
        session.mutableDownload.value = null
    }
}
