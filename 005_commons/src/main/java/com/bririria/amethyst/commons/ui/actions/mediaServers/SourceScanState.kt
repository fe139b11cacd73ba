package com.bririria.amethyst.commons.ui.actions.mediaServers

/** Lifecycle of one "Import from…" host scan. */
sealed interface SourceScanState {
    /**
     * Default value of ImportSource.scan, so every new source starts here.
     */
    data object Idle : SourceScanState

    data object Scanning : SourceScanState

    data class Found(
        val count: Int,
    ) : SourceScanState

    data class Failed(
        val reason: String,
    ) : SourceScanState
}
